// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the crash-reporting Fabric kit.
// logException writes the non-fatal exception and its stack trace to the device log
// (android.util.Log); nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
