/*
 * Shows a tracked device's totals for today, yesterday, the last seven days and a month row, plus
 * a user-chosen date and time range. onCreate reads the device name, imei and a `from` mode from
 * the launching intent, then starts four KmAsync tasks whose callbacks each write into one
 * TextView. The custom row needs the two picker callbacks, onDateSet and onTimeSet, to fill the
 * range buttons first. The go text then slices those button texts into start and end strings and
 * runs a fifth KmAsync flagged "custom". The reset text restores the buttons and the go text so
 * another range can be chosen.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.KmAsync;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Implements both picker listener interfaces so the dialogs opened with `KmSummaryActivity.this`
 * report their chosen ranges back to onDateSet and onTimeSet.
 */
public class KmSummaryActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    Context context;
    private Button daterangeButton;
    private Button timeRangeButton;
    private ProgressBar progressBar;
    /**
     * Two-digit formatter shared by both picker callbacks, so months, days, hours and minutes
     * always render with a leading zero (7 becomes "07"). This keeps the fixed-width positions
     * that the custom query slices.
     */
    private DecimalFormat mFormat;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that layout inflation in this activity passes
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_km_summary);
        Toolbar toolbar = findViewById(R.id.toolbar);

        String device_name = getIntent().getStringExtra("name");
        // `from` is passed as the fourth argument to every KmAsync call below, and it also picks
        // the title of the custom row.
        String from = getIntent().getStringExtra("from");

        toolbar.setTitle(device_name);
        setSupportActionBar(toolbar);

        context = this;

        final String imei = getIntent().getStringExtra("imei");
        final TextView kmstodayTextView = findViewById(R.id.kms_today);
        TextView kmsyesterdayTextView = findViewById(R.id.kms_yesterday);
        TextView kmsweekTextView = findViewById(R.id.kms_week);
        TextView kmsthismonth = findViewById(R.id.kms_this_month);
        final TextView customKmTextView = findViewById(R.id.custom_km_text_view);

        TextView customTitleTextView = findViewById(R.id.custom_title_text_view);
        // Only "engine_hours" and "fuel_consumption" change the custom title; any other mode keeps
        // the layout's default text.
        if(from.equals("engine_hours"))
            customTitleTextView.setText(R.string.custom_engine_hours);
        if(from.equals("fuel_consumption"))
            customTitleTextView.setText(R.string.custom_fuel_consumption);

        TextView resetKmsButton = findViewById(R.id.reset_kn_text_view);
        // This listener uses progressBar, daterangeButton and timeRangeButton, which are assigned
        // a few lines further down. That works because a click can only arrive after onCreate has
        // finished.
        resetKmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                daterangeButton.setText(R.string.choose_date_range);
                timeRangeButton.setText(R.string.choose_time_range);
                customKmTextView.setText(R.string.go);
                // Undoes the state left by a custom query: while a query runs, the go text is
                // hidden and recoloured, and afterwards it holds the result.
                customKmTextView.setVisibility(View.VISIBLE);
                customKmTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                progressBar.setVisibility(View.GONE);
            }
        });

        progressBar = findViewById(R.id.custom_km_progress_bar);
        daterangeButton = findViewById(R.id.date_rangebutton);
        timeRangeButton = findViewById(R.id.time_rangebutton);

        // Captured once, so the date picker opens on the day the activity was created rather than
        // the day of the click.
        final Calendar now = Calendar.getInstance();

        mFormat = new DecimalFormat("00");

        daterangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = DatePickerDialog.newInstance(KmSummaryActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        timeRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at 00:00; the range dialog reports both start and end times to onTimeSet.
                TimePickerDialog tpd = TimePickerDialog.newInstance(KmSummaryActivity.this, 0, 0, false);
                tpd.show(getFragmentManager(), "Timepickerdialog");
            }
        });


        customKmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check compares against literal placeholder texts and sets an error on each
                // button that still shows one. The query starts only when neither matches, because
                // the time check's else branch re-tests the date text.
                if (daterangeButton.getText().toString().equals("Select Date Range")) {
                    daterangeButton.setError("Date Not Selected");
                }
                if (timeRangeButton.getText().toString().equals("Select Time Range")) {
                    timeRangeButton.setError("Time Not Selected");
                } else if (!daterangeButton.getText().toString().equals("Select Date Range")) {
                    // Swaps the go text for the spinner until one of the callbacks below restores
                    // it.
                    customKmTextView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    customKmTextView.setTextColor(ContextCompat.getColor(context, R.color.colorMoving));
                    String dateButtonText = daterangeButton.getText().toString();
                    String timeButtonText = timeRangeButton.getText().toString();

                    // Button texts look like "yyyy-MM-dd to yyyy-MM-dd" and "HH:mm:00 to HH:mm:00"
                    String fromDate = dateButtonText.substring(0, 10) + " " + timeButtonText.substring(0, 8);
                    // The start date is the first 10 characters and the end date follows the " to
                    // " at index 10–13, hence substring(14). For times "08:30:00 to 17:45:00",
                    // substring(0, 8) gives "08:30:00" and substring(12) gives "17:45:00".
                    String toDate = dateButtonText.substring(14) + " " + timeButtonText.substring(12);

                    // The final argument "custom" marks this as the user-range request, while the
                    // fixed rows pass an empty string.
                    new KmAsync(new OnDataLoadedListener() {
                        @Override
                        public void onSuccess(String result) {
                            customKmTextView.setVisibility(View.VISIBLE);
                            customKmTextView.setText(result);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(String error) {
                            customKmTextView.setVisibility(View.VISIBLE);
                            customKmTextView.setText(R.string.no_data);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, fromDate, toDate, from, "custom");
                }
            }
        });


        // Four fixed-range queries start at once. THREAD_POOL_EXECUTOR lets them run concurrently
        // instead of one after another on AsyncTask's default serial executor. This first row,
        // today, spans addDays 0 to +1. A failure shows no_data in its own row and a toast.
        new KmAsync(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String result) {
                kmstodayTextView.setText(result);
            }

            @Override
            public void onError(String error) {
                kmstodayTextView.setText(R.string.no_data);
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, Helper.addDays(Calendar.getInstance().getTime(), 0), Helper.addDays(Calendar.getInstance().getTime(), 1), from, "");

        // Yesterday spans addDays -1 to 0, so it ends exactly where today's range begins.
        new KmAsync(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String result) {
                kmsyesterdayTextView.setText(result);
            }

            @Override
            public void onError(String error) {
                kmsyesterdayTextView.setText(R.string.no_data);
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, Helper.addDays(Calendar.getInstance().getTime(), -1), Helper.addDays(Calendar.getInstance().getTime(), 0), from, "");

        // The week row spans addDays -6 to +1: the six previous days plus today, seven days in
        // all.
        new KmAsync(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String result) {
                kmsweekTextView.setText(result);
            }

            @Override
            public void onError(String error) {
                kmsweekTextView.setText(R.string.no_data);
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, Helper.addDays(Calendar.getInstance().getTime(), -6), Helper.addDays(Calendar.getInstance().getTime(), 1), from, "");

        // This row starts from addMonth(-1), the same day a month ago, and ends at the same +1 day
        // as the other rows.
        new KmAsync(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String result) {
                kmsthismonth.setText(result);
            }

            @Override
            public void onError(String error) {
                kmsthismonth.setText(R.string.no_data);
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, Helper.addMonth(Calendar.getInstance().getTime(), -1), Helper.addDays(Calendar.getInstance().getTime(), 1), from, "");

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        // The picker reports zero-based months, hence the +1. Month index 2 and day 9 become "03"
        // and "09", while the year is printed as given.
        daterangeButton.setText(String.format("%s-%s-%s to %s-%s-%s", year, mFormat.format(monthOfYear + 1), mFormat.format(dayOfMonth), yearEnd, mFormat.format(monthOfYearEnd + 1), mFormat.format(dayOfMonthEnd)));
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
        // Seconds are fixed at ":00". For example, 8:05 to 17:45 produces "08:05:00 to 17:45:00",
        // whose 8-character halves match the slicing in the go handler.
        timeRangeButton.setText(String.format("%s:%s:00 to %s:%s:00", mFormat.format(hourOfDay), mFormat.format(minute), mFormat.format(hourOfDayEnd), mFormat.format(minuteEnd)));
    }
}
