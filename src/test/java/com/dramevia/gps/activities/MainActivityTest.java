/*
 * Tests the main screen's vehicle list, search, menu, session renewal, expiry warning and parking
 * alarm under Robolectric, against the StandInServer whose clock each test sets through
 * TestSupport.openMainAsDemoAt or setClock. Polls fire every ten seconds of simulated time, so
 * tests advance the main looper with idleFor and then wait with TestSupport.waitUntil for the
 * asynchronous result to be applied. The column and sensors helpers read texts out of the laid-out
 * cards. pullToRefresh fakes a swipe, assertStatusReadable compares colours, and alarmDialog
 * searches the shown dialogs.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.adapters.DevicesAdapter;
import com.dramevia.gps.helpers.AppConfig;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;
import com.dramevia.gps.viewHolders.DevicesViewHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected card order once status no longer separates the vehicles, as at 08:08 below and
     * after a search is closed; tests compare whole columns against it.
     */
    private static final List<String> BY_IMEI = Arrays.asList("DELIVERY VAN", "BUS LINE 7", "TIPPER TRUCK", "SPARE CAR");

    @Test
    public void vehicleListShowsCardsInStatusOrderAndFollowsPolls() {
        // 08:01 on the stand-in's tracks: van and truck idle, bus stopped, spare car never reported.
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 1)).get();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);
        // At 08:01 the list is sorted by status: the two idle vehicles first, then the stopped
        // bus, then the vehicle that never connected, so the bus drops below the truck.
        assertEquals(Arrays.asList("DELIVERY VAN", "TIPPER TRUCK", "BUS LINE 7", "SPARE CAR"), column(list, R.id.deviceName_text));
        assertEquals(Arrays.asList("Idle since 1 min", "Idle since 1 min", "Stopped since 45 min", "Not Connected"), column(list, R.id.idle_text));
        // Every speed reads "0", including the vehicle that never reported.
        assertEquals(Arrays.asList("0", "0", "0", "0"), column(list, R.id.speed_textView));
        // Only the time is checked, because the date in front of it is the day the test runs.
        assertTrue(column(list, R.id.serverTimeTextview).get(0).endsWith(" 08:01:00"));
        assertEquals("IGNITION : ON", TestSupport.text(TestSupport.rows(list).get(0), R.id.ignition_textView));
        // Each sensor text ends with the space that sensors() appends; the van shows fuel and
        // temperature at 08:01.
        assertEquals("FUEL : 49.18 L TEMPERATURE : 18.8 \u00b0C ", sensors(TestSupport.rows(list).get(0)));
        assertEquals("IGNITION : OFF", TestSupport.text(TestSupport.rows(list).get(2), R.id.ignition_textView));
        assertEquals("BATT : 96 % ", sensors(TestSupport.rows(list).get(2)));

        // 08:08: all three move; the next poll (every 10 s) reorders the list.
        StandInServer.start().setClock(TestSupport.today(8, 8));
        // Ten simulated seconds reach the next poll timer; waitUntil then waits for its answer to
        // be applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With the three reporting vehicles all moving, status no longer splits them and the list
        // settles in BY_IMEI order.
        TestSupport.waitUntil("the next poll", () -> column(list, R.id.deviceName_text).equals(BY_IMEI));
        // Speeds in that order: van 37, bus 36, truck 43, and 0 for the car that never reported.
        assertEquals(Arrays.asList("37", "36", "43", "0"), column(list, R.id.speed_textView));
        assertTrue(column(list, R.id.idle_text).get(1).startsWith("Moving since"));
        // Checked on the bus's card, whose status has changed from stopped to moving.
        assertStatusReadable(TestSupport.rows(list).get(1));
        assertTrue(column(list, R.id.serverTimeTextview).get(1).endsWith(" 08:08:00"));

        // A manual refresh must keep the order the polls gave.
        pullToRefresh(main);
        assertEquals(BY_IMEI, column(list, R.id.deviceName_text));
    }

    /**
     * A pull down the list, let go. Robolectric draws nothing, so the spinner's animation never
     * tells its view that it ended: done here, it makes the layout call its listener.
     */
    private static void pullToRefresh(MainActivity main) {
        SwipeRefreshLayout refresh = main.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        // All four events share one timestamp; dragging from y 100 down to 900 passes the layout's
        // trigger distance, so the release starts a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 150, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 900, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        // Proves the drag was long enough to start a refresh before the animation is ended by
        // hand.
        assertTrue(refresh.isRefreshing());
        // Both the circle view field and its onAnimationEnd are reached by reflection.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(refresh, "mCircleView"), "onAnimationEnd");
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aRecycledCardKeepsNothingOfTheVehicleItShowedBefore() {
        // 08:08: the van moves, the spare car never reported, and the last IMEI has no live data.
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 8)).get();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);
        // Builds a second adapter over three IMEIs: one with live data, one that never reported
        // and one absent from the data. It reuses the live adapter's two private data objects by
        // reflection, so that one view holder can be rebound directly.
        DevicesAdapter adapter = new DevicesAdapter(main, new JSONArray(Arrays.asList("359632104418276", "359632104418300", "359632104418999")),
                ReflectionHelpers.getField(list.getAdapter(), "fnObjectsFullObject"), ReflectionHelpers.getField(list.getAdapter(), "fnSettingsFullObject"));
        // Created once and rebound below, as RecyclerView does when it recycles a card.
        DevicesViewHolder card = adapter.onCreateViewHolder(list, 0);
        for (int position = 1; position <= 2; position++) {
            // Position 0 is the moving van, whose bind starts an animation on the speed text; each
            // later bind must clear it.
            adapter.onBindViewHolder(card, 0);
            assertNotNull(card.getTextView_speed().getAnimation());
            adapter.onBindViewHolder(card, position);
            assertNull(card.getTextView_speed().getAnimation());
            // After binding positions 1 and 2, no trace of the van may remain. performClick
            // returns false when no click listener is set, so neither the live-tracking row nor
            // the card may keep one.
            assertEquals("", TestSupport.text(card.itemView, R.id.serverTimeTextview));
            assertEquals(0, card.getSensorsLinearLayout().getChildCount());
            assertEquals(View.GONE, card.getIgnitionLinearLayout().getVisibility());
            assertFalse(card.getLiveTrackingLinearLayout().performClick());
            assertFalse(card.itemView.performClick());
        }
        // Position 2's IMEI has no entry in the data, so even its name stays empty.
        assertEquals("", TestSupport.text(card.itemView, R.id.deviceName_text));
    }

    @Test
    public void aListRestoredOnAnotherTabTakesAFailedPollAndTheOldOneNoLongerFollowsPolls() {
        ActivityController<MainActivity> controller = TestSupport.openMainAsDemoAt(TestSupport.today(8, 1));
        RecyclerView oldList = controller.get().findViewById(R.id.devices_recycler_view);
        RecyclerView.Adapter<?> oldCards = oldList.getAdapter();
        // Made again (a rotation, say) on the settings tab: the list's page comes back without
        // its view until its tab is shown.
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // recreate destroys the activity and builds a new one, while oldList keeps a reference to
        // the first activity's list view.
        controller.recreate();
        // Sends a failed poll broadcast and then a successful one. The restored page must take the
        // failure while it has no view, and neither broadcast may reach the old list.
        for (boolean isSuccess : new boolean[]{false, true}) {
            LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent(AppConfig.FN_OBJECT_FETCHED).putExtra("isSuccess", isSuccess));
            // LocalBroadcastManager delivers through the main looper, so each broadcast is handled
            // here before the next is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // assertSame: the old list still holds the very adapter it had, so nothing set a new one
        // on it after the recreate.
        assertSame(oldCards, oldList.getAdapter());
    }

    /** The card shows the status colour, and the status text in that colour stands on another colour. */
    private static void assertStatusReadable(View card) {
        int status = ((TextView) card.findViewById(R.id.idle_text)).getCurrentTextColor();
        int cardColour = ((CardView) card.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor();
        // The card background takes the status colour, the same colour as the status text.
        assertEquals(status, cardColour);
        View behind = card.findViewById(R.id.idle_text);
        // Walks up from the status text, the text itself included, to the first view with a plain
        // colour background; stopping at the card means the card colour lies behind the text.
        while (behind != card && !(behind.getBackground() instanceof ColorDrawable)) {
            behind = (View) behind.getParent();
        }
        // Text on a background of its own colour would be unreadable, so the colour behind it must
        // differ.
        assertNotEquals(status, behind == card ? cardColour : ((ColorDrawable) behind.getBackground()).getColor());
    }

    @Test
    public void searchFiltersByNameAndImeiAndClosingRestoresTheList() {
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 1)).get();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The search item must be visible for its action view to be used below.
        assertTrue(menu.findItem(R.id.app_bar_search).isVisible());
        SearchView search = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        // After a pull to refresh, too, polls keep a search's result.
        pullToRefresh(main);
        // Opens the field; setQuery with submit false filters as the user types.
        search.setIconified(false);
        search.setQuery("VAN", false);
        TestSupport.waitUntil("the name search", () -> column(list, R.id.deviceName_text).equals(Arrays.asList("DELIVERY VAN")));
        // "8284" matches the end of the bus's IMEI, not any name, so only the bus stays.
        search.setQuery("8284", false);
        TestSupport.waitUntil("the IMEI search", () -> column(list, R.id.deviceName_text).equals(Arrays.asList("BUS LINE 7")));

        // A poll while searching keeps the search's result.
        StandInServer.start().setClock(TestSupport.today(8, 8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The only card left shows 36, the bus's speed at 08:08, so the poll's data reached the
        // filtered list.
        TestSupport.waitUntil("the next poll", () -> column(list, R.id.speed_textView).equals(Arrays.asList("36")));

        // The close button clears the query, then closes the search.
        search.findViewById(R.id.search_close_btn).performClick();
        search.findViewById(R.id.search_close_btn).performClick();
        // With the search closed, all four cards return in the 08:08 order.
        TestSupport.waitUntil("the whole list", () -> column(list, R.id.deviceName_text).equals(BY_IMEI));
    }

    @Test
    public void expiredSessionLogsInAgainAndLaterPollsUseTheNewCookie() {
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 1)).get();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);
        LoginSettings loginSettings = new LoginSettings(Application.getApp());
        // Kept so the test can tell when a new login has replaced the cookie.
        String oldCookie = loginSettings.getCookie_var().get("PHPSESSID");

        StandInServer server = StandInServer.start();
        server.setClock(TestSupport.today(8, 8));
        // The server drops its sessions, so the next poll arrives with an expired cookie.
        server.forgetSessions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The poll after ten seconds fails on the old session and leads to a fresh login that
        // stores a new PHPSESSID.
        TestSupport.waitUntil("a new login", () -> !oldCookie.equals(loginSettings.getCookie_var().get("PHPSESSID")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Only a poll sent with the new cookie can bring the 08:08 data.
        TestSupport.waitUntil("a poll with the new cookie", () -> column(list, R.id.serverTimeTextview).get(0).endsWith(" 08:08:00"));
        server.setClock(TestSupport.today(8, 9));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A poll at 08:09 shows that later polls keep working, not only the first one after the
        // login.
        TestSupport.waitUntil("the poll after it", () -> column(list, R.id.serverTimeTextview).get(0).endsWith(" 08:09:00"));
    }

    @Test
    public void vehicleExpiringWithin30DaysIsAnnouncedAndRenewOpensTheUrl() {
        // The tipper truck's prepaid period ends within 30 days; the others expire in years.
        MainActivity main = TestSupport.openMainAsDemo().get();
        // The warning opens by itself after the main screen starts, so the test waits for it.
        TestSupport.waitUntil("the expiry warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is the expiry text, a newline, then each expiring vehicle's name followed by
        // a space and a newline.
        assertTrue(message, message.startsWith(main.getString(R.string.expiry_msg) + "\nTipper truck \n"));
        assertFalse(message, message.contains("Delivery van") || message.contains("Bus line 7") || message.contains("Spare car"));

        // The positive button is the renewal action.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent renew = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, renew.getAction());
        assertEquals("http://hosting.example/billing/renew.php?user=demo", renew.getDataString());
    }

    @Test
    public void menuOpensItsScreensAndARunningAlarmShowsItsDialogWhenMainComesToTheFront() {
        ActivityController<MainActivity> controller = TestSupport.openMainAsDemoAt(TestSupport.today(8, 1));
        MainActivity main = controller.get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        int[] items = {R.id.action_all_vehicles_map, R.id.action_payment, R.id.action_contact_us};
        Class<?>[] screens = {GoogleMapViewActivity.class, PaymentActivity.class, ContactUsActivity.class};
        // Each item must be handled (true) and start the screen at the same index of screens.
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The parking alarm goes off for two vehicles (as ForegroundService starts it) while the
        // main screen is in the background.
        controller.pause();
        Helper.startAlarmSound("359632104418276", "Delivery van");
        Helper.startAlarmSound("359632104418284", "Bus line 7");
        controller.resume();
        // Resuming the main screen shows the alarm dialog, found by its engine-access button.
        Dialog alarm = alarmDialog();
        assertTrue(alarm.isShowing());

        // Engine access lists the vehicles; the one picked opens on the lock screen.
        alarm.findViewById(R.id.engine_access_button).performClick();
        // Engine access closes the alarm dialog and opens a list dialog with the two alarming
        // vehicles.
        assertFalse(alarm.isShowing());
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, names.getAdapter().getCount());
        // The list order is not fixed, so the bus's index is found first and the van must be at
        // the other one.
        int bus = names.getAdapter().getItem(0).equals("Bus line 7") ? 0 : 1;
        assertEquals("Delivery van", names.getAdapter().getItem(1 - bus));
        names.performItemClick(names.getAdapter().getView(bus, null, names), bus, bus);
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("359632104418284", lock.getStringExtra("imei"));
        // The IMEI and lock command reach LockActivity as extras.
        assertEquals("RELAY,1#", lock.getStringExtra("lock_cmd"));
        LockActivity lockScreen = TestSupport.start(LockActivity.class, lock);
        assertEquals("Bus line 7", TestSupport.text(lockScreen.getWindow().getDecorView(), R.id.device_name_text));

        // The alarm was stopped: coming to the front again shows no dialog.
        assertTrue(new ParkingEnablePref().getAlarmPlayingDevicesName().isEmpty());
        // Forgets the dialogs shown so far, so alarmDialog below sees only what the next resume
        // shows.
        ShadowDialog.reset();
        controller.pause().resume();
        assertNull(alarmDialog());
    }

    private static Dialog alarmDialog() {
        // Searches every shown dialog rather than the latest, since another dialog can be shown
        // after the alarm; returns null when none has the button.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.engine_access_button) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** A text of every card, in list order. */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Runs to the adapter's item count, so every card must be laid out as a row for the index
        // to exist.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(TestSupport.text(TestSupport.rows(list).get(i), id));
        }
        return texts;
    }

    /** The texts of a card's sensors, each followed by a space. */
    private static String sensors(View card) {
        ViewGroup layout = card.findViewById(R.id.sensors_linearLayout);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each sensor row is a ViewGroup whose second child holds the text; the first child is
            // skipped. Fuel and temperature give "FUEL : 49.18 L TEMPERATURE : 18.8 °C ".
            texts.append(((TextView) ((ViewGroup) layout.getChildAt(i)).getChildAt(1)).getText()).append(' ');
        }
        return texts.toString();
    }
}
