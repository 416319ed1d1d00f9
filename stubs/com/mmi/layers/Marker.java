// Stand-in for MapMyIndia's com.mmi.layers.Marker (the SDK cannot be had here), written from
// MapMyIndiaAnimator's calls: an overlay (see k) that keeps its position on a MapView and can
// take itself off the map's overlay list.
package com.mmi.layers;

import com.mmi.MapView;
import com.mmi.util.GeoPoint;

public class Marker extends k {

    private final MapView mapView;
    private GeoPoint position;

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
}
