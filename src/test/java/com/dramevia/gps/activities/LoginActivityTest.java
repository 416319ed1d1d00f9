/*
 * Drives the login flow under Robolectric against the StandInServer that TestSupport.server()
 * starts. The splash screen forwards to login, and a good login opens the main screen and stores
 * the logged-in flag, the password and a session cookie in shared preferences. The main screen
 * then loads the vehicle list. Other cases pick the second server radio button, or check that an
 * empty email and a wrong password each set a field error and start nothing. TestSupport.logIn
 * returns the Intent the login started, which the tests hand to TestSupport.start.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        // Started before each test, so every login and poll below has a server to answer it.
        server = TestSupport.server();
    }

    @Test
    public void splashLeadsThroughLoginToTheVehicleList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs whatever the splash screen posted to the main looper within three seconds of
        // simulated time, so its forward to LoginActivity has happened before the assertion reads
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Intent main = TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flag is stored as the text "true", not as a boolean, so it is compared as a string.
        assertEquals("true", new MainPrefs(Application.getApp(), MainPrefs.MAIN_PREFS).getData(MainPrefs.IS_LOGGED_IN));
        assertEquals(TestSupport.PASSWORD, new LoginSettings(Application.getApp()).getPSWD());
        // A successful login must leave a PHPSESSID in the stored cookie map for later requests to
        // send.
        assertTrue(new LoginSettings(Application.getApp()).getCookie_var().containsKey("PHPSESSID"));

        MainActivity mainActivity = TestSupport.start(MainActivity.class, main);
        RecyclerView list = mainActivity.findViewById(R.id.devices_recycler_view);
        // The list fills asynchronously, so the test polls until the adapter exists and holds four
        // cards, one per vehicle of the account.
        TestSupport.waitUntil("the vehicle list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void serverTwoIsStoredAndUsed() {
        Intent main = TestSupport.logIn("fleet@example.com", "fleet456", R.id.server2_radio_button);
        // The chosen server is kept by its label text.
        assertEquals("Server 2", new MainPrefs(Application.getApp(), MainPrefs.MAIN_PREFS).getData(MainPrefs.SERVER_KEY));

        // Server two's settings come as one-element arrays; the cards still read their names.
        RecyclerView list = TestSupport.start(MainActivity.class, main).findViewById(R.id.devices_recycler_view);
        TestSupport.waitUntil("the fleet's two vehicles", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        List<String> names = new ArrayList<>();
        for (View card : TestSupport.rows(list)) {
            names.add(TestSupport.text(card, R.id.deviceName_text));
        }
        // containsAll rather than equals, because card order follows vehicle status, not this
        // test.
        assertTrue(names.containsAll(Arrays.asList("BUS LINE 7", "TIPPER TRUCK")));
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // With both fields empty, the click sets the required-field error on email before any
        // request is made.
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());

        email.setText(TestSupport.USER);
        password.setText("wrong");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The wrong-password answer comes back asynchronously, so the test waits for the error
        // instead of reading it at once.
        TestSupport.waitUntil("the error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.incorrect_pswd), password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login must not mark the user as logged in; the negated equals also passes when
        // the flag was never written and reads null.
        assertFalse("true".equals(new MainPrefs(Application.getApp(), MainPrefs.MAIN_PREFS).getData(MainPrefs.IS_LOGGED_IN)));
    }
}
