// Stand-in for Google Play services Location (com.google.android.gms.location.LocationServices): the
// location API's name for GoogleApiClient.Builder.addApi and its SettingsApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
