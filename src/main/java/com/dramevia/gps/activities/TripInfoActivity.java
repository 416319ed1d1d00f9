/*
 * Lets the user choose a date range, a time-of-day range and a minimum stop length, then fetches
 * trips for the vehicle whose IMEI came in the launching intent and lists them with TripAdapter.
 * The text of the two range buttons is the shared state: onCreate fills it with defaults,
 * onDateSet and onTimeSet rewrite it in a fixed layout, and the submit handler cuts the request
 * times back out of it by character position. The stops field is updated by the spinner listener
 * and sent as the fourth task parameter.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dramevia.gps.R;
import com.dramevia.gps.adapters.TripAdapter;
import com.dramevia.gps.asyncktask.TripInfoAsyncTask;
import com.dramevia.gps.callbacks.OnTripInfoAsyncFinishedListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONArray;

public class TripInfoActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
    private static final String TAG = "TripInfoActivity";
    private DecimalFormat mFormat;
    /**
     * Stop length in minutes as text; 30 stays in effect until the spinner listener replaces it.
     */
    String stops = "30";
    Button daterangeButton;
    Button timerangeButton;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final String imei = getIntent().getStringExtra("imei");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.history_progress_bar);
        daterangeButton = (Button) findViewById(R.id.date_histoybutton);
        timerangeButton = (Button) findViewById(R.id.time_historybutton);
        final Spinner stops_spinner = (Spinner) findViewById(R.id.stop_spinner);
        Button submitButton = (Button) findViewById(R.id.submit_trip_info_button);
        final RecyclerView recyclerView = findViewById(R.id.trip_info_recycler_view);

        stops_spinner.setSelection(5, true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Stop duration in minutes, parsed from the selected spinner label
        stops_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
            {
                // Labels with min take the number starting at index 2: positions 0 to 2 read one
                // character, positions 3 to 5 read two. A min label at position 6 or later leaves
                // stops unchanged.
                if (stops_spinner.getItemAtPosition(position).toString().contains("min"))
                {
                    if (position > -1 && position < 3)
                    {
                        stops = stops_spinner.getSelectedItem().toString()
                                .substring(2, 3);
                    } else if (position > 2 && position < 6)
                    {
                        stops = stops_spinner.getSelectedItem().toString()
                                .substring(2, 4);
                    }
                }
                else if (stops_spinner.getItemAtPosition(position).toString().contains("hr"))
                {
                    // Hour labels read one digit at index 2 and convert it to minutes, so a digit
                    // 2 gives "120". A non-digit at that index makes parseInt throw
                    // NumberFormatException.
                    String value = stops_spinner.getSelectedItem().toString()
                            .substring(2, 3);
                    int h = Integer.parseInt(value);
                    int minutes = h * 60;

                    stops = String.valueOf(minutes);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        final Context context = this;
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The form is hidden while a request runs; no data or an error shows it again.
                findViewById(R.id.trip_info_form_linear_layout).setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                String date = daterangeButton.getText().toString();
                String time = timerangeButton.getText().toString();
                // Relies on the fixed layouts written by onCreate, onDateSet and onTimeSet: dates
                // are YYYY-MM-DD to YYYY-MM-DD, so the start is characters 0 to 9 and the end
                // begins at index 14 (10 characters plus " to "); times are HH:mm:00 to HH:mm:00,
                // so 8 characters, then the end from index 12. R.string.default_time has to follow
                // the same time layout, and a year printed with other than four digits shifts
                // every offset.
                String start_time = date.substring(0, 10) + " " + time.substring(0, 8);
                String end_time = date.substring(14) + " " + time.substring(12);

                TripInfoAsyncTask tripInfoAsyncTask = new TripInfoAsyncTask(new OnTripInfoAsyncFinishedListener()
                {
                    @Override
                    public void onSuccess(JSONArray jsonArray)
                    {
                        // An empty array shows a toast and the form again.
                        if (jsonArray.length() > 0)
                        {
                            // The form stays hidden while the results list is shown.
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The adapter gets the same name extra and IMEI that this screen
                            // received.
                            recyclerView.setAdapter(new TripAdapter(jsonArray, context, getIntent().getStringExtra("name"),imei));
                        } else
                        {
                            progressBar.setVisibility(View.GONE);
                            findViewById(R.id.trip_info_form_linear_layout).setVisibility(View.VISIBLE);
                            Toast.makeText(context, "No Data Found", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String error)
                    {
                        progressBar.setVisibility(View.GONE);
                        findViewById(R.id.trip_info_form_linear_layout).setVisibility(View.VISIBLE);
                        Toast.makeText(context, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });

                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
                // other AsyncTasks on the serial executor; parameters are positional: IMEI, start
                // time, end time, stop minutes.
                tripInfoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        imei,
                        start_time,
                        end_time,
                        stops);
            }
        });


        // Captured once in onCreate; it supplies the date picker's initial day and the end of the
        // default range.
        final Calendar c = Calendar.getInstance();
        // Pads to two digits, so 5 becomes "05"; onDateSet and onTimeSet use it, and they can only
        // run after this line because the pickers open from button clicks.
        mFormat = new DecimalFormat("00");

        daterangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens on the day captured in c, not on the range currently shown on
                // the button.
                DatePickerDialog dpd = DatePickerDialog.newInstance(TripInfoActivity.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        timerangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens at 00:00 each time, regardless of the range on the button.
                TimePickerDialog t = TimePickerDialog.newInstance(TripInfoActivity.this, 0, 0, false);
                t.show(getFragmentManager(), "Timepickerdialog");
            }
        });

        // Default range: from yesterday to today
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls over month and year, so on the first of a month the start falls on
        // the last day of the previous month.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        daterangeButton.setText(String.format("%s-%s-%s to %s-%s-%s", yesterday.get(Calendar.YEAR),
                mFormat.format(yesterday.get(Calendar.MONTH) + 1), mFormat.format(yesterday.get(Calendar.DAY_OF_MONTH)),
                c.get(Calendar.YEAR), mFormat.format(c.get(Calendar.MONTH) + 1), mFormat.format(c.get(Calendar.DAY_OF_MONTH))));

        timerangeButton.setText(getString(R.string.default_time));
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd)
    {
        // Calendar months are zero-based, hence the +1; the layout must match the offsets the
        // submit handler cuts at.
        daterangeButton.setText(String.format("%s-%s-%s to %s-%s-%s",
                year,
                mFormat.format(monthOfYear + 1),
                mFormat.format(dayOfMonth),
                yearEnd,
                mFormat.format(monthOfYearEnd + 1),
                mFormat.format(dayOfMonthEnd)));
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd)
    {
        // Seconds are always written as 00, keeping each time eight characters wide for the submit
        // handler's substrings.
        timerangeButton.setText(String.format("%s:%s:00 to %s:%s:00",
                mFormat.format(hourOfDay),
                mFormat.format(minute),
                mFormat.format(hourOfDayEnd),
                mFormat.format(minuteEnd)));
    }
}
