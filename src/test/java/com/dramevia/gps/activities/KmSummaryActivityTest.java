package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screen's rows follow the device's date, so the stand-in's clock is set to today at 12:00.
 * Every vehicle replays the same track each day (stubs/standin-data.json): the van drives
 * 65.29514 km a day, all of it before 11:00; the bus drives 35.42548 km every two hours.
 */
@RunWith(RobolectricTestRunner.class)
public class KmSummaryActivityTest {
    private static final double VAN_DAY_KM = 65.29514213208125, BUS_TWO_HOURS_KM = 35.42547778259595;
    private static final LocalDate TODAY = LocalDate.now();

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        TestSupport.server().setClock(TODAY.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** Opens the screen as the action sheet's km-summary item does; waits for its four rows. */
    private static KmSummaryActivity open(String name, String imei) {
        KmSummaryActivity activity = TestSupport.start(KmSummaryActivity.class, new Intent(Application.getApp(), KmSummaryActivity.class)
                .putExtra("name", name).putExtra("from", "km_summary").putExtra("imei", imei));
        TestSupport.waitUntil("the four rows", () -> rows(activity).stream().allMatch(row -> row.endsWith(" km")));
        return activity;
    }

    private static List<String> rows(KmSummaryActivity activity) {
        return Arrays.asList(text(activity, R.id.kms_today), text(activity, R.id.kms_yesterday),
                text(activity, R.id.kms_week), text(activity, R.id.kms_this_month));
    }

    private static String text(KmSummaryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String km(double km) {
        return String.format(Locale.US, "%.2f km", km);
    }

    private static Calendar daysAgo(int days, int hour) {
        LocalDate day = TODAY.minusDays(days);
        return new GregorianCalendar(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth(), hour, 0);
    }

    @Test
    public void todayYesterdayWeekMonthAndACustomRangeForTwoVehicles() {
        // "This month" runs from the same day a month ago through today.
        long monthDays = ChronoUnit.DAYS.between(TODAY.minusMonths(1), TODAY) + 1;
        KmSummaryActivity van = open("DELIVERY VAN", "359632104418276");
        assertEquals(Arrays.asList(km(VAN_DAY_KM), km(VAN_DAY_KM), km(7 * VAN_DAY_KM), km(monthDays * VAN_DAY_KM)), rows(van));

        // From three days ago 06:00 to yesterday 12:00: three days' drives.
        TestSupport.pickRange(van.findViewById(R.id.date_rangebutton), van.findViewById(R.id.time_rangebutton), daysAgo(3, 6), daysAgo(1, 12));
        van.findViewById(R.id.custom_km_text_view).performClick();
        TestSupport.waitUntil("the custom range", () -> text(van, R.id.custom_km_text_view).endsWith(" km"));
        assertEquals(km(3 * VAN_DAY_KM), text(van, R.id.custom_km_text_view));

        // At 12:00 the bus has driven six of its twelve rounds today.
        KmSummaryActivity bus = open("BUS LINE 7", "359632104418284");
        assertEquals(Arrays.asList(km(6 * BUS_TWO_HOURS_KM), km(12 * BUS_TWO_HOURS_KM), km(7 * 12 * BUS_TWO_HOURS_KM - 6 * BUS_TWO_HOURS_KM),
                km((monthDays * 12 - 6) * BUS_TWO_HOURS_KM)), rows(bus));
    }

    @Test
    public void aCustomRangeWithoutItsDatesIsRefused() {
        KmSummaryActivity van = open("DELIVERY VAN", "359632104418276");
        Button dates = van.findViewById(R.id.date_rangebutton), times = van.findViewById(R.id.time_rangebutton);
        TextView go = van.findViewById(R.id.custom_km_text_view);
        go.performClick();
        assertEquals("Date Not Selected", dates.getError().toString());
        assertEquals("Time Not Selected", times.getError().toString());

        // A time range alone (the picker's 00:00 to 00:00) leaves the dates unset: nothing is asked for.
        times.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00 to 00:00:00", times.getText().toString());
        go.performClick();
        assertEquals("Date Not Selected", dates.getError().toString());
        assertEquals(View.GONE, van.findViewById(R.id.custom_km_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, go.getVisibility());
        assertEquals(van.getString(R.string.go), go.getText().toString());
    }
}
