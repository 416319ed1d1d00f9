/*
 * Sets up process-wide state when the app starts. It stores itself in a static field that other
 * classes reach through getApp, creates the settings prefs and turns on vector resources for
 * AppCompat. It starts Crashlytics and Firebase Analytics and installs a default font for inflated
 * views. It starts the parking service only when the user's parking notification setting is on.
 */
package com.dramevia.gps;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class Application extends MultiDexApplication {

    /**
     * Null until onCreate runs; ForegroundService's field initializers read it through getApp, so
     * that service has to be created after this.
     */
    private static Application app;
    private SettingsPrefs settingsPrefs;
    private static final String TAG = "Application";

    public static synchronized Application getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        settingsPrefs = new SettingsPrefs(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Fabric.with(this, new Crashlytics());

        FirebaseAnalytics.getInstance(this);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/ProximaNova-Regular.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        if (settingsPrefs.getIsParkingNotification()) {
            Helper.startParkingService();
        }

        Helper.createNotificationChannel();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Helper.stopParkingService();
    }


}
