/*
 * Tests the trip-info screen end to end against the test server. setUp logs in and fixes the
 * server clock. Each test opens the screen with an intent carrying a vehicle's name and IMEI,
 * picks a time range and submits. The trips come back as list rows, which are joined into strings
 * and compared whole. One test follows a tapped trip into the history screen; the other checks the
 * path where no trips are found.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Expected trips come from the daily tracks in stubs/standin-data.json: drives between stops of at
 * least 30 minutes (the screen's preselected "> 30 min"), their lengths, and the places of
 * standin-data.json within 2 km of the stops around them.
 */
@RunWith(RobolectricTestRunner.class)
public class TripInfoActivityTest {
    /**
     * IMEIs passed as the imei extra when the screen is opened; each block of expected rows below
     * belongs to one of them.
     */
    private static final String VAN = "359632104418276", TRUCK = "359632104418292";

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        // Puts the server clock at noon on day 12, after every range the tests ask for, so each
        // queried day lies wholly in the past.
        TestSupport.server().setClock(at(12, 12).getTimeInMillis());
    }

    /**
     * Gives a calendar at the start of the hour, in the fixed month the data uses; at(10, 0) and
     * at(11, 0) are consecutive midnights, so that pair covers the whole of day 10.
     */
    private static Calendar at(int day, int hour) {
        return new GregorianCalendar(2026, Calendar.FEBRUARY, day, hour, 0);
    }

    /** Opens the screen as the action sheet's trip-info item does and asks for the range. */
    private static TripInfoActivity trips(String name, String imei, Calendar from, Calendar to) {
        TripInfoActivity activity = TestSupport.start(TripInfoActivity.class,
                new Intent(Application.getApp(), TripInfoActivity.class).putExtra("name", name).putExtra("imei", imei));
        // The range has to be filled in before the submit click, which starts the query.
        TestSupport.pickRange(activity.findViewById(R.id.date_histoybutton), activity.findViewById(R.id.time_historybutton), from, to);
        activity.findViewById(R.id.submit_trip_info_button).performClick();
        return activity;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (View row : TestSupport.rows(list)) {
            // Each row becomes "start - end, duration, distance, start address > end address", so
            // a mismatch in assertEquals shows the whole row.
            rows.add(text(row, R.id.trip_start_text_view) + " - " + text(row, R.id.trip_end_text_view) + ", "
                    + text(row, R.id.duration_textView) + ", " + text(row, R.id.trip_distance_text_view) + ", "
                    + text(row, R.id.start_addressTextView) + " > " + text(row, R.id.end_addressTextView));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tripsOfTwoVehiclesAndATripReplayedInHistory() {
        TripInfoActivity van = trips("DELIVERY VAN", VAN, at(10, 0), at(11, 0));
        RecyclerView list = van.findViewById(R.id.trip_info_recycler_view);
        // The adapter being set is taken as the sign that the result has been bound to the list.
        TestSupport.waitUntil("the van's trips", () -> list.getAdapter() != null);
        String depot = "Peenya Industrial Area, Bengaluru 560058", koramangala = "80 Feet Road, Koramangala, Bengaluru 560034",
                whitefield = "ITPL Main Road, Whitefield, Bengaluru 560066";
        // Each duration is end minus start: 07:33:00 to 08:46:02 gives 1 h 13 min 2 s, and trips
        // under an hour drop the hour part, as in 21 min 24 s.
        assertEquals(Arrays.asList(
                "2026-02-10 07:33:00 - 2026-02-10 08:46:02, 1 h 13 min 2 s, 20.34 km, " + depot + " > " + koramangala,
                "2026-02-10 09:33:32 - 2026-02-10 09:54:56, 21 min 24 s, 17.46 km, " + koramangala + " > " + whitefield,
                "2026-02-10 10:26:56 - 2026-02-10 10:58:29, 31 min 33 s, 27.49 km, " + whitefield + " > " + depot), rows(list));

        // Runs pending layout so the rows exist as children of the list before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the second trip, whose 17.46 km and 21 min 24 s the history screen must show.
        list.getChildAt(1).findViewById(R.id.trip_linear_layout).performClick();
        Intent replay = shadowOf(van).getNextStartedActivity();
        HistoryActivity history = TestSupport.start(HistoryActivity.class, replay);
        // The map layout turning visible marks the replayed route as loaded.
        TestSupport.waitUntil("the trip's route", () -> history.findViewById(R.id.history_map_linear_layout).getVisibility() == View.VISIBLE);
        assertEquals("17.46", ((TextView) history.findViewById(R.id.history_info_length)).getText().toString());
        assertEquals("21 min 24 s", ((TextView) history.findViewById(R.id.history_info_duration)).getText().toString());
        // Opened from a trip, history shows no form, goes straight to the replay and is titled
        // with the vehicle name passed along.
        assertEquals(View.GONE, history.findViewById(R.id.history_form_linear_layout).getVisibility());
        assertEquals("DELIVERY VAN", ((Toolbar) history.findViewById(R.id.toolbar)).getTitle().toString());

        // A second screen for the truck over the same range checks that the rows follow the imei
        // extra and do not carry over from the van.
        TripInfoActivity truck = trips("TIPPER TRUCK", TRUCK, at(10, 0), at(11, 0));
        RecyclerView truckList = truck.findViewById(R.id.trip_info_recycler_view);
        TestSupport.waitUntil("the truck's trips", () -> truckList.getAdapter() != null);
        String yard = "Bannerghatta Road Site Yard, Bengaluru 560076";
        // Every truck trip starts and ends at the same yard, so both address columns are equal.
        assertEquals(Arrays.asList(
                "2026-02-10 08:03:00 - 2026-02-10 08:59:11, 56 min 11 s, 26.15 km, " + yard + " > " + yard,
                "2026-02-10 09:30:11 - 2026-02-10 10:26:31, 56 min 20 s, 26.18 km, " + yard + " > " + yard,
                "2026-02-10 11:22:31 - 2026-02-10 12:18:27, 55 min 56 s, 26.07 km, " + yard + " > " + yard), rows(truckList));
    }

    @Test
    public void anAfternoonWithoutTripsSaysSo() {
        // The van stands at its depot from 10:58:29 to 07:33:00 the next day.
        TripInfoActivity van = trips("DELIVERY VAN", VAN, at(10, 12), at(10, 18));
        // An empty result shows only as a toast, so the test waits for the toast text instead of
        // for an adapter.
        TestSupport.waitUntil("the message", () -> "No Data Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, van.findViewById(R.id.trip_info_recycler_view).getVisibility());
        // The form is back for another range, and the progress bar gone.
        assertEquals(View.VISIBLE, van.findViewById(R.id.trip_info_form_linear_layout).getVisibility());
        assertEquals(View.GONE, van.findViewById(R.id.history_progress_bar).getVisibility());
    }
}
