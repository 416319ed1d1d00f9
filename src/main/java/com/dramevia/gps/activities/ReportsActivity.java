/*
 * Collects vehicles, a date range, a time range, a report type and three on/off options, then has
 * ReportsAsync build an HTML, PDF or XLS report and offers the resulting file to other apps.
 * onCreate reads vehicle names and their IMEIs from two stored JSON arrays that are paired by
 * position, and fills the report-type spinner from the FetchLanguage response. The three report
 * buttons share one flow: check that a vehicle is selected, call fab_init to turn the button texts
 * into dtf/dtt and resolve report_type_value and data_items, join the selected IMEIs, then start
 * ReportsAsync. fab_init slices the picker texts at fixed positions, so onDateSet and onTimeSet
 * must keep their exact layouts. createNotification posts a notification that reopens the file
 * chooser, then shows the form again.
 */
package com.dramevia.gps.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.FetchLanguage;
import com.dramevia.gps.asyncktask.ReportsAsync;
import com.dramevia.gps.callbacks.OnLanguageFetched;
import com.dramevia.gps.callbacks.OnReportGeneratedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.helpers.MapReportTypes;
import com.dramevia.gps.helpers.MultiSelectionSpinner;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "ReportsActivity";
    /**
     * Set to the activity itself in onCreate and used for toasts, preferences, the FileProvider
     * lookup and the notification.
     */
    private Context context;
    private MultiSelectionSpinner objectsSelectionSpinner;
    private RelativeLayout relativeLayout;
    private ProgressBar progressBar;
    private Button daterangeButton, timerangeButton;
    private Spinner data_type_spinner, stopsSpinner;
    private DecimalFormat mFormat;
    /**
     * IMEIs in the same order as the names given to objectsSelectionSpinner, so a selected spinner
     * index is also an index into this array.
     */
    private String[] imeiArr;
    /**
     * Start and end of the report period, each a date and a time joined by a space, rebuilt by
     * fab_init on every button press.
     */
    private String dtf, dtt;
    /**
     * Comma-separated IMEIs of the selected vehicles, rebuilt from scratch on every button press.
     */
    private StringBuilder imei;
    /**
     * Comma-separated column list for the chosen report type, taken from getDataItem. It is empty
     * for graph types and null for a type not in that table.
     */
    private String data_items;
    /**
     * These three hold "true" or "false" as text because they go straight into ReportsAsync's
     * string arguments. Each stays "false" until its switch is toggled.
     */
    private String coordinatesString = "false";
    private String addressString = "false";
    private String zonesString = "false";
    /**
     * The FetchLanguage response. It stays null until languageFetched runs, and fab_init needs it
     * to turn the spinner label back into a report-type value.
     */
    JSONObject jsonObject;

    private String report_type_value;
    /**
     * Supplies the stored object list and the counter that createNotification uses for
     * notification ids.
     */
    private SettingsPrefs settingsPrefs;

    /**
     * Wraps the base context with ViewPump so that view inflation for this screen goes through
     * ViewPump.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);


        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title comes from the "name" extra of the launching intent.
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Captured once, so the date picker opens on this day and the default range ends on it,
        // even if the screen stays open past midnight.
        final Calendar now = Calendar.getInstance();
        // Pads to two digits (7 becomes "07"), which keeps the date and time texts at the fixed
        // widths that fab_init slices.
        mFormat = new DecimalFormat("00");

        context = ReportsActivity.this;
        settingsPrefs = new SettingsPrefs(context);

        // When the answer arrives with request code 1, onRequestPermissionsResult closes the
        // screen if it was refused.
        Helper.requestStoragePermission(context);

        objectsSelectionSpinner = findViewById(R.id.objects_spinner);

        MainPrefs mainPrefs = new MainPrefs(context, "fn_settings");
        // A JSON array of IMEIs stored under "imei", in the same order as the names array read
        // below.
        String imeiJson = mainPrefs.getData("imei");

        try {

            JSONArray jsonArray = new JSONArray(settingsPrefs.getDATA());
            JSONArray object_imei = new JSONArray(imeiJson);
            String[] objectArr = new String[jsonArray.length()];
            imeiArr = new String[object_imei.length()];
            // The loop is bounded by the names array. If the IMEI array is shorter, getString
            // throws at the first missing index, the catch runs, and setItems is never called.
            for (int i = 0; i < jsonArray.length(); i++) {
                objectArr[i] = jsonArray.getString(i);
                imeiArr[i] = object_imei.getString(i);
            }

            // The spinner is filled only after both arrays have been read without error.
            objectsSelectionSpinner.setItems(objectArr);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        relativeLayout = findViewById(R.id.reports_RelativeLayout);
        progressBar = findViewById(R.id.report_progressBar);
        daterangeButton = findViewById(R.id.date_rangebutton);
        timerangeButton = (Button) findViewById(R.id.time_rangebutton);
        data_type_spinner = findViewById(R.id.report_type_spinner);
        stopsSpinner = findViewById(R.id.stop_spinner);
        FloatingActionButton fab = findViewById(R.id.gen_fab);
        final FloatingActionButton download_pdf_FloatingActionButton = findViewById(R.id.down_pdf_fab);
        final FloatingActionButton download_excel_FloatingActionButton = findViewById(R.id.down_xls_fab);
        Switch coordinatesSwitch = findViewById(R.id.show_coordinate_switch);
        Switch addressSwitch = findViewById(R.id.show_address_switch);
        Switch zoneSwitch = findViewById(R.id.zone_switch);

        // Each switch listener stores its checked state as "true" or "false" through
        // String.valueOf.
        coordinatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                coordinatesString = String.valueOf(b);
            }
        });

        addressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                addressString = String.valueOf(b);
            }
        });

        zoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                zonesString = String.valueOf(b);
            }
        });


//set date for the range
        daterangeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The date range picker opens on today, and its result comes back through
                // onDateSet.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(ReportsActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
            }
        });

//set time for the range
        timerangeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The time range picker opens at 00:00, and its result comes back through
                // onTimeSet.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(ReportsActivity.this, 0, 0, false);
                timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
            }
        });


        // default range runs from the previous day to today
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar months are zero-based, hence the +1 (MONTH 0 becomes "01"). The result has the
        // form "YYYY-MM-DD to YYYY-MM-DD": characters 0 to 9 hold the start date, 10 to 13 hold "
        // to ", and the end date starts at 14, as fab_init expects.
        daterangeButton.setText(String.format("%s-%s-%s to %s-%s-%s", yesterday.get(Calendar.YEAR), mFormat.format(yesterday.get(Calendar.MONTH) + 1), mFormat.format(yesterday.get(Calendar.DAY_OF_MONTH))
                , now.get(Calendar.YEAR), mFormat.format(now.get(Calendar.MONTH) + 1), mFormat.format(now.get(Calendar.DAY_OF_MONTH))));

        // fab_init reads this text by position, so the resource must follow onTimeSet's "HH:mm:00
        // to HH:mm:00" layout and must not contain "Time".
        timerangeButton.setText(R.string.default_time);
// fab_init() validates the date and time range and sets the report parameters

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Positions in the spinner's item list, which are used below as indexes into
                // imeiArr.
                List<Integer> vehicles = objectsSelectionSpinner.getSelectedIndicies();

                if (vehicles.size() == 0) {
                    Toast.makeText(context, "Please Select Vehicle", Toast.LENGTH_SHORT).show();
                    return;
                }

                // When fab_init returns false, it has already shown a toast or logged an
                // exception, and no report is started.
                if (fab_init()) {

                    String extras = "";
                    String format = "html";
                    // The stops spinner's label is passed as text to ReportsAsync as the time
                    // interval.
                    String time_interval = stopsSpinner.getSelectedItem().toString();

                    // Sensor graph reports get the extra argument "ignition"; every other type
                    // sends an empty string.
                    if (report_type_value.equals("sensor_graph")) {
                        extras = "ignition";
                    }


                    progressBar.setVisibility(View.VISIBLE);

                    // Only the HTML path hides the form. createNotification, or an error, shows it
                    // again and hides the progress bar.
                    relativeLayout.setVisibility(View.GONE);


                    // For selected indices [0, 2] and imeiArr {"A", "B", "C"}, the loop builds
                    // "A,C,", and the deleteCharAt below trims it to "A,C". The trim cannot hit an
                    // empty builder because an empty selection returned earlier.
                    imei = new StringBuilder();
                    for (int i1 : vehicles) {
                        imei.append(imeiArr[i1]).append(",");
                    }

                    imei.deleteCharAt(imei.length() - 1);
                    Log.i(TAG, "onClick: " + imei.toString());


                    // All three buttons pass the same nine strings in the same order; only the
                    // format argument differs.
                    new ReportsAsync(format, time_interval, new OnReportGeneratedListener() {
                        @Override
                        public void onSuccess(File f, String extension) {
                            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the
                            // FileProvider content URI, and FLAG_ACTIVITY_NO_HISTORY keeps the
                            // viewer out of the back stack.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // The authority comes from R.string.fileprovider. FileProvider throws
                            // IllegalArgumentException if it does not match a declared provider or
                            // the file lies outside that provider's configured paths.
                            Uri fileUri = FileProvider.getUriForFile(context, getString(R.string.fileprovider), f);
                            intent.setDataAndType(fileUri, "text/html");
                            Intent chooser = Intent.createChooser(intent, "Open HTML File");
                            // Only the HTML path opens the chooser at once. The same chooser is
                            // also wrapped in the notification.
                            startActivity(chooser);

                            // Besides notifying, this shows the form again and hides the progress
                            // bar.
                            createNotification(chooser, extension);
                        }

                        @Override
                        public void onError() {
                            // Undoes the hidden form and the progress bar set before the task
                            // started.
                            Toast.makeText(context, "Error Generating Report", Toast.LENGTH_SHORT).show();
                            relativeLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data_items, dtf, dtt, imei.toString(), extras, addressString, coordinatesString, report_type_value, zonesString);


                }

            }

        });

        // Unlike the HTML button, this path keeps the form visible and opens nothing directly. The
        // file is reached only through the notification.
        download_pdf_FloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                List<Integer> vehicles = objectsSelectionSpinner.getSelectedIndicies();

                if (vehicles.size() == 0) {
                    Toast.makeText(context, "Please Select Vehicle", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (fab_init()) {

                    String extras = "";
                    String time_interval = stopsSpinner.getSelectedItem().toString();

                    if (report_type_value.equals("sensor_graph")) {
                        extras = "ignition";
                    }

                    // Only the progress bar changes here. createNotification or onError hides it
                    // again.
                    progressBar.setVisibility(View.VISIBLE);
                    imei = new StringBuilder();
                    for (int i1 : vehicles) {
                        imei.append(imeiArr[i1]).append(",");
                    }

                    imei.deleteCharAt(imei.length() - 1);


                    new ReportsAsync("pdf", time_interval, new OnReportGeneratedListener() {
                        @Override
                        public void onSuccess(File f, String extension) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri fileUri = FileProvider.getUriForFile(context, getString(R.string.fileprovider), f);
                            intent.setDataAndType(fileUri, "application/pdf");
                            Intent chooser = Intent.createChooser(intent, "Open PDF");

                            // The chooser is not started here; it waits inside the notification
                            // until tapped.
                            createNotification(chooser, extension);

                        }

                        @Override
                        public void onError() {
                            Toast.makeText(context, "Error Generating Report", Toast.LENGTH_SHORT).show();
                            // The form was never hidden on this path, so only the progress bar is
                            // reset.
                            progressBar.setVisibility(View.GONE);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data_items, dtf, dtt, imei.toString(), extras, addressString, coordinatesString, report_type_value, zonesString);

                }

            }
        });

        // Same flow as the PDF button, but the format is "xls" and the file is opened with the
        // Excel MIME type.
        download_excel_FloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                List<Integer> vehicles = objectsSelectionSpinner.getSelectedIndicies();

                if (vehicles.size() == 0) {
                    Toast.makeText(context, "Please Select Vehicle", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (fab_init()) {

                    String extras = "";
                    String time_interval = stopsSpinner.getSelectedItem().toString();

                    if (report_type_value.equals("sensor_graph")) {
                        extras = "ignition";
                    }


                    progressBar.setVisibility(View.VISIBLE);
                    imei = new StringBuilder();
                    for (int i1 : vehicles) {
                        imei.append(imeiArr[i1]).append(",");
                    }

                    imei.deleteCharAt(imei.length() - 1);


                    new ReportsAsync("xls", time_interval, new OnReportGeneratedListener() {
                        @Override
                        public void onSuccess(File f, String extension) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri fileUri = FileProvider.getUriForFile(context, getString(R.string.fileprovider), f);
                            // The MIME type tells the chooser which apps can open the file.
                            intent.setDataAndType(fileUri, "application/vnd.ms-excel");
                            Intent chooser = Intent.createChooser(intent, "Open Excel File");

                            createNotification(chooser, extension);

                        }

                        @Override
                        public void onError() {
                            Toast.makeText(context, "Error Generating Report", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data_items, dtf, dtt, imei.toString(), extras, addressString, coordinatesString, report_type_value, zonesString);
                }

            }
        });

        // Selecting "Fuel level graph" (compared ignoring case) hides the PDF and XLS buttons,
        // leaving only HTML. Any other label shows them again.
        data_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (data_type_spinner.getSelectedItem().toString().equalsIgnoreCase("Fuel level graph")) {
                    download_excel_FloatingActionButton.hide();
                    download_pdf_FloatingActionButton.hide();
                } else {
                    download_excel_FloatingActionButton.show();
                    download_pdf_FloatingActionButton.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Loads the language data that provides the report-type labels. If failed() runs or no
        // array comes back, the spinner stays empty, and fab_init then hits a null selection,
        // catches it and returns false.
        new FetchLanguage(new OnLanguageFetched() {
            @Override
            public void languageFetched(String json) {
                try {
                    // Kept in a field because fab_init later maps the selected label back to its
                    // report-type value through this object.
                    jsonObject = new JSONObject(json);
                    String[] rp_array = MapReportTypes.getReportTypes(jsonObject);
                    if (rp_array != null) {
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context,
                                android.R.layout.simple_spinner_item, rp_array);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        data_type_spinner.setAdapter(dataAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failed() {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Slices the date text "YYYY-MM-DD to YYYY-MM-DD" and the time text "HH:mm:00 to HH:mm:00" at
     * fixed positions. For example, the time text "08:30:00 to 17:45:00" gives "08:30:00" from 0
     * to 8 and "17:45:00" from 12 on, so dtf becomes the start date plus " 08:30:00". The method
     * also sets report_type_value and data_items, which every report button reads right after it
     * returns true.
     */
    private boolean fab_init() {
        boolean status;
        try {
            // A text containing "Date" or "Time" is treated as not yet set. Any other text must
            // have the exact layouts above, or substring throws.
            if (!daterangeButton.getText().toString().contains("Date") && !timerangeButton.getText().toString().contains("Time")) {

                String dtfs = daterangeButton.getText().toString();
                String dts = timerangeButton.getText().toString();

                dtf = dtfs.substring(0, 10) + " " + dts.substring(0, 8);


                dtt = dtfs.substring(14) + " " + dts.substring(12);

                // report_type_value comes from MapReportTypes using the language data and the
                // displayed label. data_items comes from getDataItem's table, which yields null
                // for a value it does not list.
                report_type_value = MapReportTypes.getReportTypeValues(jsonObject, data_type_spinner.getSelectedItem().toString());
                data_items = getDataItem(report_type_value);

                status = true;

            } else {

                Toast.makeText(context, "Please Set Date and Time", Toast.LENGTH_LONG).show();
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }


    /**
     * Maps English report labels to report-type values and returns null for any label not listed.
     */
    private String getReportType(String data) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("General Information", "general");
        dataMap.put("General Information (merged)", "general_merged");
        dataMap.put("Object Information", "object_info");
        dataMap.put("Drives and Stops", "drives_stops");
        dataMap.put("Travel Sheet", "travel_sheet");
        dataMap.put("Overspeeds", "overspeed");
        dataMap.put("Underspeeds", "underspeed");
        dataMap.put("Zone In/Out", "zone_in_out");
        dataMap.put("Events", "events");
        dataMap.put("Service", "service");
        dataMap.put("Driver behavior (RAG)", "rag");
        dataMap.put("Logic sensor information", "logic_sensor_info");
        dataMap.put("Ignition (ACC) graph", "acc_graph");
        dataMap.put("Fuel level graph", "fuellevel_graph");
        dataMap.put("Fuel fillings", "fuelfillings");
        dataMap.put("Fuel thefts", "fuelthefts");
        dataMap.put("Temperature graph", "temperature_graph");
        dataMap.put("Sensor graph", "sensor_graph");
        dataMap.put("Speed Graph", "speed_graph");
        dataMap.put("Altitude Graph", "altitude_graph");

        return dataMap.get(data);
    }

    /**
     * Maps a report-type value to the comma-separated columns requested for it. Graph types map to
     * an empty string, and unknown values map to null.
     */
    private String getDataItem(String report) {

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("general", "route_start,route_end,route_length,move_duration,stop_duration,stop_count,top_speed,avg_speed,overspeed_count,fuel_consumption,fuel_cost,engine_work,engine_idle,odometer,engine_hours,driver,trailer");
        dataMap.put("general_merged", "route_start,route_end,route_length,move_duration,stop_duration,stop_count,top_speed,avg_speed,overspeed_count,fuel_consumption,fuel_cost,engine_work,engine_idle,odometer,engine_hours,driver,trailer,total");
        dataMap.put("object_info", "imei,transport_model,vin,plate_number,odometer,engine_hours,driver,trailer,gps_device,sim_card_number");
        dataMap.put("drives_stops", "status,start,end,duration,move_duration,stop_duration,route_length,top_speed,avg_speed,fuel_consumption,fuel_cost,engine_work,engine_idle");
        dataMap.put("travel_sheet", "time_a,position_a,time_b,position_b,duration,route_length,fuel_consumption,fuel_cost, total");
        dataMap.put("overspeed", "start,end,duration,top_speed,avg_speed,overspeed_position");
        dataMap.put("underspeed", "start,end,duration,top_speed,avg_speed,underspeed_position");
        dataMap.put("zone_in_out", "zone_in,zone_out,duration,zone_name,zone_position");
        dataMap.put("events", "time,event,event_position,total");
        dataMap.put("service", "service,last_service,status");
        dataMap.put("rag", "overspeed_score,harsh_acceleration_score,harsh_braking_score,harsh_cornering_score");
        dataMap.put("logic_sensor_info", "sensor,activation_time,deactivation_time,duration,activation_position,deactivation_position");
        dataMap.put("acc_graph", "");
        dataMap.put("fuellevel_graph", "");
        dataMap.put("fuelfillings", "time,position,before,after,filled,sensor,driver,total");
        dataMap.put("fuelthefts", "time,position,before,after,stolen,sensor,driver,total");
        dataMap.put("temperature_graph", "");
        dataMap.put("sensor_graph", "");
        dataMap.put("speed_graph", "route_start,route_end,route_length,move_duration,stop_duration,stop_count,top_speed,avg_speed,overspeed_count,fuel_consumption,fuel_cost,engine_work,engine_idle,odometer,engine_hours,driver,trailer");
        dataMap.put("altitude_graph", "");

        return dataMap.get(report);
    }


    /**
     * Months arrive zero-based and are shifted by one, and every part is padded, so month 2 and
     * day 5 become "03" and "05". This keeps the text in the fixed layout that fab_init slices.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day, int yearEnd, int monthEnd, int dayEnd) {
        daterangeButton.setText(String.format("%s-%s-%s to %s-%s-%s", year, mFormat.format(month + 1), mFormat.format(day), yearEnd, mFormat.format(monthEnd + 1), mFormat.format(dayEnd)));
    }

    /**
     * Seconds are always written as "00". Hours 9 and 17 with minutes 5 and 0 give "09:05:00 to
     * 17:00:00", matching fab_init's 0 to 8 and 12-onward slices.
     */
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
        timerangeButton.setText(String.format("%s:%s:00 to %s:%s:00", mFormat.format(hourOfDay), mFormat.format(minute), mFormat.format(hourOfDayEnd), mFormat.format(minuteEnd)));

    }


    /**
     * The stored counter serves as both the PendingIntent request code and the notification id,
     * and it is increased afterwards, so each report gets its own notification instead of
     * replacing the previous one. FLAG_ONE_SHOT lets the PendingIntent fire once.
     */
    void createNotification(Intent chooser, String extension) {

        PendingIntent pendingIntent = PendingIntent.getActivity(context, settingsPrefs.getUNIQUE_NUMBER(), chooser, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. Creating a channel with an id that
        // already exists is allowed, so this runs for every report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            if (mNotifyManager != null) {
                mNotifyManager.createNotificationChannel(mChannel);
            }
        }

        // The content text shows the extension reported by ReportsAsync. The vibrate pattern means
        // no delay, 100 ms of vibration, then a 1000 ms pause.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getString(R.string.channel_id))
                .setSmallIcon(R.drawable.map_view)
                .setContentTitle("Report Generated")
                .setContentText(extension)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 100, 1000})
                .setAutoCancel(true);

        if (mNotifyManager != null) {
            mNotifyManager.notify(settingsPrefs.getUNIQUE_NUMBER(), mBuilder.build());
        }

        // The counter is increased only after the notification has been posted with the current
        // value.
        settingsPrefs.setUNIQUE_NUMBER(settingsPrefs.getUNIQUE_NUMBER() + 1);
        Toast.makeText(context, "Data Downloaded.", Toast.LENGTH_SHORT).show();
        // Shows the form for every format, although only the HTML path had hidden it.
        relativeLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Only request code 1 is handled; any other code passes through the switch with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // If the first permission in request 1 is denied, or the request is cancelled
                // (empty results), the screen closes.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
            }
        }
    }

}
