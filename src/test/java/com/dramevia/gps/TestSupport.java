package com.dramevia.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dramevia.gps.activities.LoginActivity;
import com.dramevia.gps.activities.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting for AsyncTasks, logging in as a user. */
public final class TestSupport {
    public static final String USER = "demo@example.com";
    public static final String PASSWORD = "demo123";

    private TestSupport() {
    }

    /** Starts the stand-in server (once per JVM) on real time. */
    public static StandInServer server() {
        StandInServer server = StandInServer.start();
        server.resetClock();
        return server;
    }

    /** Runs the main looper until the condition holds; background AsyncTasks run meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Logs in through LoginActivity as a user would; returns the Intent that opens MainActivity. */
    public static Intent logIn(String email, String password, int serverRadioButton) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(serverRadioButton).performClick();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil("MainActivity to open", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in as the demo user on server 1 and opens the main screen. */
    public static ActivityController<MainActivity> openMainAsDemo() {
        server();
        Intent main = logIn(USER, PASSWORD, R.id.server1_radio_button);
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Starts an activity of the app with the given intent and runs it to the front. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}
