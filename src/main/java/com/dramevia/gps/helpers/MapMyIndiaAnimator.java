/*
 * Plays a route back on a MapmyIndia MapView by moving one marker from point to point.
 * startAnimation stores the points and the per-point speed and time lists.
 * setupCameraPositionForMovement places the marker with a tooltip info window, centers at zoom 16
 * and posts run at once, without a camera flight. run interpolates each segment over ANIMATE_SPEED
 * ms in frames about 17 ms apart, rebuilding the info window every frame. It then advances
 * currentIndex and recenters the map. The static marker is shared by all instances.
 */
package com.dramevia.gps.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dramevia.gps.R;
import com.mmi.MapView;
import com.mmi.layers.BasicInfoWindow;
import com.mmi.layers.Marker;
import com.mmi.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapMyIndiaAnimator implements Runnable {

    private static final String TAG = "Animator";
    private final Interpolator interpolator = new LinearInterpolator();
    private final Handler mHandler = new Handler();
    private MapView mapView;
    private List<GeoPoint> latLngList;
    private ArrayList<String> speedList;
    private ArrayList<String> timeList;
    private long start = SystemClock.uptimeMillis();
    private GeoPoint endLatLng = null;
    private GeoPoint beginLatLng = null;
    private static Marker trackingMarker;
    private int currentIndex = 0;
    private Context context;
    private int ANIMATE_SPEED = 5000;
    private MapMyIndiaAnimator animator = this;
    private String name;


    public MapMyIndiaAnimator(Context context, String name) {
        this.context = context;
        this.name = name;

    }

    /**
     * Must run before setupCameraPositionForMovement reads currentIndex, because getEndLatLng may
     * reset currentIndex to 0.
     */
    private void reset() {
        start = SystemClock.uptimeMillis();

        endLatLng = getEndLatLng();
        beginLatLng = getBeginLatLng();

    }

    /**
     * Cancels pending frames. The increment pushes currentIndex past the end, so getEndLatLng
     * wraps the next start back to the first segment.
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
     * Any earlier marker is taken off the overlays first, so only one tracking marker is drawn at
     * a time.
     */
    private void setupCameraPositionForMovement(GeoPoint destination, final int index) {
        if (trackingMarker != null) {
            trackingMarker.closeInfoWindow();
            trackingMarker.remove(mapView);
        }
        BasicInfoWindow infoWindow = new BasicInfoWindow(R.layout.tooltip, mapView);
        trackingMarker = new Marker(mapView);
        trackingMarker.setPosition(destination);
        trackingMarker.setTitle(name);
        trackingMarker.setDescription(speedList.get(index) + "kph " + timeList.get(index));
        trackingMarker.setInfoWindow(infoWindow);
        trackingMarker.showInfoWindow();
        mapView.getOverlays().add(trackingMarker);
        mapView.invalidate();
        mapView.setZoom(16);
        mapView.setCenter(trackingMarker.getPosition());

        mHandler.post(animator);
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
    public void startAnimation(List<GeoPoint> latLngList, MapView mapView, int duration, ArrayList<String> speedList, ArrayList<String> timeList) {
        this.latLngList = latLngList;
        this.mapView = mapView;
        ANIMATE_SPEED = duration;
        this.speedList = speedList;
        this.timeList = timeList;

        // Routes of two or fewer points never start. A finished run with five points leaves
        // currentIndex at 5; getEndLatLng then wraps it to 0, so playback restarts from the first
        // point.
        if (latLngList.size() > 2) {
            initialize();
        }
    }

    @Override
    public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        // Example: ANIMATE_SPEED 4000 and elapsed 1000 give t 0.25, a quarter of the way from
        // begin to end.
        double t = interpolator.getInterpolation((float) elapsed / ANIMATE_SPEED);
        double lat = t * endLatLng.getLatitude() + (1 - t) * beginLatLng.getLatitude();
        double lng = t * endLatLng.getLongitude() + (1 - t) * beginLatLng.getLongitude();
        GeoPoint intermediatePosition = new GeoPoint(lat, lng);

        // The old window is closed and a new one attached, so the tooltip picks up the description
        // just set for currentIndex.
        if (trackingMarker.isInfoWindowShown())
            trackingMarker.closeInfoWindow();
        BasicInfoWindow infoWindow = new BasicInfoWindow(R.layout.tooltip, mapView);


        trackingMarker.setPosition(intermediatePosition);
        trackingMarker.setTitle(name);
        trackingMarker.setDescription(speedList.get(currentIndex) + "kph " + timeList.get(currentIndex));
        trackingMarker.setInfoWindow(infoWindow);
        trackingMarker.showInfoWindow();

        if (t < 1) {
            mHandler.postDelayed(this, 17);
        } else {
            // Same segment rule as the Google map version: segments start at indices 0 through
            // size minus 2, and finishing the last one stops the animation.
            if (currentIndex < (latLngList.size() - 2)) {
                currentIndex = currentIndex + 1;

                endLatLng = getEndLatLng();
                beginLatLng = getBeginLatLng();
                start = SystemClock.uptimeMillis();

                GeoPoint endLatLng1 = getEndLatLng();

                // Jumps the map center to the end of the new segment, with no animated pan.
                mapView.setCenter(endLatLng1);

                start = SystemClock.uptimeMillis();
                mHandler.postDelayed(animator, 0);
            } else {
                currentIndex = currentIndex + 1;
                stopAnimation();
            }
        }
    }

    /**
     * Has a side effect: when no next point exists, currentIndex is set to 0, so the returned
     * segment is always one that exists (0 to 1 after a wrap).
     */
    private GeoPoint getEndLatLng() {
        if ((currentIndex + 1) >= latLngList.size()) {
            currentIndex = 0;
        }
        return latLngList.get(currentIndex+1);

    }

    private GeoPoint getBeginLatLng() {
        return latLngList.get(currentIndex);
    }
}
