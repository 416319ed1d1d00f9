package com.dramevia.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.activities.LoginActivity;
import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.fragments.VehicleBottomSheetFragment;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting for AsyncTasks, logging in as a user. */
public final class TestSupport {
    public static final String USER = "demo@example.com";
    public static final String PASSWORD = "demo123";

    private TestSupport() {
    }

    /** Starts the stand-in server (once per JVM) on real time, and gives Helper this test's app. */
    public static StandInServer server() {
        StandInServer server = StandInServer.start();
        server.resetClock();
        renewHelperStatics();
        return server;
    }

    /**
     * Robolectric makes a new Application for every test but keeps static fields, so Helper's
     * (made once, from the first test's Application) would read and write that first test's
     * preferences. They are made again from this test's Application, as a new process makes
     * them. Under Robolectric MediaPlayer.create gives null unless the sound's media info is
     * known, so it is registered first.
     */
    private static void renewHelperStatics() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dramevia.gps/" + R.raw.caralarm),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ReflectionHelpers.setStaticField(Helper.class, "mediaPlayer", MediaPlayer.create(Application.getApp(), R.raw.caralarm));
        ReflectionHelpers.setStaticField(Helper.class, "parkingEnablePref", new ParkingEnablePref());
        ReflectionHelpers.setStaticField(Helper.class, "loginSettings", new LoginSettings(Application.getApp()));
    }

    /** Today's local time hour:minute in epoch millis, for StandInServer.setClock. */
    public static long today(int hour, int minute) {
        return LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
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

    /**
     * A main-looper handler for a map's marker animation, whose frames repost themselves with no
     * delay while Robolectric's clock stands still in idle(): it puts them 16 ms apart on the test
     * clock, as on a device, so that a frame of a poll that ends after its test hangs no later one.
     */
    public static Handler framesApart() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return super.sendMessageAtTime(msg, Math.max(uptimeMillis, SystemClock.uptimeMillis() + 16));
            }
        };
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

    /**
     * With the stand-in's clock held at this time: logs in as the demo user, opens the main screen
     * and waits until its list shows the four vehicles.
     */
    public static ActivityController<MainActivity> openMainAsDemoAt(long clock) {
        server().setClock(clock);
        Intent main = logIn(USER, PASSWORD, R.id.server1_radio_button);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        RecyclerView list = controller.get().findViewById(R.id.devices_recycler_view);
        waitUntil("the vehicle list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return controller;
    }

    /** The text of the TextView with this id under parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity's fragment of this class, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> fragmentClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    /** The main screen's card of this vehicle (by its shown name), bound by the list's adapter. */
    public static View card(MainActivity main, String name) {
        for (View row : rows(main.findViewById(R.id.devices_recycler_view))) {
            if (text(row, R.id.deviceName_text).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no card of " + name);
    }

    /** Taps the vehicle's card and returns the action sheet it shows. */
    public static Dialog actionSheet(MainActivity main, String name) {
        card(main, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, VehicleBottomSheetFragment.class).getDialog();
    }

    /** The first marker on the map of this map fragment (the map stand-in shows markers as views), or null. */
    public static Marker marker(Fragment mapFragment) {
        ViewGroup mapView = (ViewGroup) mapFragment.getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) {
                return (Marker) mapView.getChildAt(i).getTag();
            }
        }
        return null;
    }

    /** Starts an activity of the app with the given intent and runs it to the front. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Every row of a list, bound by the list's own adapter (a screen shows only the first few). */
    @SuppressWarnings("unchecked")
    public static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Picks a range as a user would: the date button opens the date-range picker, both dates are set
     * and OK pressed; then the same with the time button and the time-range picker.
     */
    public static void pickRange(View dateButton, View timeButton, Calendar from, Calendar to) {
        dateButton.performClick();
        List<DatePicker> dates = viewsInLatestDialog(DatePicker.class);
        dates.get(0).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        dates.get(1).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        pressOk();
        timeButton.performClick();
        List<TimePicker> times = viewsInLatestDialog(TimePicker.class);
        times.get(0).setHour(from.get(Calendar.HOUR_OF_DAY));
        times.get(0).setMinute(from.get(Calendar.MINUTE));
        times.get(1).setHour(to.get(Calendar.HOUR_OF_DAY));
        times.get(1).setMinute(to.get(Calendar.MINUTE));
        pressOk();
    }

    private static <T extends View> List<T> viewsInLatestDialog(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        List<T> found = new ArrayList<>();
        List<View> queue = new ArrayList<>();
        queue.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
