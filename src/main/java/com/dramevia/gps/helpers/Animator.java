/*
 * Moves a single tracking marker along a recorded route on a Google map, one segment per pair of
 * consecutive points. startAnimation stores the route and its per-point speed, time and angle
 * lists, then places the marker and flies the camera to the current point. When that flight ends,
 * run is posted on the Handler and redraws the marker about every 17 ms, interpolating from point
 * currentIndex to the next over ANIMATE_SPEED ms. It then advances to the next segment, pans the
 * camera and rotates the marker, until the last point is reached. currentIndex, start and the two
 * segment endpoints are shared by every step, and the static marker is shared by all instances.
 */
package com.dramevia.gps.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dramevia.gps.R;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class Animator implements Runnable {

    private static final String TAG = "Animator";
    private final Interpolator interpolator = new LinearInterpolator();
    private final Handler mHandler = new Handler();
    private GoogleMap googleMap;
    private List<LatLng> latLngList;
    private ArrayList<String> speedList;
    private ArrayList<String> timeList;
    private ArrayList<String> angleList;
    /**
     * Segment start time in uptime milliseconds; run measures progress against it, so reset and
     * run both refresh it whenever a segment begins.
     */
    private long start = SystemClock.uptimeMillis();
    private LatLng endLatLng = null;
    private LatLng beginLatLng = null;
    /**
     * Static, so a second Animator removes the first one's marker when it places its own in
     * setupCameraPositionForMovement.
     */
    private static Marker trackingMarker;
    private int currentIndex = 0;
    private Context context;
    /**
     * Milliseconds per segment and per camera flight; startAnimation overwrites it with its
     * duration argument.
     */
    private int ANIMATE_SPEED = 5000;
    public GoogleMap.InfoWindowAdapter infoWindowAdapterMap = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View v;
            // A marker counts as the tracking marker if both coordinates match; every other
            // marker is treated as a stop.
            if (trackingMarker != null && (marker.getPosition().latitude == trackingMarker.getPosition().latitude && marker.getPosition().longitude == trackingMarker.getPosition().longitude)) {
                // The tracking marker's view shows its title and its "speedkph time" snippet.
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.simple_info_window, null);
                TextView title = v.findViewById(R.id.title);
                TextView subtitle = v.findViewById(R.id.sub_title);
                subtitle.setText(marker.getSnippet());
                title.setText(marker.getTitle());
            } else {
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.stops_info_window, null);
                TextView stopsObject = v.findViewById(R.id.stops_object);
                TextView stopsAlti = v.findViewById(R.id.stops_altitude);
                TextView stopsDisc = v.findViewById(R.id.stops_duration);
                TextView stopsAngle = v.findViewById(R.id.stops_angle);
                TextView stopsPos = v.findViewById(R.id.stops_position);
                TextView stopsCame = v.findViewById(R.id.stops_came);
                TextView stopsLeft = v.findViewById(R.id.stops_left);

                String position = String.format("%s° %s°", marker.getPosition().latitude, marker.getPosition().longitude);
                stopsPos.setText(position);

                // Stop snippets must hold at least five lines, in the order altitude, angle,
                // arrival, departure and duration; fewer lines throw
                // ArrayIndexOutOfBoundsException here.
                String[] item = marker.getSnippet().split(System.getProperty("line.separator"));
                stopsAlti.setText(item[0]);
                stopsAngle.setText(String.format("%s°", item[1]));
                stopsCame.setText(item[2]);
                stopsLeft.setText(item[3]);

                stopsDisc.setText(item[4]);
                stopsObject.setText(name.toUpperCase());
            }
            return v;
        }
    };
    /**
     * The Runnable handed to post and removeCallbacks, so removal matches the instance that was
     * posted.
     */
    private Animator animator = this;
    private String name;
    /**
     * Replaced in the constructor by the saved icon choice for this name; the value "default"
     * turns off marker rotation in run.
     */
    private String icon_name = "default";

    public Animator(Context context, String name) {
        this.context = context;
        this.name = name;
        SettingsPrefs preferenceHelper = new SettingsPrefs(context);
        icon_name = preferenceHelper.getCHOOSE_ICON(name);
    }

    /**
     * Restarts the segment clock and takes the segment endpoints from currentIndex, so
     * currentIndex must be set first.
     */
    private void reset() {
        start = SystemClock.uptimeMillis();
        endLatLng = getEndLatLng();
        beginLatLng = getBeginLatLng();

    }

    /**
     * removeCallbacks drops any pending frame, so run stops at once; the marker stays where the
     * last frame left it.
     */
    private void stop() {
        currentIndex++;
        mHandler.removeCallbacks(animator);
    }

    private void initialize() {
        reset();
        setupCameraPositionForMovement(latLngList.get(currentIndex), currentIndex);
    }

    /**
     * Builds a fresh marker at the destination with the snippet for the given index, for example
     * speed "42" giving "42kph " followed by the time string. It then flies the camera there at
     * tilt 45 and zoom 17.
     */
    private void setupCameraPositionForMovement(LatLng destination, final int index) {
        if (trackingMarker != null) {
            trackingMarker.remove();
        }
        trackingMarker = googleMap.addMarker(new MarkerOptions()
                .position(destination)
                .title(name)
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 1f)
                .icon(BitmapDescriptorFactory.fromBitmap(Helper.createBitmapFromLayoutWithText(name, false,
                        "m", Helper.getMarker("m", icon_name))))
                .snippet(speedList.get(index) + "kph " + timeList.get(index)));
        trackingMarker.showInfoWindow();

        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(destination)
                .tilt(45f)
                .zoom(17f)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), ANIMATE_SPEED, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // Restart the clock so the first segment is timed from the camera's arrival, not
                // from startAnimation. A stop since this flight began has moved currentIndex on.
                if (index == currentIndex) {
                    animator.reset();
                    mHandler.post(animator);
                }
            }

            @Override
            public void onCancel() {
                // Falling through to onFinish means an interrupted flight still starts the marker
                // moving.
                System.out.println("cancelling camera");
                onFinish();
            }
        });
    }

    /**
     * Stop moving the marker along the route
     */
    public void stopAnimation() {
        animator.stop();
    }

    /**
     * Start moving the marker along the route
     */
    public void startAnimation(List<LatLng> latLngList, GoogleMap googleMap, int duration, ArrayList<String> speedList, ArrayList<String> timeList, ArrayList<String> angleList) {
        // speedList and timeList need an entry for every index the marker visits, which runs up to
        // size minus 2; angleList is read only when a custom icon is set.
        this.latLngList = latLngList;
        this.googleMap = googleMap;
        ANIMATE_SPEED = duration;
        this.speedList = speedList;
        this.timeList = timeList;
        this.angleList = angleList;

        // With fewer than two points nothing starts. A second call continues from the index left
        // by the previous run, or from the first point once that run has passed the last one.
        if (latLngList.size() >= 2) {
            if (currentIndex >= latLngList.size()) {
                currentIndex = 0;
            }
            initialize();
        }
    }

    @Override
    public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        // Example: ANIMATE_SPEED 5000 and elapsed 2500 give t 0.5, so a segment from latitude 10
        // to 20 puts the marker at 15. Math.min caps t at 1, so the last frame lands exactly on
        // the end point.
        double t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / ANIMATE_SPEED));
        double lat = t * endLatLng.latitude + (1 - t) * beginLatLng.latitude;
        double lng = t * endLatLng.longitude + (1 - t) * beginLatLng.longitude;
        LatLng intermediatePosition = new LatLng(lat, lng);
        trackingMarker.setPosition(intermediatePosition);
        trackingMarker.setSnippet(speedList.get(currentIndex) + "kph " + timeList.get(currentIndex));
        trackingMarker.showInfoWindow();

        // Repeat till progress is complete.
        if (t < 1) {
            // Post again 17 ms later.
            mHandler.postDelayed(this, 17);
        } else {
            // Segments start at indices 0 through size minus 2. With four points, finishing the
            // segment that starts at 2 takes the else branch.
            if (currentIndex < (latLngList.size() - 2)) {
                currentIndex = currentIndex + 1;

                endLatLng = getEndLatLng();
                beginLatLng = getBeginLatLng();

                start = SystemClock.uptimeMillis();
                LatLng endLatLng1 = getEndLatLng();

                CameraPosition.Builder builder = new CameraPosition.Builder()
                        .target(endLatLng1)
                        .tilt(45f)
                        .zoom(googleMap.getCameraPosition().zoom);
                if (!icon_name.equals("default")) {
                    // The angle is read at the new index, so the marker faces along the segment
                    // that is about to start.
                    float rotation = getAngle();
                    trackingMarker.setRotation(rotation);
                }
                final CameraPosition cameraPosition = builder.build();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), ANIMATE_SPEED, null);

                // Taken again after animateCamera so the new segment is timed from this moment.
                // The zero-delay post runs the next segment alongside the camera pan.
                start = SystemClock.uptimeMillis();
                mHandler.postDelayed(animator, 0);
            } else {
                // Together with stop's increment this leaves currentIndex at size; with four
                // points it goes 2, 3, 4. A later startAnimation then resets it to 0.
                currentIndex = currentIndex + 1;
                stopAnimation();

            }
        }
    }

    /**
     * Any failure, such as a missing entry, null or non-numeric text, gives a rotation of 0.
     */
    private float getAngle() {
        try {
            return Float.parseFloat(angleList.get(currentIndex));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the point after currentIndex. When there is none, the exception is logged to
     * Crashlytics and the current point is returned, giving a zero-length segment. If currentIndex
     * is past the end, the fallback get throws as well.
     */
    private LatLng getEndLatLng() {
        try {
            if (currentIndex > latLngList.size()) {
                return latLngList.get(currentIndex - 1);
            } else {
                return latLngList.get(currentIndex + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return latLngList.get(currentIndex);
        }
    }

    private LatLng getBeginLatLng() {
        return latLngList.get(currentIndex);
    }
}
