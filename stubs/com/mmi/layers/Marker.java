// Stand-in for MapMyIndia's com.mmi.layers.Marker (the SDK cannot be had here), written from
// MapMyIndiaAnimator's calls: an overlay that keeps its position on a MapView, carries a title, a
// description and an info window, and can take itself off the map's overlay list.
package com.mmi.layers;

import com.mmi.MapView;
import com.mmi.util.GeoPoint;

public class Marker {

    private final MapView mapView;
    private GeoPoint position;
    private String title;
    private String description;
    private BasicInfoWindow infoWindow;

    public Marker(MapView mapView) {
        this.mapView = mapView;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
        mapView.invalidate();
    }

    public GeoPoint getPosition() {
        return position;
    }

    /**
     * Takes the marker off the given map's overlays.
     */
    public void remove(MapView mapView) {
        mapView.getOverlays().remove(this);
        mapView.invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces the info window; a window that is open stays on the map until closeInfoWindow.
     */
    public void setInfoWindow(BasicInfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    /**
     * Opens the info window with this overlay's title and description.
     */
    public void showInfoWindow() {
        if (infoWindow != null)
            infoWindow.open(this);
    }

    public void closeInfoWindow() {
        if (infoWindow != null)
            infoWindow.close();
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null && infoWindow.isOpen();
    }
}
