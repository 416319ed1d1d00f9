/*
 * Shows one tracking event as a single marker on a Google map, then zooms to it at level 15. The
 * event comes from one of two places: a server fetch by the event_id extra when the "from" extra
 * is "fragment", or the intent's own extras otherwise. The event's fields are packed into the
 * marker snippet as six newline-separated lines, and adapterMap later splits that snippet to fill
 * a custom info window. That adapter is installed only after the reverse-geocoded address arrives,
 * and it reads the address from the shared address field.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.FetchAddress;
import com.dramevia.gps.asyncktask.FetchEventDetails;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.callbacks.OnEventFetchedListener;
import com.dramevia.gps.helpers.Helper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class NotificationMapActivity extends AppCompatActivity {
    Context context;
    private static final String TAG = "NotificationMapActivity";
    private GoogleMap mMap;
    private FloatingActionButton floatingActionButton_maps;
    private String address;
    /**
     * Custom info window layout; fetchAddress installs it only once the address is known, so until
     * then the map's default window shows the raw title and snippet.
     */
    final GoogleMap.InfoWindowAdapter adapterMap = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and makes the map ask getInfoContents
            // for the inner view only.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View v = getLayoutInflater().inflate(R.layout.infowindows1, null);
            TextView info_add = v.findViewById(R.id.info_add);
            TextView info_obj = v.findViewById(R.id.info_object);
            TextView info_altitude = v.findViewById(R.id.info_altitude);
            TextView info_time = v.findViewById(R.id.info_time);
            TextView info_event = v.findViewById(R.id.info_event);
            TextView info_speed = v.findViewById(R.id.info_speed);
            TextView info_angle = v.findViewById(R.id.info_angle);
            TextView info_position = v.findViewById(R.id.info_position);
            // Coordinates are printed as raw doubles, for example 48.8566 and 2.3522 become
            // "48.8566° 2.3522°".
            info_position.setText(String.format("%s\u00b0 %s\u00b0", marker.getPosition().latitude, marker.getPosition().longitude));
            String snippet = marker.getSnippet();
            // Snippet lines: altitude, speed, event, angle, time, object name
            String arr[] = snippet.split("\n");

            // The indexes assume six lines in the order the snippet is built when the marker is
            // added. A field containing a newline shifts every later line, and fewer than six
            // lines throws ArrayIndexOutOfBoundsException.
            info_altitude.setText(String.format("%s m", arr[0]));
            info_speed.setText(String.format("%s kmph", arr[1]));
            info_event.setText(arr[2]);
            info_angle.setText(String.format("%s\u00b0", arr[3]));
            info_time.setText(arr[4]);
            // address holds the latest fetchAddress result and is shared by every marker rather
            // than stored per marker.
            info_add.setText(address);
            info_obj.setText(arr[5]);

            return v;
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_map);
        context = NotificationMapActivity.this;
        ProgressBar progressBar = findViewById(R.id.notification_progress_bar);
        // Raised above the map fragment so the spinner stays visible on top of the map.
        progressBar.bringToFront();
        floatingActionButton_maps = findViewById(R.id.fab_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.notification_map);
        // Markers can only be added once the GoogleMap exists, so all marker work happens inside
        // this callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // Checking hasExtra first keeps equals from being called on a missing extra. A
                // missing extra or any value other than "fragment" takes the extras branch.
                if (getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("fragment")) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Runs on the shared thread pool and looks up the event_id extra; the spinner
                    // stays visible until the listener fires.
                    new FetchEventDetails(new OnEventFetchedListener() {
                        @Override
                        public void onEventFetched(String objectName, String eventMsg, String eventLatitude, String eventLongitude, String eventAltitude, String eventAngle, String eventTime, String eventSpeed) {
                            fetchAddress(eventLatitude, eventLongitude);
                            progressBar.setVisibility(View.GONE);
                            // The coordinates arrive as strings; parseDouble throws
                            // NumberFormatException on non-numeric text and NullPointerException
                            // on null.
                            LatLng latLng = new LatLng(Double.parseDouble(eventLatitude), Double.parseDouble(eventLongitude));
                            // This snippet order must match the indexes read in getInfoContents.
                            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker())
                                    .position(latLng).title(objectName)
                                    .snippet(eventAltitude + "\n" + eventSpeed + "\n" + eventMsg + "\n" + eventAngle + "\n" + eventTime + "\n" + objectName));
                            fetchAddress(eventLatitude, eventLongitude);
                            // Zoom 15 is roughly street level; animateCamera moves the view there
                            // gradually rather than jumping.
                            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                            mMap.animateCamera(center);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("event_id"));
                } else {

                    String intentLatitude = getIntent().getStringExtra("lat");
                    String intentLongitude = getIntent().getStringExtra("lng");
                    String intentObject = getIntent().getStringExtra("name");
                    String intentTime = getIntent().getStringExtra("time");
                    String intentAngle = getIntent().getStringExtra("angle");
                    String intentAltitude = getIntent().getStringExtra("altitude");
                    String intentSpeed = getIntent().getStringExtra("speed");
                    String intentMessage = getIntent().getStringExtra("event");
                    // If the lat or lng extra is missing, parseDouble receives null and throws
                    // before any marker is added.
                    LatLng latLng = new LatLng(Double.parseDouble(intentLatitude), Double.parseDouble(intentLongitude));
                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker())
                            .position(latLng).title(intentObject)
                            .snippet(intentAltitude + "\n" + intentSpeed + "\n" + intentMessage + "\n" + intentAngle + "\n" + intentTime + "\n" + intentObject));
                    fetchAddress(intentLatitude, intentLongitude);
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                    mMap.animateCamera(center);
                }
            }
        });

        // The map is read at click time, and mMap stays null until onMapReady has run.
        floatingActionButton_maps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.makePopupMap(context, floatingActionButton_maps, mMap, new OnDataLoadedListener() {
                    @Override
                    public void onSuccess(String Result) {

                    }

                    @Override
                    public void onError(String errorMsg) {

                    }
                });
            }
        });
    }

    /**
     * Reverse-geocodes the coordinate strings off the main thread. On success it stores the text
     * in address and installs adapterMap, so info windows opened afterwards show the address.
     * Errors change nothing, leaving the default info window in place.
     */
    void fetchAddress(String lati, String longi) {

        new FetchAddress(lati, longi, new OnDataLoadedListener() {
            @Override
            public void onSuccess(String Result) {
                address = Result;
                mMap.setInfoWindowAdapter(adapterMap);
            }

            @Override
            public void onError(String errorMsg) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
