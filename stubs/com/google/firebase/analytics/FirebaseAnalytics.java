// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): the app's one
// analytics instance, made on first getInstance for the application context. The app logs no
// events, and nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
            Log.i(TAG, "Analytics started for " + instance.context.getPackageName());
        }
        return instance;
    }
}
