// Stand-in for Google Play services Maps (com.google.android.gms.maps.OnMapReadyCallback): called
// by SupportMapFragment/MapFragment.getMapAsync with the fragment's GoogleMap once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
