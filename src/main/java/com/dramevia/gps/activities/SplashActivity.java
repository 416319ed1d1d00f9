/*
 * Shows the splash layout for three seconds, then applies the saved locale to the app's resources
 * and opens LoginActivity or MainActivity depending on the stored login flag, closing itself
 * either way. The delayed work is removed in onDestroy.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created on the main thread in field initialization, so its delayed work runs on the main
     * thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The preferences are built from the application context rather than this
                // activity.
                SettingsPrefs settingsPrefs = new SettingsPrefs(Application.getApp());
                MainPrefs mainPrefs = new MainPrefs(Application.getApp(), "main_pref");
                Resources res = getResources();
// Change locale settings in the app.
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(new Locale(settingsPrefs.getLOCALE())); // API 17+ only.
                } else {
                    conf.locale = new Locale(settingsPrefs.getLOCALE());
                }

                res.updateConfiguration(conf, dm);

                // Boolean.valueOf gives true only for "true" in any letter case, so a missing or
                // different value sends the user to login.
                Boolean isLoggedIn = Boolean.valueOf(mainPrefs.getData("is_logged_in"));

                if (!isLoggedIn) {
                    startActivity(new Intent(Application.getApp(), LoginActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(Application.getApp(), MainActivity.class));
                    finish();
                }


            }
        }, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the 3 seconds are up opens no screen afterwards.
        handler.removeCallbacksAndMessages(null);
    }
}
