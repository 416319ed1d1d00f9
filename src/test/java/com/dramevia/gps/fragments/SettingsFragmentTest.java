/*
 * Drives the settings tab of the main screen the way a user would, through rows of the preference
 * list and the dialogs they open. Effects are checked in three places: the local shared
 * preferences, the server's per-user settings and token registry, and the activities or services
 * that get started. setUp records the user's timezone, opens the main screen as the demo user at a
 * fixed time and selects the settings tab before it fetches the fragment. After each test,
 * restoreDemoUser writes the timezone, language and password back over HTTP, because server state
 * outlives a single test.
 */
package com.dramevia.gps.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.ForegroundService;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.activities.LoginActivity;
import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Also read in restoreDemoUser, which asks it for the password as the test left it.
     */
    private StandInServer server;
    /**
     * Captured before any test changes it, so restoreDemoUser can send back the original.
     */
    private String timezone;
    private MainActivity main;
    private SettingsFragment settings;

    @Before
    public void setUp() {
        server = TestSupport.server();
        timezone = server.userSetting(TestSupport.USER, "timezone");
        // 08:01: the van and the truck idle, the bus stopped.
        main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 1)).get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Lets the tab selection's fragment transaction run; before that, the fragment lookup
        // below would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        settings = TestSupport.fragment(main, SettingsFragment.class);
    }

    /** The stand-in keeps what the tests change while the JVM runs: the demo user gets his own back. */
    @After
    public void restoreDemoUser() throws IOException {
        // The password on the server may be secret77 if a test changed it; that current value is
        // needed to log in again.
        String password = server.userSetting(TestSupport.USER, "password");
        // A new login supplies the session cookies that the settings call needs.
        Map<String, String> session = Jsoup.connect("http://server-one.example/func/fn_connect.php")
                .data("cmd", "login", "username", TestSupport.USER, "password", password)
                .method(Connection.Method.POST).execute().cookies();
        // A password change is requested only when the password differs; otherwise both password
        // fields are sent empty.
        boolean changed = !password.equals(TestSupport.PASSWORD);
        Jsoup.connect("http://server-one.example/func/fn_settings.php").cookies(session)
                .data("cmd", "save_user_settings", "timezone", timezone, "language", "english")
                .data("old_password", changed ? password : "", "new_password", changed ? TestSupport.PASSWORD : "").post();
    }

    @Test
    public void coloursAndVehicleIconsAreKept() {
        // The moving-vehicle colour is read first so the test can show that the refused pick
        // leaves it alone.
        SettingsPrefs prefs = new SettingsPrefs(Application.getApp());
        String moving = prefs.getMOVING_VEHICLE();
        pickColour("online_color", "#FFFFFF");
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Picking pure white brings up a warning instead of storing the colour.
        assertEquals("Light color cannot be used as theme color. Please choose another color.", warning.getText().toString());
        assertEquals(moving, prefs.getMOVING_VEHICLE());
        // OK on the warning offers the picker again for the same colour.
        String theme = prefs.getTHEME_COLOR();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click, so the picker is on screen again before a swatch
        // is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        pickSwatch("#000000");
        // The stored colour is "#" plus Integer.toHexString of the ARGB int, so black is stored as
        // "#ff000000", not the "#000000" shown on the swatch.
        assertEquals("#" + Integer.toHexString(Color.BLACK), prefs.getMOVING_VEHICLE());
        // Choosing a vehicle colour leaves the theme colour unchanged.
        assertEquals(theme, prefs.getTHEME_COLOR());
        pickColour("stopped_color", "#000000");
        assertEquals("#" + Integer.toHexString(Color.BLACK), prefs.getSTOPPED_VEHICLE());

        // Mixed-case names: what is chosen is what the dialog, the cards and the maps read back.
        chooseIcon("Delivery van").findViewById(R.id.icon_bike_imageButton).performClick();
        chooseIcon("Bus line 7").findViewById(R.id.icon_busImageButton).performClick();
        // Icon choices are stored under the vehicle name exactly as shown, mixed case included.
        assertEquals("bike", prefs.getCHOOSE_ICON("Delivery van"));
        assertEquals("bus", prefs.getCHOOSE_ICON("Bus line 7"));
        Dialog again = chooseIcon("Delivery van");
        // Reopening the dialog marks the saved choice as selected and clears the default.
        assertTrue(again.findViewById(R.id.icon_bike_imageButton).isSelected());
        assertFalse(again.findViewById(R.id.icon_defaultImageButton).isSelected());
        again.dismiss();

        // Back on the list, the next poll draws the cards with the chosen icons.
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);
        RecyclerView.Adapter<?> before = list.getAdapter();
        // Ten seconds of looper time let the list's periodic poll run; a new adapter object marks
        // the redrawn cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitUntil("the next poll", () -> list.getAdapter() != before);
        // The van and bus cards use the drawables of their chosen icons, while card 1, which has
        // no choice, keeps the default marker.
        assertEquals(R.drawable.bike_red, icon(list, 0));
        assertEquals(R.drawable.orange_default_marker, icon(list, 1));
        assertEquals(R.drawable.bus_red, icon(list, 2));
    }

    @Test
    public void logoutRemovesTheTokenClearsThePrefsAndOpensLogin() {
        // The token must already be registered on the server for its removal at logout to show.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        TestSupport.waitUntil("the token registered at login", () -> server.tokens(TestSupport.USER).contains(token));
        // The logout title is the user name followed by " - Logout".
        assertEquals(TestSupport.USER + " - Logout", settings.findPreference("log_out").getTitle());
        settings.findPreference("log_out").performClick();

        TestSupport.waitUntil("the token removed", () -> !server.tokens(TestSupport.USER).contains(token));
        // Logout resets the login flag to "false", the stored imei to empty and the email to
        // "not_set".
        assertEquals("false", new MainPrefs(Application.getApp(), MainPrefs.MAIN_PREFS).getData(MainPrefs.IS_LOGGED_IN));
        assertEquals("", new MainPrefs(Application.getApp(), MainPrefs.FN_SETTINGS).getData("imei"));
        assertEquals("not_set", new LoginSettings(Application.getApp()).getEMAIL());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordChangeChecksItsFieldsAndTheOldPassword() {
        Dialog dialog = openPasswordDialog();
        EditText oldPassword = dialog.findViewById(R.id.old_pswd_edit_text);
        EditText newPassword = dialog.findViewById(R.id.new_pswd_edit_text);
        EditText repeated = dialog.findViewById(R.id.new_pswd_edit_text2);
        // An empty submit marks all three fields at once.
        dialog.findViewById(R.id.submit_button).performClick();
        assertEquals(main.getString(R.string.enter_old_pswd), oldPassword.getError().toString());
        assertEquals(main.getString(R.string.enter_new_pswd), newPassword.getError().toString());
        assertEquals(main.getString(R.string.enter_new_pswd), repeated.getError().toString());

        oldPassword.setText(TestSupport.PASSWORD);
        newPassword.setText("abc");
        repeated.setText("abc");
        dialog.findViewById(R.id.submit_button).performClick();
        // "abc" fails the length check before the two new passwords are compared.
        assertEquals(main.getString(R.string.pswd_length_constraint), newPassword.getError().toString());
        newPassword.setText("secret77");
        repeated.setText("secret78");
        dialog.findViewById(R.id.submit_button).performClick();
        // Texts of the same length that differ, secret77 against secret78, produce a toast rather
        // than a field error.
        assertEquals(main.getString(R.string.pswd_not_matched), ShadowToast.getTextOfLatestToast());

        // Each attempt uses a freshly opened dialog. A wrong old password leaves the server's
        // password as it was and starts no screen.
        submitPassword(openPasswordDialog(), "wrong1", "secret77");
        TestSupport.waitUntil("the refusal", () -> main.getString(R.string.incorrect_pswd).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TestSupport.PASSWORD, server.userSetting(TestSupport.USER, "password"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        submitPassword(openPasswordDialog(), TestSupport.PASSWORD, "secret77");
        // peek leaves the intent in the queue so the assertion below can still take it.
        TestSupport.waitUntil("the sign-out", () -> shadowOf(main).peekNextStartedActivity() != null);
        // After a successful change the user is signed out, and restoreDemoUser later sets the
        // password back.
        assertEquals("secret77", server.userSetting(TestSupport.USER, "password"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("false", new MainPrefs(Application.getApp(), MainPrefs.MAIN_PREFS).getData(MainPrefs.IS_LOGGED_IN));
    }

    @Test
    public void timeZoneAndLanguageAreKeptByTheServer() {
        // Each pair maps the list label to the form the server stores, e.g. "(UTC -3:30)" becomes
        // "- 3 hours - 30 minutes".
        for (String[] zone : new String[][]{{"(UTC +5:00)", "+ 5 hours"}, {"(UTC -3:30)", "- 3 hours - 30 minutes"}}) {
            // Clearing toasts means the wait below only sees the toast from this change.
            ShadowToast.reset();
            pickFromList("time_zone", zone[0]);
            TestSupport.waitUntil("the time zone", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(main.getString(R.string.relogin_toast), ShadowToast.getTextOfLatestToast());
            assertEquals(zone[1], server.userSetting(TestSupport.USER, "timezone"));
        }
        // Each triple holds the list label, the value the server stores and the locale code.
        // Arabic switches the configuration to "ar", and English afterwards switches it back to
        // "en".
        for (String[] language : new String[][]{{"Arabic", "arabic", "ar"}, {"English", "english", "en"}}) {
            ShadowToast.reset();
            pickFromList("lang", language[0]);
            TestSupport.waitUntil("the language", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(language[1], server.userSetting(TestSupport.USER, "language"));
            assertEquals(language[2], main.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(language[2], new SettingsPrefs(Application.getApp()).getLOCALE());
        }
    }

    @Test
    public void notificationsAndParkingSwitchesReachTheRegistryAndTheService() {
        String token = new LoginSettings(Application.getApp()).getFCMToken();
        TestSupport.waitUntil("the token from the login", () -> server.tokens(TestSupport.USER).contains(token));
        // Switching notifications off takes the token out of the server's registry, and switching
        // them on again puts it back.
        clickPreference("notification_switch_preference_1");
        TestSupport.waitUntil("the token to go", () -> !server.tokens(TestSupport.USER).contains(token));
        clickPreference("notification_switch_preference_1");
        TestSupport.waitUntil("the token to come back", () -> server.tokens(TestSupport.USER).contains(token));

        // Drains the services started so far, so the next read sees only the one that the parking
        // switch starts.
        while (shadowOf(Application.getApp()).getNextStartedService() != null) {
            // drop what started before
        }
        // Turning parking notifications on starts ForegroundService and sets the flag; turning
        // them off stops that same service.
        clickPreference("parking_notification_switch_preference_1");
        Intent started = shadowOf(Application.getApp()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        assertTrue(new SettingsPrefs(Application.getApp()).getIsParkingNotification());
        clickPreference("parking_notification_switch_preference_1");
        Intent stopped = shadowOf(Application.getApp()).getNextStoppedService();
        assertEquals(ForegroundService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(new SettingsPrefs(Application.getApp()).getIsParkingNotification());
    }

    private static int icon(RecyclerView list, int position) {
        ImageView icon = TestSupport.rows(list).get(position).findViewById(R.id.vehicle_icon_imageView);
        // The icon is identified by the resource id Robolectric records for the drawable.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    // Clicks a preference's row in the settings list, as a finger would.
    private void clickPreference(String key) {
        RecyclerView list = settings.getListView();
        // The preference adapter maps the key to a row position. Scrolling to it and then
        // measuring and laying out at a fixed 480x800 makes the recycler bind a view holder for
        // that row, so it can be found and clicked.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs whatever the click posted, such as opening a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickColour(String key, String swatch) {
        clickPreference(key);
        pickSwatch(swatch);
    }

    private static void pickSwatch(String swatch) {
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> found = new ArrayList<>();
        // Swatches are matched by content description holding the colour text, e.g. "#000000"; the
        // first match is tapped and the picker is confirmed.
        picker.getWindow().getDecorView().findViewsWithText(found, swatch, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens a list preference's dialog and taps the row that reads `item`.
    private void pickFromList(String key, String item) {
        clickPreference(key);
        // Labels in the list dialog's adapter are compared with equals. performItemClick needs the
        // row view, its position and its id, here both i.
        ListView rows = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (item.equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A label that is not offered fails the test.
        throw new AssertionError(item + " is not offered");
    }

    private Dialog chooseIcon(String vehicle) {
        pickFromList("choose_icon", vehicle);
        Dialog icons = ShadowDialog.getLatestDialog();
        // The icon dialog's header must repeat the chosen vehicle name.
        assertEquals(vehicle, ((TextView) icons.findViewById(R.id.choose_icon_header_TextView)).getText().toString());
        return icons;
    }

    private Dialog openPasswordDialog() {
        clickPreference("change_password");
        return ShadowDialog.getLatestDialog();
    }

    private void submitPassword(Dialog dialog, String oldPassword, String newPassword) {
        ((EditText) dialog.findViewById(R.id.old_pswd_edit_text)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.new_pswd_edit_text)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.new_pswd_edit_text2)).setText(newPassword);
        dialog.findViewById(R.id.submit_button).performClick();
    }
}
