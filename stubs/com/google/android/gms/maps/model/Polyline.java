// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polyline): a line on a
// GoogleMap through a list of points, with a width and a colour. It is kept by the map (nothing is
// drawn); getPoints returns a copy, and setPoints replaces the points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private List<LatLng> points;
    private float width;
    private int color;
    private boolean visible;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.visible = options.visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }
}
