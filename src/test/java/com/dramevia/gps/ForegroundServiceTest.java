package com.dramevia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreference;
import androidx.viewpager.widget.ViewPager;

import com.dramevia.gps.activities.LockActivity;
import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.activities.NotificationMapActivity;
import com.dramevia.gps.fragments.SettingsFragment;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private static final String VAN = "359632104418276";
    private static final String BUS = "359632104418284";
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @Test
    public void ignitionOfAParkedVehicleSoundsTheAlarmUntilTheDialogStopsIt() {
        // The van stands at Peenya with the ignition off until 07:30; the bus at Majestic until 08:05.
        ActivityController<MainActivity> main = TestSupport.openMainAsDemoAt(TestSupport.today(7, 25));
        MediaPlayer alarm = ReflectionHelpers.getStaticField(Helper.class, "mediaPlayer");
        ParkingEnablePref parking = new ParkingEnablePref();
        parking.enableParking(VAN);
        parking.enableParking(BUS);
        startFromSettings(main.get());
        main.pause();
        soundsAt(alarm, 7, 31);
        assertEquals("Parking Violation Delivery van", alarmNotificationText());

        // Back in front: the dialog's engine access lists the van alone (the parked bus sounds
        // nothing) and opens the van's lock screen.
        main.resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.engine_access_button).performClick();
        assertFalse(alarm.isPlaying());
        ListView vehicles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, vehicles.getCount());
        assertEquals("Delivery van", vehicles.getItemAtPosition(0));
        vehicles.performItemClick(null, 0, 0);
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(VAN, lock.getStringExtra("imei"));
        assertEquals("setdigout 1", lock.getStringExtra("lock_cmd"));

        // Stopping turned the van's parking off; the bus's ignition at 08:05 sounds it again.
        assertFalse(parking.getParkingEnable(VAN));
        main.pause();
        soundsAt(alarm, 8, 6);
        assertEquals("Parking Violation Bus line 7", alarmNotificationText());
        main.resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.parkingImageView).performClick();
        assertFalse(alarm.isPlaying());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewEventRaisesOneNotificationThatOpensIt() {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        // Newest events: at 07:25 the bus's ignition off at 07:15:32, at 07:31 the van's ignition on at 07:30.
        server.setClock(TestSupport.today(7, 25));
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        TestSupport.waitUntil("the first event", () -> events().size() == 1);
        assertEvent("Bus line 7", "Ignition off", "07:15:32");

        // The session has expired meanwhile: the poll logs in again, then shows the new event.
        server.forgetSessions();
        server.setClock(TestSupport.today(7, 31));
        idle(10000);
        TestSupport.waitUntil("the second event", () -> events().size() == 2);
        Notification van = assertEvent("Delivery van", "Ignition on", "07:30:00");
        // Two more polls (the second one's fetch runs after the first one's event check) post it
        // no second time.
        pollAt(TestSupport.today(7, 31) + 30000, " 07:31:30");
        pollAt(TestSupport.today(7, 32), " 07:32:00");
        assertEquals(2, events().size());
        assertSame(van, assertEvent("Delivery van", "Ignition on", "07:30:00"));

        Intent open = shadowOf(van.contentIntent).getSavedIntent();
        assertEquals(NotificationMapActivity.class.getName(), open.getComponent().getClassName());
        Fragment map = TestSupport.fragment(TestSupport.start(NotificationMapActivity.class, open), SupportMapFragment.class);
        TestSupport.waitUntil("the event's marker", () -> TestSupport.marker(map) != null);
        assertEquals("Delivery van", TestSupport.marker(map).getTitle());
        assertTrue(TestSupport.marker(map).getSnippet().contains("Ignition on"));
        assertEquals(new LatLng(13.0285, 77.5197), TestSupport.marker(map).getPosition());
    }

    /** Turns parking notifications on in the Settings tab and runs the service that starts. */
    private static void startFromSettings(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle(0);
        SettingsFragment settings = TestSupport.fragment(main, SettingsFragment.class);
        ((SwitchPreference) settings.findPreference("parking_notification_switch_preference_1")).performClick();
        Intent started = shadowOf(Application.getApp()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // The setting is kept: the app's next start starts the service too.
        Application.getApp().onCreate();
        assertEquals(started.getComponent(), shadowOf(Application.getApp()).getNextStartedService().getComponent());
        Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
    }

    /**
     * Sets the stand-in's clock to today at that time and runs the service's 10 s polls until one
     * has stored what the stand-in answers then; the polls' tasks run one after another.
     */
    private void pollAt(long clock, String time) {
        server.setClock(clock);
        TestSupport.waitUntil("a poll at" + time, () -> {
            idle(1000);
            return new MainPrefs(Application.getApp(), MainPrefs.FN_OBJECTS).getData(VAN).contains(time);
        });
        idle(0);
    }

    /** Sets the stand-in's clock to today at that time and runs the service's polls until the alarm sounds. */
    private void soundsAt(MediaPlayer alarm, int hour, int minute) {
        server.setClock(TestSupport.today(hour, minute));
        TestSupport.waitUntil("the alarm", () -> {
            idle(1000);
            return alarm.isPlaying();
        });
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String alarmNotificationText() {
        Notification alarm = shadowOf(notificationManager()).getNotification(1338);
        assertEquals("Parking Alarm", alarm.getChannelId());
        return alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static List<Notification> events() {
        List<Notification> events = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (Helper.EVENT_NOTIFICATION_CHANNEL_ID.equals(n.getChannelId())) {
                events.add(n);
            }
        }
        return events;
    }

    /** The event notification of that vehicle; its text is the event and its time. */
    private static Notification assertEvent(String name, String text, String time) {
        for (Notification event : events()) {
            if (name.equals(event.extras.getString(Notification.EXTRA_TITLE))) {
                String shown = event.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                assertTrue(shown, shown.startsWith(text + " ") && shown.endsWith(" " + time));
                return event;
            }
        }
        throw new AssertionError("no event of " + name);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) Application.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
