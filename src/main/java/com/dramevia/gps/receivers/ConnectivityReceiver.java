/*
 * Reports whether the device has an active network that is connected or still connecting, asking
 * the platform connectivity service through the application context; it returns false when there
 * is no service or no active network.
 */
package com.dramevia.gps.receivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dramevia.gps.Application;

public class ConnectivityReceiver {
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getApp().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
