// Stand-in for Google Play services Location (com.google.android.gms.location.LocationRequest): the
// accuracy and update intervals an app wants; LocationServices.SettingsApi checks the device's
// location settings against it.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // 102 is balanced power accuracy, the default.
    int priority = 102;
    long interval = 3600000;
    long fastestInterval = 600000;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
