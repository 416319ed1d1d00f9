/*
 * Tests the event list on the main screen's second tab, the map that an event opens, and the event
 * fetch's offline path. checkEvent reads a row's texts and taps the row, then starts the
 * NotificationMapActivity it launched. It finds the marker view among the map fragment's children
 * by its Marker tag and taps it until the info window holds an address. The offline test runs
 * FetchNotification with no active network and collects what its listener hears.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.asyncktask.FetchNotification;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationMapActivityTest {

    @Test
    public void eventListShowsTheEventsAndATapOpensTheEventOnItsMapWithItsAddress() {
        // At 08:08 the newest events of the stand-in's tracks: the tipper truck's overspeed at
        // 08:06:36 near the Bannerghatta Road yard, then the bus's ignition on at 08:05 at Majestic.
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 8)).get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView events = main.findViewById(R.id.notification_recycler_view);
        // Waits for more than one row, since the checks below read rows 0 and 1.
        TestSupport.waitUntil("the event list", () -> events.getAdapter().getItemCount() > 1);
        // Event times begin with today's date, the date the server's clock runs on.
        String today = LocalDate.now().toString();

        // Newest first: the truck's overspeed at 08:06:36 comes before the bus's 08:05 ignition
        // event.
        checkEvent(events, 0, "TIPPER TRUCK", today + " 08:06:36", "Overspeed (41 km/h)",
                12.896526, 77.5936, "Tipper truck", "41 kmph", "Bannerghatta Road Site Yard, Bengaluru 560076");
        checkEvent(events, 1, "BUS LINE 7", today + " 08:05:00", "Ignition on",
                12.9767, 77.5713, "Bus line 7", "0 kmph", "Kempegowda Bus Station, Majestic, Bengaluru 560009");
    }

    @Test
    public void offlineTheEventListHearsNotConnectedOnceOnTheMainThread() {
        ConnectivityManager connectivity = (ConnectivityManager) Application.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app finds no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<String> errors = new ArrayList<>();
        // Only onError(String) records anything; the other callbacks are left empty.
        FetchNotification fetch = new FetchNotification(new HashMap<>(), new OnAsyncTaskFinishedListener() {
            @Override
            public void onSuccess(Connection.Response res) {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(int id) {
            }

            @Override
            public void onError(String error) {
                // Appends a marker to any error heard off the main thread, so the single assertion
                // checks both the count and the thread.
                errors.add(Looper.myLooper() == Looper.getMainLooper() ? error : error + " off the main thread");
            }
        });
        // Run on the thread pool, so that a call made from the background thread can be told apart
        // from one made on the main thread.
        fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // AsyncTask reports FINISHED only after its result has been delivered on the main thread,
        // so the listener has run by then.
        TestSupport.waitUntil("the fetch", () -> fetch.getStatus() == AsyncTask.Status.FINISHED);
        // Exactly one error, "Not connected", heard on the main thread.
        assertEquals(Arrays.asList("Not connected"), errors);
    }

    private static void checkEvent(RecyclerView events, int position, String name, String time, String event,
                                   double lat, double lng, String object, String speed, String address) {
        View row = TestSupport.rows(events).get(position);
        assertEquals(name, TestSupport.text(row, R.id.noti_name_textView));
        assertEquals(time, TestSupport.text(row, R.id.noti_time_textView));
        assertEquals(event, TestSupport.text(row, R.id.noti_event_textView));

        row.performClick();
        Intent intent = shadowOf(Application.getApp()).getNextStartedActivity();
        assertEquals(NotificationMapActivity.class.getName(), intent.getComponent().getClassName());
        // Marks a launch from the event list.
        assertEquals("fragment", intent.getStringExtra("from"));
        NotificationMapActivity map = TestSupport.start(NotificationMapActivity.class, intent);
        ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.notification_map).getView();
        TestSupport.waitUntil("the event's marker", () -> marker(mapView) != null);
        // The marker view's tag is the Marker itself, which gives the event's position.
        Marker marker = (Marker) marker(mapView).getTag();
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);

        // A tap on the marker shows the event and, once it has come, its address.
        TestSupport.waitUntil("the address", () -> {
            marker(mapView).performClick();
            return mapView.findViewById(R.id.info_add) != null;
        });
        assertEquals(object, TestSupport.text(mapView, R.id.info_object));
        assertEquals(event, TestSupport.text(mapView, R.id.info_event));
        assertEquals(time, TestSupport.text(mapView, R.id.info_time));
        assertEquals(speed, TestSupport.text(mapView, R.id.info_speed));
        assertEquals(address, TestSupport.text(mapView, R.id.info_add));
    }

    /**
     * Returns the first child tagged with a Marker, or null while none is drawn.
     */
    private static View marker(ViewGroup mapView) {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) {
                return mapView.getChildAt(i);
            }
        }
        return null;
    }
}
