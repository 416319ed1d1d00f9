/*
 * Shows the recorded route history of one device, named by the "imei" extra, on a Google map and
 * plays it back. Once the map is ready, it either fetches a trip at once from intent extras or
 * marks a single given position. Otherwise the user picks a date range, a time range and a spinner
 * value, and submit parses the button texts into from/to strings for FetchHistory, which runs in
 * the background. Its callback stores the stops and statistics, builds a new Animator and calls
 * updateUI. updateUI draws the route, fits the camera and fills two tabs. Playback and stop-marker
 * buttons work only on the data of the last successful fetch.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dramevia.gps.R;
import com.dramevia.gps.adapters.ViewPagerAdapter;
import com.dramevia.gps.asyncktask.FetchHistory;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.callbacks.OnHistoryFetchFinished;
import com.dramevia.gps.fragments.HistoryInfoFragment;
import com.dramevia.gps.fragments.HistoryTimeFragment;
import com.dramevia.gps.helpers.Animator;
import com.dramevia.gps.helpers.Helper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    // Views
    private FloatingActionButton start_floatingActionButton, show_stops_FloatingActionButton, floatingActionButton_maps;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Spinner spinner;
    private LinearLayout historyFormLinearLayout, historyMapLinearLayout;
    private ProgressBar progressBar;
    
    // Helpers
    private Context context;
    private Animator animator;
    private GoogleMap mMap;
    /**
     * Stop marker image, scaled once in onCreate to 50 by 50 pixels and reused for every stop
     * marker.
     */
    private Bitmap marker_stops;

    // Lists
    private LinkedList<LatLng> linkedListStops;
    /**
     * latLngList, speedList, timeList and angleList are parallel, so index i in each describes the
     * same playback point; addLatLng is the only place that appends to them.
     */
    private ArrayList<LatLng> latLngList = new ArrayList<>();
    private ArrayList<String> speedList = new ArrayList<>();
    private ArrayList<String> timeList = new ArrayList<>();
    private ArrayList<String> angleList = new ArrayList<>();
    private ArrayList<String> arrayListHistory;
    /**
     * Markers currently on the map for stops, so the stops button can remove exactly what it
     * added; it is replaced with an empty list on each fetch.
     */
    private List<Marker> parkingMarker;

    // Data
    private String name, imei, lng, lat;
    private Button date_histoyButton, time_historyButton;
    /**
     * Pads numbers to two digits for the date and time button texts, so 7 becomes "07"; submit
     * depends on this fixed width when it cuts the texts apart.
     */
    private DecimalFormat mFormat;
    private String routeDuration, routeLength, topSpeed, avgSpeed;
    private boolean isParkingMarkerShowing = false;
    /**
     * Raw stop rows from the last fetch; row i pairs with linkedListStops.get(i) when stop markers
     * are built.
     */
    private JSONArray array_stops;
    /**
     * Playback speed counter read modulo 3 by startAnimation; only the start button changes it.
     */
    private int speedStep = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation for this screen goes through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        imei = getIntent().getStringExtra("imei");
        name = getIntent().getStringExtra("name");
        if (getIntent().hasExtra("lat")) {
            lat = getIntent().getStringExtra("lat");
            lng = getIntent().getStringExtra("lng");
        }
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map3);
        spinner = (Spinner) findViewById(R.id.stop_spinner);
        // Selects the first entry with animation so a selected view exists, then paints its text
        // white; the listener below repaints each later selection the same way.
        spinner.setSelection(0, true);
        ((TextView)spinner.getSelectedView()).setTextColor(Color.WHITE);

        progressBar = (ProgressBar) findViewById(R.id.history_progress_bar);
        progressBar.bringToFront();

        historyFormLinearLayout = (LinearLayout) findViewById(R.id.history_form_linear_layout);
        historyMapLinearLayout = (LinearLayout) findViewById(R.id.history_map_linear_layout);

        historyFormLinearLayout.bringToFront();

        date_histoyButton = (Button) findViewById(R.id.date_histoybutton);
        time_historyButton = (Button) findViewById(R.id.time_historybutton);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // The cast requires route_stop to be a bitmap resource, since its pixels are scaled
        // directly.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.route_stop);
        Bitmap b = bitmapDrawable.getBitmap();
        marker_stops = Bitmap.createScaledBitmap(b, 50, 50, false);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                // A "from" extra of "trip" skips the form and fetches the range given in the "dtf"
                // and "dtt" extras with "1" as the last argument. Any other "from" value does
                // nothing here. With no "from" extra, the "lat" and "lng" extras are parsed and
                // marked at zoom 17, so that path needs both.
                if (getIntent().hasExtra("from")) {
                    if (getIntent().getStringExtra("from").equals("trip")) {
                        historyFormLinearLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);

                        fetchHistory(getIntent().getStringExtra("dtf"), getIntent().getStringExtra("dtt"), "1");
                    }
                } else {
                    mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng))));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), 17));
                }
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)view).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Date
        final Calendar now = Calendar.getInstance();
        // Default range starts one day before today
        final Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DATE, -1);

        mFormat = new DecimalFormat("00");
        date_histoyButton.setText(String.format("%s-%s-%s to %s-%s-%s", yesterday.get(Calendar.YEAR),
                mFormat.format(yesterday.get(Calendar.MONTH) + 1), mFormat.format(yesterday.get(Calendar.DATE)),
                now.get(Calendar.YEAR), mFormat.format(now.get(Calendar.MONTH) + 1), mFormat.format(now.get(Calendar.DATE))));

        time_historyButton.setText(R.string.default_time);

        date_histoyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date, not on the default yesterday-to-today range
                // shown on the button.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        HistoryActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        time_historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at 00:00 in 12-hour mode; onTimeSet writes the chosen start and
                // end times back to the button.
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        HistoryActivity.this,
                        0,
                        0,
                        false
                );
                tpd.show(getFragmentManager(), "Timepickerdialog");
            }
        });

        Button submit_history = (Button) findViewById(R.id.submit_history_button);
        start_floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        show_stops_FloatingActionButton = (FloatingActionButton) findViewById(R.id.stops_fab);
        floatingActionButton_maps = (FloatingActionButton) findViewById(R.id.fab_maps);

        submit_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the route, markers and polyline of any earlier fetch before loading a
                // new one; mMap must already be set by onMapReady, or this call fails.
                mMap.clear();
                historyFormLinearLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                String date = date_histoyButton.getText().toString(), time = time_historyButton.getText().toString();
                // The cuts rely on the fixed widths written by onDateSet and onTimeSet. In
                // "YYYY-MM-DD to YYYY-MM-DD", the characters 0 to 9 hold the start date and the
                // end date starts at index 14. In "09:05:00 to 17:30:00", the characters 0 to 7
                // give "09:05:00" and index 12 on gives "17:30:00". So dtf becomes the start date,
                // a space and the start time.
                String dtf = date.substring(0,10) + " " + time.substring(0,8), dtt = date.substring(14) + " " + time.substring(12);

                // Takes the single character at index 2 of the selected spinner text as a number.
                // If the text from index 4 on is exactly "hr", it is multiplied by 60, so a "5"
                // with "hr" is passed as "300"; otherwise the character is passed as is.
                String until = spinner.getSelectedItem().toString().substring(2, 3);
                until = (spinner.getSelectedItem().toString().substring(4).equals("hr")) ? String.valueOf(Integer.parseInt(until)*60) : until;
                fetchHistory(dtf, dtt, until);
            }
        });

        final FloatingActionButton pause_floatingActionButton = (FloatingActionButton) findViewById(R.id.pause_fab);
        start_floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // animator is created in the fetch callback, which also shows this button. Each
                // press stops any running playback and restarts it from the beginning at the next
                // speed in the cycle, and the pause button is reset to show pause.
                pause_floatingActionButton.setImageResource(R.drawable.ic_pause);
                pause_floatingActionButton.show();
                isPaused = false;
                animator.stopAnimation();
                startAnimation();
                speedStep++;
            }
        });

        pause_floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing stops the Animator; resuming calls startAnimation again with the current
                // speedStep. isPaused flips after either branch, so it always tracks the icon
                // shown.
                if (isPaused) {
                    startAnimation();
                    pause_floatingActionButton.setImageResource(R.drawable.ic_pause);
                } else {
                    animator.stopAnimation();
                    pause_floatingActionButton.setImageResource(R.drawable.ic_routestart);
                }
                isPaused = !isPaused;
            }
        });

        show_stops_FloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one marker per stop row, titled with the device name and with a snippet
                // made of row fields 4 to 8, one per line. A row that throws is skipped alone, so
                // the other stops still get markers. The flag flips even when no marker was added.
                if (!isParkingMarkerShowing) {
                    for (int i = 0 ; i < array_stops.length() ; i++){
                        try {
                            JSONArray array_stop = array_stops.getJSONArray(i);
                            parkingMarker.add(mMap.addMarker(new MarkerOptions().position(linkedListStops.get(i))
                                    .icon(BitmapDescriptorFactory.fromBitmap(marker_stops)).title(name)
                                    .snippet(array_stop.getString(4) + "\n" + array_stop.getString(5) + "\n"
                                            + array_stop.getString(6) + "\n" + array_stop.getString(7) + "\n"
                                            + array_stop.getString(8))));
                        } catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // A stop that got no marker has none to remove.
                    for (int i = 0 ; i < parkingMarker.size() ; i++){
                        parkingMarker.get(i).remove();
                    }
                    parkingMarker.clear();
                }
                isParkingMarkerShowing = !isParkingMarkerShowing;
            }
        });

        floatingActionButton_maps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup's load callbacks are left empty, so nothing here reacts to its success
                // or error.
                Helper.makePopupMap(context, floatingActionButton_maps, mMap, new OnDataLoadedListener() {
                    @Override
                    public void onSuccess(String result) { }
                    @Override
                    public void onError(String errorMsg) { }
                });
            }
        });
    }

    /**
     * Shared by the start and pause buttons; the start button resets it to false.
     */
    private boolean isPaused = false;

    /**
     * speedStep picks the speed step in a cycle of three. 1 uses 5000, 2 uses 1000 and 0 uses 100,
     * each with its matching icon. speedStep starts at 1 and the start button increments it after
     * starting, so presses go 1x, 2x, 3x, 1x and so on.
     */
    public void startAnimation() {
        if (speedStep % 3 == 1) {
            animator.startAnimation(latLngList, mMap, 5000, speedList, timeList, angleList);
            start_floatingActionButton.setImageResource(R.drawable.icon_1x_text);
        } else if (speedStep % 3 == 2) {
            animator.startAnimation(latLngList, mMap, 1000, speedList, timeList, angleList);
            start_floatingActionButton.setImageResource(R.drawable.icon_2x_text);
        } else if (speedStep % 3 == 0) {
            animator.startAnimation(latLngList, mMap, 100, speedList, timeList, angleList);
            start_floatingActionButton.setImageResource(R.drawable.icon_3x_text);
        }
    }

    private void fetchHistory(String dtf, String dtt, String lessThan) {
        // Runs on the thread-pool executor, so this fetch does not queue behind other AsyncTasks
        // on the default serial executor. Success replaces all route state and then calls
        // updateUI; failure brings the form back and shows a "not found" snackbar. The progress
        // bar is hidden on both paths.
        FetchHistory fetchHistory = new FetchHistory(dtf, dtt, imei, lessThan, new OnHistoryFetchFinished() {
            @Override
            public void onHistoryFetchFinished(JSONArray fetchedHistory, JSONArray stopHistory, LinkedList<LatLng> stopLatLng, ArrayList<String> historyList, String total_length, String total_duration, String top_speed, String average_speed) {
                progressBar.setVisibility(View.GONE);
                start_floatingActionButton.show();
                show_stops_FloatingActionButton.show();
                routeLength = total_length;
                routeDuration = total_duration;
                topSpeed = top_speed;
                avgSpeed = average_speed;
                array_stops = stopHistory;
                linkedListStops = stopLatLng;
                // A fresh marker list and fresh playback lists are made for each fetch, the stop
                // data and statistics are replaced, and no stop markers show yet.
                parkingMarker = new ArrayList<>();
                isParkingMarkerShowing = false;
                latLngList = new ArrayList<>();
                speedList = new ArrayList<>();
                timeList = new ArrayList<>();
                angleList = new ArrayList<>();

                historyMapLinearLayout.setVisibility(View.VISIBLE);

                arrayListHistory = historyList;
                // A new Animator is built per fetch, and its info window adapter is installed on
                // the map before the route is drawn.
                animator = new Animator(context, name);

                mMap.setInfoWindowAdapter(animator.infoWindowAdapterMap);
                updateUI(fetchedHistory);
            }
            @Override
            public void onHistoryNotFetched() {
                progressBar.setVisibility(View.GONE);
                historyFormLinearLayout.setVisibility(View.VISIBLE);
                Snackbar.make(findViewById(R.id.history_coordinator_layout), R.string.data_not_found, Snackbar.LENGTH_LONG).show();
            }
        });
        fetchHistory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each row is read by column: 0 time, 1 latitude, 2 longitude, 3 position time, 4 angle, 5
     * speed. Every row is drawn and counted in the camera bounds, but only rows more than 1 metre
     * from the last kept point enter the playback lists.
     */
    private void updateUI(JSONArray jsonArray) {
        PolylineOptions polylineOptions = new PolylineOptions()
                .color(Color.BLACK)
                .visible(true)
                .width(10);
        LinkedList<LatLng> points;
        try {
            // startLocation begins at latitude 0 and longitude 0, so the first real row is almost
            // always farther than 1 metre away and is kept. It then becomes the reference, and a
            // following row at the same coordinates measures 0 metres and is left out of playback.
            Location startLocation = new Location("");
            Location stopLocation = new Location("");
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            points = new LinkedList<>();
            for (int i=0; i<jsonArray.length(); i++) {
                JSONArray row = jsonArray.getJSONArray(i);
                String lat = row.getString(1);
                String lng = row.getString(2);
                stopLocation.setLongitude(Double.parseDouble(lng));
                stopLocation.setLatitude(Double.parseDouble(lat));
                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                if (startLocation.distanceTo(stopLocation) > 1) {
                    startLocation.setLatitude(Double.parseDouble(lat));
                    startLocation.setLongitude(Double.parseDouble(lng));

                    String speed = row.getString(5);
                    String positionTime = row.getString(3);
                    String angle = row.getString(4);
                    String time = row.getString(0);
                    addLatLng(latLng, speed, positionTime, angle, time);
                }

                builder.include(latLng);
                points.add(latLng);
            }

            //Start and Stop Markers
            mMap.addMarker(new MarkerOptions().position(points.get(0))
                    .icon(bitmapDescriptorFromVector(context, R.drawable.ic_routestart)));
            mMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1))
                    .icon(bitmapDescriptorFromVector(context, R.drawable.ic_routeend)));

            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // For example, a screen 1080 pixels wide gives 108 pixels of padding on each side of
            // the fitted route.
            int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
            polylineOptions.addAll(points);
            mMap.addPolyline(polylineOptions);

            // Builds a new two-tab pager on each fetch: the time tab gets the history list, and
            // the info tab gets the length, duration, top speed and average speed stored by the
            // fetch callback.
            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), "history");
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("historyList", arrayListHistory);
            HistoryTimeFragment timeFragment = new HistoryTimeFragment();
            timeFragment.setArguments(bundle);
            adapter.addFragment(timeFragment, getString(R.string.time));

            Bundle bundle1 = new Bundle();
            bundle1.putString("length", routeLength);
            bundle1.putString("duration", routeDuration);
            bundle1.putString("top_speed", topSpeed);
            bundle1.putString("avg_speed", avgSpeed);
            HistoryInfoFragment infoFragment = new HistoryInfoFragment();
            infoFragment.setArguments(bundle1);
            adapter.addFragment(infoFragment, getString(R.string.info));

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            viewPager.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap, so vector drawables can
     * serve as marker icons.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorDrawableResourceId) {
        Drawable background = ContextCompat.getDrawable(context, vectorDrawableResourceId);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {

        // The picker months count from 0, so both month values get 1 added: a month index of 0
        // shows as "01". The result keeps the fixed "YYYY-MM-DD to YYYY-MM-DD" layout that submit
        // cuts apart.
        date_histoyButton.setText(String.format("%s-%s-%s to %s-%s-%s", year, mFormat.format(++monthOfYear), mFormat.format(dayOfMonth), yearEnd, mFormat.format(monthOfYearEnd + 1), mFormat.format(dayOfMonthEnd)));
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
        // For example, 9, 5, 17 and 30 give "09:05:00 to 17:30:00". Seconds are always ":00",
        // which keeps the width submit expects.
        time_historyButton.setText(
                String.format("%s:%s", mFormat.format(hourOfDay), mFormat.format(minute))
                + ":00 to "
                + String.format("%s:%s", mFormat.format(hourOfDayEnd), mFormat.format(minuteEnd))
                + ":00");
    }

    /**
     * Appends one playback point to all four parallel lists at once. The time list gets the row's
     * column 0 value, and angle and speed are added under the same index.
     */
    private void addLatLng(LatLng latLng, String speed, String positionTime, String angle, String time) {
        latLngList.add(latLng);
        speedList.add(speed);
        timeList.add(time);
        angleList.add(angle);
    }
}
