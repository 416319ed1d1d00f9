// Stand-in for Google Play services Location (com.google.android.gms.location.SettingsApi): checks
// the device's location settings against a LocationSettingsRequest with LocationManager. A
// high-accuracy request needs the GPS provider enabled, any other request GPS or network. The
// answer is SUCCESS, or RESOLUTION_REQUIRED whose resolution opens the system location settings;
// it is delivered on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client, final LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(check(client.getContext(), request));
                    }
                });
            }
        };
    }

    private static LocationSettingsResult check(Context context, LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean needsGps = false;
        for (LocationRequest locationRequest : request.requests) {
            if (locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                needsGps = true;
            }
        }
        if (gps || (!needsGps && network)) {
            return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS, null));
        }
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, settings));
    }
}
