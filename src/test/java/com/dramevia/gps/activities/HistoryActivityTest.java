package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Expected values come from the daily tracks in stubs/standin-data.json, cut by the stand-in's rules
 * (stops: runs of speed 0 lasting at least the chosen minutes; drives between them).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private static final String VAN = "359632104418276", BUS = "359632104418284";
    private static final int FIVE_MIN = 3, ONE_HOUR = 4;   // items of the stop spinner

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        TestSupport.server().setClock(at(12, 12, 0).getTimeInMillis());
    }

    private static Calendar at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.FEBRUARY, day, hour, minute);
    }

    /** The intent of the action sheet's history item and of a card's playback button alike. */
    private static Intent historyIntent(String name, String imei, String lat, String lng) {
        return new Intent(Application.getApp(), HistoryActivity.class)
                .putExtra("name", name).putExtra("imei", imei).putExtra("lat", lat).putExtra("lng", lng);
    }

    private static void show(HistoryActivity activity, Calendar from, Calendar to, int stopItem) {
        TestSupport.pickRange(activity.findViewById(R.id.date_histoybutton), activity.findViewById(R.id.time_historybutton), from, to);
        ((Spinner) activity.findViewById(R.id.stop_spinner)).setSelection(stopItem, false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.submit_history_button).performClick();
        TestSupport.waitUntil("the history", () -> activity.findViewById(R.id.history_progress_bar).getVisibility() == View.GONE);
    }

    /** The Time tab's rows as FetchHistory's entries: the icon's code, a space, the text. */
    private static List<String> timeTab(HistoryActivity activity) {
        List<Integer> icons = Arrays.asList(R.drawable.route_stop, R.drawable.ic_routedrive, R.drawable.ic_routestart, R.drawable.ic_routeend);
        List<String> rows = new ArrayList<>();
        for (View row : TestSupport.rows(activity.findViewById(R.id.history_time_recycler_view))) {
            rows.add((icons.indexOf(icon(row, R.id.history_img)) + 2) + " " + ((TextView) row.findViewById(R.id.history_date)).getText());
        }
        return rows;
    }

    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String infoTab(HistoryActivity activity) {
        return ((TextView) activity.findViewById(R.id.history_info_length)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.history_info_duration)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.history_info_top_speed)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.history_info_avg_speed)).getText();
    }

    private static GoogleMap map(HistoryActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map3)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static List<Marker> markers(HistoryActivity activity) {
        ViewGroup mapView = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.map3).getView();
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) {
                markers.add((Marker) mapView.getChildAt(i).getTag());
            }
        }
        return markers;
    }

    /** The playback marker: its snippet is "<speed>kph <time>" of the route point it left last. */
    private static Marker playback(HistoryActivity activity) {
        return markers(activity).stream().filter(m -> m.getSnippet() != null && m.getSnippet().contains("kph ")).findFirst().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void vanRouteTabsStopMarkersAndPlayback() {
        HistoryActivity activity = TestSupport.start(HistoryActivity.class, historyIntent("DELIVERY VAN", VAN, "13.0285", "77.5197"));
        show(activity, at(10, 7, 0), at(10, 9, 0), FIVE_MIN);

        // The van's points from 07:00 to 09:00: 83, from its depot to where it stands at 08:56:32.
        List<Polyline> lines = ReflectionHelpers.getField(map(activity), "polylines");
        List<LatLng> route = lines.get(0).getPoints(), ends = Arrays.asList(new LatLng(13.0285, 77.5197), new LatLng(12.9352, 77.6245));
        assertEquals("1 83", lines.size() + " " + route.size());
        assertEquals(ends, Arrays.asList(route.get(0), route.get(82)));
        assertEquals("start and end markers", ends, Arrays.asList(markers(activity).get(0).getPosition(), markers(activity).get(1).getPosition()));
        assertEquals(2, markers(activity).size());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Time Info", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        // Stops of 5 min or more: 07:00:00-07:33:00, 07:43:37-08:00:37, 08:12:24-08:34:34, 08:46:02-08:56:32.
        assertEquals(Arrays.asList("2 2026-02-10 07:00:00 33 min 0 s", "4 2026-02-10 07:33:00", "3 2026-02-10 07:33:00 10 min 37 s",
                "2 2026-02-10 07:43:37 17 min 0 s", "3 2026-02-10 08:00:37 11 min 47 s", "2 2026-02-10 08:12:24 22 min 10 s",
                "3 2026-02-10 08:34:34 11 min 28 s", "2 2026-02-10 08:46:02 10 min 30 s", "5 2026-02-10 08:46:02"), timeTab(activity));
        // 20.34 km in 33 min 52 s of driving, top 44 km/h, 20.34 km / 0.564 h = 36 km/h.
        assertEquals("20.34 | 33 min 52 s | 44 | 36", infoTab(activity));

        activity.findViewById(R.id.stops_fab).performClick();
        List<String> stops = new ArrayList<>();
        for (Marker marker : markers(activity).subList(2, markers(activity).size())) {
            stops.add(marker.getPosition().latitude + "," + marker.getPosition().longitude + " " + marker.getSnippet().split("\n")[4]);
        }
        assertEquals(Arrays.asList("13.0285,77.5197 33 min 0 s", "13.0035,77.571 17 min 0 s", "12.9756,77.605 22 min 10 s",
                "12.9352,77.6245 10 min 30 s"), stops);
        activity.findViewById(R.id.stops_fab).performClick();
        assertEquals(2, markers(activity).size());

        // Playback steps through the points where the van has moved (07:00:00, then from 07:33:30 every 30 s);
        // each press of the start button first steps one point on. 1x: 5 s a point, after a 5 s camera flight.
        View screen = activity.getWindow().getDecorView();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(R.drawable.icon_1x_text, icon(screen, R.id.fab));
        idle(5000);
        assertEquals("20kph 2026-02-10 07:33:30", playback(activity).getSnippet());
        LatLng before = playback(activity).getPosition();
        idle(2500);
        assertEquals("20kph 2026-02-10 07:33:30", playback(activity).getSnippet());
        assertNotEquals(before, playback(activity).getPosition());
        // 2x: 1 s a point, 1 s flight.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(R.drawable.icon_2x_text, icon(screen, R.id.fab));
        assertEquals("40kph 2026-02-10 07:34:00", playback(activity).getSnippet());
        idle(1000 + 2500);
        assertEquals("42kph 2026-02-10 07:35:00", playback(activity).getSnippet());
        // 3x: 0.1 s a point (a few ms more a frame here), 0.1 s flight: more than ten points in 2.5 s.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(R.drawable.icon_3x_text, icon(screen, R.id.fab));
        idle(100 + 2500);
        String passed = playback(activity).getSnippet();
        assertTrue(passed, passed.substring(passed.indexOf(' ') + 1).compareTo("2026-02-10 07:40:37") > 0);

        activity.findViewById(R.id.pause_fab).performClick();
        assertEquals(R.drawable.ic_routestart, icon(screen, R.id.pause_fab));
        LatLng paused = playback(activity).getPosition();
        idle(10000);
        assertEquals(paused, playback(activity).getPosition());
        assertEquals(passed, playback(activity).getSnippet());
    }

    @Test
    public void playbackStartsAgainAfterItsEndAndKeepsToPauseAndToPans() {
        HistoryActivity activity = TestSupport.start(HistoryActivity.class, historyIntent("DELIVERY VAN", VAN, "13.0285", "77.5197"));
        show(activity, at(10, 7, 33), at(10, 7, 36), FIVE_MIN);
        GoogleMap map = map(activity);
        List<LatLng> route = ((List<Polyline>) ReflectionHelpers.getField(map, "polylines")).get(0).getPoints();

        activity.findViewById(R.id.fab).performClick();
        idle(5000 + 6000 * route.size());
        // Once ended, the start button (2x) flies back to the first point; a pause during the flight holds it there.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(route.get(0), playback(activity).getPosition());
        idle(500);
        activity.findViewById(R.id.pause_fab).performClick();
        idle(5000);
        assertEquals(route.get(0), playback(activity).getPosition());
        // Resumed (3x) from the next point, the marker moves on though the user moves the map during the flight.
        activity.findViewById(R.id.pause_fab).performClick();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(route.get(0), 12));
        idle(50);
        assertNotEquals(route.get(1), playback(activity).getPosition());
    }

    @Test
    public void busFromItsCardNoDataThenNewRangeAfterRotation() {
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class,
                historyIntent("BUS LINE 7", BUS, "12.9767", "77.5713")).setup();
        HistoryActivity activity = controller.get();
        // After the stand-in's clock (Feb 12, 12:00) nothing has been recorded yet.
        show(activity, at(13, 7, 0), at(13, 9, 0), ONE_HOUR);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.data_not_found), snackbar.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_form_linear_layout).getVisibility());

        // The bus's stops (11:14:32-12:07:00 the longest) are all under an hour: one drive.
        show(activity, at(10, 11, 0), at(10, 13, 0), ONE_HOUR);
        assertEquals(Arrays.asList("4 2026-02-10 11:00:09", "3 2026-02-10 11:00:09 1 h 59 min 30 s", "5 2026-02-10 12:59:39"),
                timeTab(activity));
        assertEquals("35.11 | 1 h 59 min 30 s | 57 | 18", infoTab(activity));

        // Turned, the screen comes back with its form; a new fetch shows its own tabs, not the restored ones
        // (and a drive after 12:00 sorts after the morning's entries).
        controller.recreate();
        HistoryActivity turned = controller.get();
        show(turned, at(10, 11, 0), at(10, 13, 0), FIVE_MIN);
        assertEquals(Arrays.asList("4 2026-02-10 11:00:09", "3 2026-02-10 11:00:09 14 min 23 s", "2 2026-02-10 11:14:32 52 min 28 s",
                "3 2026-02-10 12:07:00 52 min 39 s", "5 2026-02-10 12:59:39"), timeTab(turned));
        assertEquals("35.11 | 1 h 7 min 2 s | 57 | 31", infoTab(turned));
    }
}
