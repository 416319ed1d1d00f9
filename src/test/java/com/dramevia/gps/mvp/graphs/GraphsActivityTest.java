/*
 * Logs in to the test server and pins its clock to the last millisecond before today. It then
 * opens GraphsActivity for the delivery van and switches the figure and period spinners. After
 * each switch it compares the bar rows with a list built day by day. choose() must wait for the
 * progress bar to be hidden before the rows are read, because they are filled in asynchronously.
 */
package com.dramevia.gps.mvp.graphs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.helpers.AppConfig;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The periods follow the device's date, so the stand-in's clock is set to the last moment before
 * today: every earlier day is complete and today has no data yet. The van replays the same track
 * every day (stubs/standin-data.json): 65.30 km, and with the report's 300-minute stops one drive
 * from 07:33:00 to 10:58:29, 3 h 25 min 29 s = 3.42 h.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphsActivityTest {
    /**
     * LAST_MONTH is a position in the period spinner; MOVE_DURATION and DISTANCE are positions in
     * the figure spinner.
     */
    private static final int LAST_MONTH = 3, MOVE_DURATION = 3, DISTANCE = 11;

    /** Each bar's row as "date value weight", the weight being the bar's share of its track. */
    private static List<String> bars(GraphsActivity activity) {
        LinearLayout rows = activity.findViewById(R.id.graphs_bars_linear_layout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            // Each row's child 1 is a layout whose first child is the bar itself; children 0 and 2
            // are the date and value texts.
            View bar = ((LinearLayout) row.getChildAt(1)).getChildAt(0);
            out.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(2)).getText() + " "
                    + ((LinearLayout.LayoutParams) bar.getLayoutParams()).weight);
        }
        return out;
    }

    private static List<String> expected(LocalDate first, LocalDate end, String value) {
        List<String> out = new ArrayList<>();
        // The end date is excluded, so callers pass the day after the last day they expect.
        for (LocalDate day = first; day.isBefore(end); day = day.plusDays(1)) {
            // Every earlier day has the same value, so each bar takes its full track (weight 1.0);
            // today has no data and an empty bar.
            out.add(day + " " + (day.isBefore(LocalDate.now()) ? value + " 1.0" : "No data 0.0"));
        }
        return out;
    }

    private static void choose(GraphsActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The bars are read only after the progress bar is hidden, which is when the load has
        // finished.
        TestSupport.waitUntil("the bars", () -> activity.findViewById(R.id.graphs_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void distanceAndMoveDurationPerDayOfThisWeekAndLastMonth() {
        TestSupport.server();
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        LocalDate today = LocalDate.now();
        TestSupport.server().setClock(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);

        GraphsActivity graphs = TestSupport.start(GraphsActivity.class, new Intent(Application.getApp(), GraphsActivity.class)
                .putExtra(AppConfig.DEVICE_NAME, "DELIVERY VAN").putExtra(AppConfig.IMEI, "359632104418276"));
        choose(graphs, R.id.graphs_figure_spinner, DISTANCE);
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // This week runs from Monday through today, so today.plusDays(1) is passed as the
        // exclusive end.
        assertEquals(expected(monday, today.plusDays(1), "65.3"), bars(graphs));
        choose(graphs, R.id.graphs_figure_spinner, MOVE_DURATION);
        assertEquals(expected(monday, today.plusDays(1), "3.42"), bars(graphs));

        choose(graphs, R.id.graphs_period_spinner, LAST_MONTH);
        LocalDate firstOfLastMonth = today.withDayOfMonth(1).minusMonths(1);
        // Last month ends on the day before the first of this month, and every day in it is before
        // today, so every bar shows the value.
        assertEquals(expected(firstOfLastMonth, today.withDayOfMonth(1), "3.42"), bars(graphs));
        choose(graphs, R.id.graphs_figure_spinner, DISTANCE);
        assertEquals(expected(firstOfLastMonth, today.withDayOfMonth(1), "65.3"), bars(graphs));
    }
}
