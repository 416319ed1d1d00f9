/*
 * Tests Helper's static methods against fixed inputs and the sensors read from
 * stubs/standin-data.json. The checks cover duration strings turned into decimal hours, sensor
 * readings formatted by result type, the last-hour range just after midnight, and graph periods
 * expanded into lists of days. The @Before method loads the JSON into `data` before each test.
 * sensors() picks a vehicle's sensor map out of it, position() wraps parameters in a position row,
 * and value() hands both to getSensorValueFromType.
 */
package com.dramevia.gps.helpers;

import static org.junit.Assert.assertEquals;

import com.dramevia.gps.model.DatesModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Helper (and MapReportTypes) that the graphs, the vehicle list, the live map and the reports rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private JSONObject data;

    @Before
    public void readStandInData() throws Exception {
        // The relative path resolves against the test run's working directory, so a missing file
        // fails every test during setup.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin-data.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void durationsOfTheReportsReadAsHours() {
        // 1 h 30 min 36 s is 5436 s, and 5436 / 3600 = 1.51 h; the result is parsed as a number,
        // so it is compared within 1e-5 and not as text.
        assertEquals(1.51, Double.parseDouble(Helper.parseDuration("1 h 30 min 36 s")), 1e-5);
        // 2 min 24 s is 144 s, and 144 / 3600 = 0.04 h.
        assertEquals(0.04, Double.parseDouble(Helper.parseDuration("2 min 24 s")), 1e-5);
        assertEquals(0.01, Double.parseDouble(Helper.parseDuration("36 s")), 1e-5);
        // An empty duration gives the literal string "0", so this case is compared as text.
        assertEquals("0", Helper.parseDuration(""));
    }

    @Test
    public void sensorValuesFollowTheirResultType() throws Exception {
        // Each vehicle's sensors are a JSON object keyed "1", "2", "3" and so on, as the
        // getJSONObject calls below use them.
        JSONObject van = sensors("Delivery van"), bus = sensors("Bus line 7");
        // `on` carries every parameter the sensors read; `off` has no temp1, so it covers the case
        // of a missing parameter.
        JSONArray on = position(new JSONObject().put("acc", "1").put("fuel1", "1200").put("temp1", "253").put("batp", "87.5"));
        JSONArray off = position(new JSONObject().put("acc", "0").put("fuel1", "4000").put("batp", "130"));

        assertEquals("ON ", value(van.getJSONObject("1"), on));
        assertEquals("OFF ", value(van.getJSONObject("1"), off));
        // FUEL: calibration (800, 15) to (1600, 35); beyond the last point, the last y.
        assertEquals("25.00 L", value(van.getJSONObject("2"), on));
        assertEquals("80 L", value(van.getJSONObject("2"), off));
        // TEMPERATURE: formula x/10; a parameter the tracker did not send reads 0.
        assertEquals("25.3 °C", value(van.getJSONObject("3"), on));
        assertEquals("0 °C", value(van.getJSONObject("3"), off));
        // BATT: percentage of hv, at most 100.
        assertEquals("87 %", value(bus.getJSONObject("2"), on));
        assertEquals("100 %", value(bus.getJSONObject("2"), off));

        // The door sensor's dictionary maps raw values to text, and its units are empty, which is
        // why the expected strings below end in a space.
        JSONObject door = new JSONObject("{\"name\": \"DOOR\", \"param\": \"din2\", \"result_type\": \"value\", \"units\": \"\","
                + " \"data_list\": false, \"calibration\": [{\"x\": 0, \"y\": 0}, {\"x\": 1, \"y\": 1}], \"formula\": \"\","
                + " \"dictionary\": [{\"value\": \"0\", \"text\": \"Closed\"}, {\"value\": \"1\", \"text\": \"Open\"}]}");
        // The raw "1" is replaced by its dictionary text and not shown as a number.
        assertEquals("Open ", value(door, position(new JSONObject().put("din2", "1"))));
        assertEquals("Closed ", value(door, position(new JSONObject().put("din2", "0"))));
    }

    @Test
    public void readingsAtCalibrationPointsAndPercentagesFromTheLowValue() throws Exception {
        // The calibration runs from (0, 0) to (1.2, 60), so a reading of exactly 1.2 hits the last
        // point and not an interpolated one.
        JSONObject tank = new JSONObject("{\"name\": \"FUEL\", \"param\": \"fuel1\", \"result_type\": \"value\", \"units\": \"L\","
                + " \"data_list\": false, \"calibration\": [{\"x\": 0, \"y\": 0}, {\"x\": 1.2, \"y\": 60}], \"formula\": \"\"}");
        // A full tank reads the last calibration point; on a thread of its own, so that a hang fails.
        assertEquals("60.00 L", ForkJoinPool.commonPool().submit(() -> value(tank, position(new JSONObject().put("fuel1", "1.2"))))
                .get(10, TimeUnit.SECONDS));

        JSONObject level = new JSONObject("{\"name\": \"FUEL LEVEL\", \"param\": \"fuel2\", \"result_type\": \"percentage\","
                + " \"units\": \"%\", \"hv\": \"1000\", \"lv\": \"200\"}");
        // The percentage counts from lv: (400 − 200) / (1000 − 200) = 200 / 800 = 25 %.
        assertEquals("25 %", value(level, position(new JSONObject().put("fuel2", "400"))));
    }

    @Test
    public void lastHourJustAfterMidnightStartsTheDayBefore() {
        // The default zone is JVM-wide, so it is saved here and restored in finally; otherwise the
        // shifted zone would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is 00:30 now.
        long offset = Math.floorMod(30 * 60000L - System.currentTimeMillis(), 86400000L);
        // Offsets above 12 h are moved down one day so the zone stays within ±12 h; the 18:30
        // above becomes −5:30, and 06:00 − 5:30 = 00:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "half past midnight"));
        try {
            DatesModel dates = Helper.getFilteredDates(0);
            // Only the hours are compared, because the minutes depend on when the test runs: the
            // start must be 23 on the day before the end date, and the end must be 00.
            assertEquals(LocalDate.parse(dates.getEndDate()).minusDays(1) + " 23 00", dates.getStartDate() + " "
                    + dates.getStartTime().substring(0, 2) + " " + dates.getEndTime().substring(0, 2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void graphPeriodsSplitIntoTheirDays() throws Exception {
        LocalDate today = LocalDate.now();
        // On a Monday, previousOrSame returns today itself, so period 0 is then a single day.
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertDays(0, monday, today);
        // Period 1 is the full previous week, Monday through Sunday; periods 2 and 3 are this
        // month up to today and the whole previous month.
        assertDays(1, monday.minusWeeks(1), monday.minusDays(1));
        assertDays(2, today.withDayOfMonth(1), today);
        assertDays(3, today.withDayOfMonth(1).minusMonths(1), today.withDayOfMonth(1).minusDays(1));
    }

    /**
     * The search is linear on the exact name; an unknown vehicle fails the test with its name as
     * the message.
     */
    private JSONObject sensors(String vehicle) throws Exception {
        JSONArray objects = data.getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            if (objects.getJSONObject(i).getString("name").equals(vehicle)) {
                return objects.getJSONObject(i).getJSONObject("sensors");
            }
        }
        throw new AssertionError(vehicle);
    }

    // A position as fn_objects.php sends it in "d": times, lat, lng, altitude, angle, speed, params.
    private static JSONArray position(JSONObject params) {
        // Everything except params is fixed, so each assertion changes only the parameters.
        return new JSONArray().put("2026-01-05 08:00:00").put("2026-01-05 08:00:00").put("12.9").put("77.5")
                .put("900").put("90").put("40").put(params);
    }

    private static String value(JSONObject sensor, JSONArray position) throws Exception {
        // getString throws if name, result_type or units is missing, so every sensor passed in
        // must carry all three.
        return Helper.getSensorValueFromType(sensor.getString("name"), sensor.getString("result_type"),
                sensor.getString("units"), sensor, position);
    }

    private static void assertDays(int period, LocalDate first, LocalDate last) throws Exception {
        DatesModel dates = Helper.getGraphFilteredDates(period);
        List<String> days = new ArrayList<>();
        // An English locale keeps the digits in the formatted days ASCII, matching
        // LocalDate.toString.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        for (Date day : Helper.getDatesBetweenUsingJava7(dates.getStartDate(), dates.getEndDate())) {
            days.add(format.format(day));
        }
        List<String> expected = new ArrayList<>();
        // The loop includes both first and last.
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            expected.add(day.toString());
        }
        assertEquals("period " + period, expected, days);
    }
}
