// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMap): the map of a
// SupportMapFragment or MapFragment. It draws no map. It keeps its markers, polylines, camera
// position, map type, traffic and my-location flags, UiSettings, info-window adapter and listeners.
// Its view (a FrameLayout) holds a view with id 1 whose parent also holds the my-location button
// (id 2), shown while my-location and the button are enabled; a click on the button moves the camera
// to the device's last known location. Markers are child views placed by the camera (Web Mercator,
// 256 dp tiles, bearing and tilt not drawn); a marker click goes to the marker-click listener and,
// unless it returns true, shows the marker's info window; a click on the map's view hides the info
// window and calls the map-click listener with the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        /** Returns true when the click is handled, so no info window is shown. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to put getInfoContents in the default frame. */
        View getInfoWindow(Marker marker);

        /** The info window's contents, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final double TILE_SIZE_DP = 256;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final Context context;
    private final FrameLayout mapView;
    private final ImageView myLocationButton;
    private final UiSettings uiSettings = new UiSettings(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private Marker infoWindowMarker;
    private CancelableCallback pendingCallback;
    private Runnable pendingFinish;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public PointF toScreen(LatLng position) {
            double scale = TILE_SIZE_DP * density() * Math.pow(2, cameraPosition.zoom);
            double x = (mercatorX(position.longitude) - mercatorX(cameraPosition.target.longitude)) * scale;
            double y = (mercatorY(position.latitude) - mercatorY(cameraPosition.target.latitude)) * scale;
            return new PointF((float) (x + mapView.getWidth() / 2.0), (float) (y + mapView.getHeight() / 2.0));
        }

        @Override
        public View makeInfoWindow(Marker marker) {
            if (infoWindowMarker != null && infoWindowMarker != marker) {
                infoWindowMarker.hideInfoWindow();
            }
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    View contents = infoWindowAdapter.getInfoContents(marker);
                    if (contents != null) {
                        window = frame(contents);
                    }
                }
            }
            if (window == null && marker.getTitle() != null) {
                TextView text = new TextView(context);
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
                window = frame(text);
            }
            infoWindowMarker = window != null ? marker : null;
            return window;
        }

        @Override
        public void onMarkerClick(Marker marker) {
            if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
                return;
            }
            marker.showInfoWindow();
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        int dp = Math.round(density());
        mapView = new FrameLayout(context);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowMarker != null) {
                    infoWindowMarker.hideInfoWindow();
                    infoWindowMarker = null;
                }
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(cameraPosition.target);
                }
            }
        });
        // Markers are placed from the view's size, so they are placed again when it changes.
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    placeMarkers();
                }
            }
        });

        // The map's controls: a view with id 1 and, beside it in the same parent, the
        // my-location button with id 2.
        FrameLayout controls = new FrameLayout(context);
        View controlsAnchor = new View(context);
        controlsAnchor.setId(1);
        controls.addView(controlsAnchor, new FrameLayout.LayoutParams(0, 0));
        myLocationButton = new ImageView(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setBackgroundColor(Color.WHITE);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLastKnownLocation();
            }
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(48 * dp, 48 * dp, Gravity.TOP | Gravity.END);
        buttonParams.setMargins(12 * dp, 12 * dp, 12 * dp, 12 * dp);
        controls.addView(myLocationButton, buttonParams);
        mapView.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The map's own view, shown by its fragment. */
    View getView() {
        return mapView;
    }

    float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Longitude as a fraction of the world's width from 180° west. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the (Web Mercator) world's height from the north edge. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mapView, host);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Removes every marker (and its view and info window) and every polyline.
     */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        setCamera(update.move.apply(this));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The camera takes the new position at once; callback.onFinish runs durationMs later on the
     * main thread, or callback.onCancel runs if another camera move comes first.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelPendingAnimation();
        setCamera(update.move.apply(this));
        if (callback != null) {
            pendingCallback = callback;
            pendingFinish = new Runnable() {
                @Override
                public void run() {
                    pendingCallback = null;
                    pendingFinish = null;
                    callback.onFinish();
                }
            };
            handler.postDelayed(pendingFinish, Math.max(0, durationMs));
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (myLocationEnabled != enabled) {
            myLocationEnabled = enabled;
            updateMyLocationButton();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled ? View.VISIBLE : View.GONE);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        placeMarkers();
    }

    private void placeMarkers() {
        for (Marker marker : markers) {
            marker.setPosition(marker.getPosition());
        }
    }

    private void cancelPendingAnimation() {
        if (pendingCallback != null) {
            CancelableCallback callback = pendingCallback;
            handler.removeCallbacks(pendingFinish);
            pendingCallback = null;
            pendingFinish = null;
            callback.onCancel();
        }
    }

    /** Moves the camera to the newest last known location of any location provider, if any. */
    private void moveToLastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(newest.getLatitude(), newest.getLongitude()),
                    cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing)));
        }
    }

    /** The default info window frame around contents. */
    private View frame(View contents) {
        int dp = Math.round(density());
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.WHITE);
        frame.setPadding(8 * dp, 8 * dp, 8 * dp, 8 * dp);
        frame.addView(contents);
        return frame;
    }
}
