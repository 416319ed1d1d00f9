/*
 * Runs the splash screen under Robolectric and checks which screen it starts next, depending on
 * the logged-in flag in the main preferences. routeAfterSplash builds the activity and lets three
 * seconds of main-looper time pass so delayed routing can run. It then returns the intent that was
 * started.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dramevia.gps.Application;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent routeAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesToLoginWhenNobodyIsLoggedIn() {
        assertEquals(LoginActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void routesToMainWhenLoggedIn() {
        // The flag is written before routeAfterSplash builds the activity, so the splash sees it
        // set.
        new MainPrefs(Application.getApp(), MainPrefs.MAIN_PREFS).setData(MainPrefs.IS_LOGGED_IN, "true");
        assertEquals(MainActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }
}
