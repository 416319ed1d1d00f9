// Stand-in for MapMyIndia's com.mmi.util.GeoPoint (the SDK cannot be had here), written from
// MapMyIndiaAnimator's calls: a point on the map that keeps a latitude and a longitude.
package com.mmi.util;

public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
