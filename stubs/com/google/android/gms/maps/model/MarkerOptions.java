// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.MarkerOptions): what a
// new marker starts with (position, image, title, snippet, anchors), handed to GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    // Point of the image that sits on the position, as fractions of its width and height.
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    // Point of the image where the info window's bottom centre sits.
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0.0f;

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
        return this;
    }
}
