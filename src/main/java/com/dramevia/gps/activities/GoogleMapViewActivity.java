/*
 * Shows each tracked device as a labeled marker on a Google map and keeps the markers of moving
 * devices up to date by polling. When the map is ready, firstTimeFetchFnObjects draws every device
 * that has a stored position from the fn_objects and fn_settings preferences, keeps each marker in
 * markers by IMEI, fits the camera once and schedules the poll loop. Each poll runs FetchFnObject,
 * then reads the positions again from the fn_objects preferences and slides the markers of moving
 * devices to them over ten seconds. Polling stops in onPause and restarts in onResume. Tapping a
 * marker opens a bottom sheet built from its snippet.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.FetchFnObject;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.fragments.VehicleBottomSheetFragment;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.helpers.LatLngInterpolator;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.ui.IconGenerator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapViewActivity extends AppCompatActivity{
    /**
     * Null until getMapAsync delivers the map, and fetchFnObjects and onResume check it before
     * using it.
     */
    private GoogleMap mMap;
    /**
     * The marker of each device drawn on the first draw, by IMEI; a device without a position then
     * has none.
     */
    private HashMap<String, Marker> markers = new HashMap<>();
    private FloatingActionButton floatingActionButton_maps;
    private Context context;
    private MainPrefs mainPrefs;
    /**
     * Set when a drawn device has a sensor named fuel. A JSON error while reading sensors resets
     * it to false.
     */
    private boolean isFuel = false;
    /**
     * Cleared after the first draw, so the camera is fitted to the markers at most once.
     */
    private boolean isFirstTime = true;

    private static final String TAG = "GoogleMapViewActivity";
    /**
     * Created on the main thread, so polls run there. animHandler carries the marker animation
     * frames separately, which is why removing polls leaves animations running.
     */
    private Handler handler;
    private Runnable mapFragRunnable;
    /**
     * Per IMEI, these hold the device's object JSON and its settings JSON. The key imei in
     * fn_objects holds the JSON array of all IMEIs.
     */
    private MainPrefs fnObjectsPrefs, fnSettingsPrefs;
    /**
     * Holds only the most recently started animation, while earlier ones keep running on
     * animHandler.
     */
    private Runnable animRunnable;
    private Handler animHandler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mainPrefs = new MainPrefs(context, "main_pref");
        fnObjectsPrefs = new MainPrefs(context, "fn_objects");
        fnSettingsPrefs = new MainPrefs(context, "fn_settings");
        handler = new Handler();

        // Poll loop: each run fetches and re-posts itself 10 s later. Only removeCallbacks in
        // onPause or on logout stops it; onResume starts it again.
        mapFragRunnable = new Runnable() {
            @Override
            public void run() {
                fetchFnObjects();
                handler.postDelayed(this, 10000);
            }
        };

        setContentView(R.layout.activity_google_map_view);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        floatingActionButton_maps = findViewById(R.id.fab_maps);

        // The map fragment comes from the layout, so it exists after setContentView, but the map
        // itself only arrives later in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map1);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // The first draw runs here, before the marker listener is set, and it also
                // schedules the first poll.
                firstTimeFetchFnObjects();

                mMap.getUiSettings().setMapToolbarEnabled(false);
                // One bottom sheet instance is reused for every marker, and the isAdded check
                // keeps a second tap from showing it again while it is open.
                final VehicleBottomSheetFragment bottomSheetFragment = new VehicleBottomSheetFragment();

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        String[] snippets = marker.getSnippet().split(System.getProperty("line.separator"));

                        //Vehicle name - snippets[4]
                        //IMEI - snippets[5]

                        if (!bottomSheetFragment.isAdded()) {
                            Helper.showBottomSheetDialogFragment(snippets[4], String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude), snippets[5], snippets[1], bottomSheetFragment, context);
                        }
                        // Returning true consumes the tap, so the map's default info window and
                        // camera move do not happen.
                        return true;
                    }
                });
            }
        });


        floatingActionButton_maps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both callbacks are empty, so nothing here reacts to the popup's result.
                Helper.makePopupMap(context, floatingActionButton_maps, mMap, new OnDataLoadedListener() {
                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onError(String errorMsg) {

                    }
                });
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Polling starts again after onPause, never twice; before the map is ready, the first draw
        // starts it.
        if (mMap != null) {
            handler.removeCallbacks(mapFragRunnable);
            handler.postDelayed(mapFragRunnable, 10000);
        }
    }

    void fetchFnObjects(){
        new FetchFnObject(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String data) {
                // A "stop" result or a map that is not ready yet leaves every marker unchanged.
                // The positions are not taken from data but read again from the fn_objects
                // preferences.
                if (!data.equals("stop") && mMap != null) {
                    String imeis = fnObjectsPrefs.getData("imei");
                    if (!imeis.equals("")) {

                        try {
                            JSONArray imeiJsonArray = new JSONArray(imeis);
                            int len = imeiJsonArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject parentObject = new JSONObject(fnObjectsPrefs.getData(imeiJsonArray.getString(i)));
                                // The first entry of the d array holds the position. Its fields 2
                                // and 3 are parsed from strings as latitude and longitude, and an
                                // empty or missing entry skips the device.
                                JSONArray containerArray = parentObject.getJSONArray("d").optJSONArray(0);
                                if (containerArray == null || containerArray.length() == 0) {
                                    continue;
                                }

                                LatLng latLng = new LatLng(Double.parseDouble(containerArray.getString(2)), Double.parseDouble(containerArray.getString(3)));

                                // Only devices in state "m" move; other markers keep their last
                                // position. Markers are matched to devices by IMEI, and a device
                                // that had no marker on the first draw stays without one.
                                Marker marker = markers.get(imeiJsonArray.getString(i));
                                if (parentObject.getString("st").equals("m") && marker != null) {
                                    // The marker moves along a straight line over ten seconds, the
                                    // same length as the poll period.
                                    animateMarkerToGB(marker, latLng, new LatLngInterpolator.Linear());
                                    Log.i(TAG, "onSuccess: " + marker.getSnippet());
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(String msg) {

            }
        }).execute();
    }

    void firstTimeFetchFnObjects(){
        // Collects every drawn position so that the camera move after the loop can fit them all.
        LatLngBounds.Builder bounds_builder = new LatLngBounds.Builder();
        try {
            if (mMap != null) {
                String imeis = fnObjectsPrefs.getData("imei");
                if (!imeis.equals("")) {

                    JSONArray imeiJsonArray = new JSONArray(imeis);
                    int len = imeiJsonArray.length();
                    // All markers are removed before the redraw, and put below replaces each
                    // IMEI's entry with its new marker.
                    mMap.clear();
                    for (int i = 0; i < len; i++) {
                        JSONObject parentObject = new JSONObject(fnObjectsPrefs.getData(imeiJsonArray.getString(i)));
                        FnSettingsModel parentObjectSettings = new FnSettingsModel(fnSettingsPrefs.getData(imeiJsonArray.getString(i)));
                        JSONArray containerArray = parentObject.getJSONArray("d").optJSONArray(0);
                        if (containerArray == null || containerArray.length() == 0) {
                            continue;
                        }

                        LatLng latLng = new LatLng(Double.parseDouble(containerArray.getString(2)), Double.parseDouble(containerArray.getString(3)));
                        bounds_builder.include(latLng);

                        String vName = parentObjectSettings.getName();

                        float[] color = new float[3];
                        if(parentObject.getString("st").equals("m")){
                            Color.colorToHSV(Color.parseColor(new SettingsPrefs(context).getMOVING_VEHICLE()), color);
                        }else if(parentObject.getString("st").equals("off")){
                            Color.colorToHSV(Color.parseColor(new SettingsPrefs(context).getOFFLINE_VEHICLE()), color);
                        }else{
                            Color.colorToHSV(Color.parseColor(new SettingsPrefs(context).getSTOPPED_VEHICLE()), color);
                        }

                        // Each marker's icon is a default-style bubble with the vehicle name as
                        // its text.
                        IconGenerator generator = new IconGenerator(context);
                        generator.setStyle(IconGenerator.STYLE_DEFAULT);
                        // getInt(6) throws JSONException if that field is not numeric, and the
                        // outer catch then ends the whole draw loop, leaving later devices
                        // undrawn.
                        markers.put(imeiJsonArray.getString(i), mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon(vName))).snippet(containerArray.getString(4) + "\n" + containerArray.getInt(6) + "\n" + containerArray.getString(5) + "\n" + containerArray.getString(1) + "\n" + vName + "\n" + imeiJsonArray.getString(i))));

                        try {
                            JSONObject sensorsObject = parentObjectSettings.getSensorJsonObject();
                            // A device without sensors has none to read.
                            JSONArray sensorsNames = sensorsObject == null ? new JSONArray() : sensorsObject.names();
                            // sensorsNames is empty when there are no sensors, so the loop never
                            // reads from a null sensorsObject.
                            for (int j = 0; j < sensorsNames.length(); j++) {
                                JSONObject object = sensorsObject.getJSONObject(sensorsNames.getString(j));
                                String sensorName = object.getString("name").toLowerCase();
                                // A sensor named "fuel" in any case sets isFuel.
                                if (sensorName.equals("fuel")) {
                                    isFuel = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isFuel = false;
                        }
                    }
                    if (isFirstTime && !markers.isEmpty()) {
                        // build() needs at least one included position and throws
                        // IllegalStateException if none was added, so a draw without markers
                        // leaves the camera where it is.
                        LatLngBounds bounds = bounds_builder.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = getResources().getDisplayMetrics().heightPixels;
                        // For example, a screen 1080 px wide gives a padding of 108 px around the
                        // bounds.
                        int padding = (int) (width * 0.10);
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                        mMap.animateCamera(cu);
                    }
                }else{
                    // With no stored IMEIs and the user logged out, pending polls are removed and
                    // no poll is started.
                    if(mainPrefs.getData("is_logged_in").equals("false")){
                        handler.removeCallbacks(mapFragRunnable);
                        return;
                    }
                }
                isFirstTime = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first poll runs 10 s after this draw, even after a JSON error, unless the user has
        // logged out. From then on the runnable keeps rescheduling itself.
        handler.postDelayed(mapFragRunnable, 10000);
    }

    /**
     * Moves a marker from its current position to finalPosition over ten seconds, posting one
     * frame after another to animHandler until the time is used up. For example, 5 s in, t is 0.5,
     * and the accelerate-decelerate curve maps it to 0.5, so the marker sits halfway along the
     * path.
     */
    private void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        final long start = SystemClock.uptimeMillis();

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        animRunnable = new Runnable() {
            long elapsed = 0;
            float t = 0;
            float v = 0;
            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                // animation runs over 10 seconds
                t = elapsed / 10000f;
                v = interpolator.getInterpolation(t);

                LatLng intermediatePosition = latLngInterpolator.interpolate(v, startPosition, finalPosition);
                marker.setPosition(intermediatePosition);

                if (t < 1) {
                    // A zero delay reposts straight to the queue, so frames follow each other as
                    // fast as the main thread allows. The first frame with t at or above 1 is the
                    // last one.
                    animHandler.postDelayed(this, 0);
                }
            }
        };
        animHandler.post(animRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only polling is stopped here, and marker animations already posted to animHandler run to
        // their end.
        handler.removeCallbacks(mapFragRunnable);
    }
}
