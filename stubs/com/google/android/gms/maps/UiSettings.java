// Stand-in for Google Play services Maps (com.google.android.gms.maps.UiSettings): the map's
// control flags. The my-location button flag shows or hides the map's my-location button.
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;
    boolean compassEnabled = true;
    boolean mapToolbarEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        if (myLocationButtonEnabled != enabled) {
            myLocationButtonEnabled = enabled;
            map.updateMyLocationButton();
        }
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
