// Stand-in part: the documents the stand-in GPS server (see StandInServer) writes: report HTML
// (fn_reports.gen.php), its PDF and sheet forms (fn_saveas.php), the billing plan page
// (fn_billing.php) and the weather icon PNG.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import standin.Fleet.Figures;
import standin.Fleet.Pt;
import standin.Fleet.Trips;
import standin.Fleet.Vehicle;

/**
 * Builds the HTML, PDF, sheet, billing and icon documents from Fleet's data. A report request
 * makes one Docs, whose constructor reads the period, stop threshold, chosen items and position
 * flags from the parameter map. build then gives either one table over all vehicles or, for each
 * vehicle, a block. A block takes the vehicle's points from Fleet, splits them into trips or runs,
 * and formats rows through tr and table, which escape each value with esc. The static lines, sheet
 * and pdf turn that HTML back into text lines and then bytes; billing and png need no Docs
 * instance.
 */
final class Docs {
    /**
     * Returned by a block that has no points or no rows, and by table for an empty row list, so an
     * empty section still reads as a sentence.
     */
    static final String NOTHING = "<p>Nothing has been found on your request.</p>";
    /**
     * Used when data_items is empty, by both general and general_merged; this order becomes the
     * row order of general and the column order of the merged table.
     */
    static final List<String> GENERAL_ITEMS = Arrays.asList("route_start", "route_end", "route_length", "move_duration",
            "stop_duration", "stop_count", "top_speed", "avg_speed", "overspeed_count", "fuel_consumption",
            "avg_fuel_consumption", "fuel_cost", "engine_work", "engine_idle", "odometer", "engine_hours");
    /**
     * Fixes the drives_stops column order; data_items can only drop columns from it, never reorder
     * them.
     */
    static final List<String> DRIVES_STOPS_ITEMS = Arrays.asList("status", "start", "end", "duration", "route_length",
            "top_speed", "avg_speed", "fuel_consumption", "fuel_cost", "engine_work", "engine_idle");

    private final Fleet fleet;
    /**
     * Request parameters, read only through get, so a missing key reads as "".
     */
    private final Map<String, String> p;
    private final String type, currency;
    /**
     * data_items split on commas; "total" is kept here too but acts only as a flag for a totals
     * row, since no label or column maps to it.
     */
    private final List<String> items = new ArrayList<>();
    /**
     * from and to bound the printed period, while end caps the point search at now, so a future
     * dtt never asks Fleet for points past the present.
     */
    private final long from, to, end, stopSec;
    private final boolean addresses, coordinates;

    private Docs(Fleet fleet, Map<String, String> p, long now, String currency) {
        this.fleet = fleet;
        this.p = p;
        this.currency = currency;
        type = get("type");
        // " route_start, ,top_speed" gives [route_start, top_speed]; blank pieces are dropped.
        for (String s : get("data_items").split(",")) if (!s.trim().isEmpty()) items.add(s.trim());
        // A negative result from Fleet.parseTime is treated as no time given.
        long f = Fleet.parseTime(get("dtf")), t = Fleet.parseTime(get("dtt"));
        to = t < 0 ? now : t;
        // With no dtf, the period starts at midnight of the day that holds to.
        from = f < 0 ? Fleet.midnight(Fleet.epochDay(to)) : f;
        end = Math.min(to, now);
        // The minutes are cast to long before multiplying, so "1.5" gives 60 s, "5" gives 300 s,
        // and a blank or unreadable value gives the 1-minute default.
        stopSec = 60 * (long) number(get("stop_duration"), 1);
        // Only the exact text "true" turns these on; "1" or "yes" leave them off.
        addresses = "true".equals(get("show_addresses"));
        coordinates = "true".equals(get("show_coordinates"));
    }

    /**
     * Missing keys give "" and values come back trimmed, so callers may call string methods
     * without a null check.
     */
    private String get(String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    // ------------------------------------------------------------------ reports

    /** The report's HTML document for the request parameters of fn_reports.gen.php. */
    static String report(Fleet fleet, List<Vehicle> vs, Map<String, String> p, long now, String currency) throws JSONException {
        // One Docs per request, because the constructor fixes the period and options for every
        // vehicle in the list.
        return new Docs(fleet, p, now, currency).build(vs);
    }

    private String build(List<Vehicle> vs) throws JSONException {
        // Throws JSONException when the fleet data has no languages.english object, which aborts
        // the whole report.
        JSONObject labels = fleet.data.getJSONObject("languages").getJSONObject("english");
        // The title is the English label for the type key; failing that, it is the type itself, or
        // "Report" when the type is blank.
        String title = labels.optString(type, type.isEmpty() ? "Report" : type);
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body><h3>").append(esc(title)).append("</h3>")
                .append(info("Period:", Fleet.ts(from) + " - " + Fleet.ts(to))).append("<br/>");
        // These two types give a single table over all vehicles; every other type gives one headed
        // block per vehicle.
        if (type.equals("general_merged") || type.equals("object_info")) {
            b.append("<hr/>").append(type.equals("object_info") ? objectInfo(vs) : merged(vs)).append("<br/>");
        } else {
            for (Vehicle v : vs) {
                b.append("<hr/>").append(info("Object:", v.name)).append(block(v)).append("<br/>");
            }
        }
        return b.append("</body></html>").toString();
    }

    private String block(Vehicle v) throws JSONException {
        List<Pt> r = Fleet.points(v, from, end);
        // A vehicle with no points in [from, end] gets NOTHING before any type-specific work runs.
        if (r.isEmpty()) return NOTHING;
        // A speed_limit parameter overrides the vehicle's own limit; a blank or unreadable one
        // falls back to it.
        double limit = number(get("speed_limit"), v.speedLimit);
        switch (type) {
            case "general": return general(v, r, limit);
            case "drives_stops": return drivesStops(v, r, limit);
            case "travel_sheet": return travelSheet(v, r, limit);
            case "overspeed": return speeds(v, r, limit, true);
            // Underspeed needs an explicit speed_limit; the vehicle's own limit alone gives
            // NOTHING.
            case "underspeed": return get("speed_limit").isEmpty() ? NOTHING : speeds(v, r, limit, false);
            case "events": return events(v);
            case "logic_sensor_info": return logicSensor(v, r);
            case "fuelfillings": return fuelChanges(v, r, true);
            case "fuelthefts": return fuelChanges(v, r, false);
            case "acc_graph": case "fuellevel_graph": case "temperature_graph": case "speed_graph":
            case "altitude_graph": case "sensor_graph":
                return graph(v, r);
            default: return NOTHING; // zone_in_out, service, rag: no zones, services or scores are kept
        }
    }

    private String general(Vehicle v, List<Pt> r, double limit) {
        Figures f = Fleet.summary(r, Fleet.trips(r, stopSec), limit);
        StringBuilder b = new StringBuilder("<table class=\"report\">");
        // Items with no label, such as "total" or unknown keys, are skipped rather than printed as
        // empty rows.
        for (String item : items.isEmpty() ? GENERAL_ITEMS : items) {
            String label = generalLabel(item);
            if (label != null) b.append(tr("td", label + ":", generalValue(item, v, r, f)));
        }
        return b.append("</table>").toString();
    }

    /**
     * A null label means the item is no row or column at all; driver and trailer do have labels,
     * but generalValue gives them "".
     */
    private static String generalLabel(String item) {
        switch (item) {
            case "route_start": return "Route start";
            case "route_end": return "Route end";
            case "route_length": return "Route length";
            case "move_duration": return "Move duration";
            case "stop_duration": return "Stop duration";
            case "stop_count": return "Stop count";
            case "top_speed": return "Top speed";
            case "avg_speed": return "Average speed";
            case "overspeed_count": return "Overspeed count";
            case "fuel_consumption": return "Fuel consumption";
            case "avg_fuel_consumption": return "Avg. fuel cons. (100 km)";
            case "fuel_cost": return "Fuel cost";
            case "engine_work": return "Engine work";
            case "engine_idle": return "Engine idle";
            case "odometer": return "Odometer";
            case "engine_hours": return "Engine hours";
            case "driver": return "Driver";
            case "trailer": return "Trailer";
            default: return null;
        }
    }

    /**
     * r is empty only for the totals row built in merged, hence the isEmpty guards on the route
     * times.
     */
    private String generalValue(String item, Vehicle v, List<Pt> r, Figures f) {
        switch (item) {
            case "route_start": return r.isEmpty() ? "" : Fleet.ts(r.get(0).time);
            case "route_end": return r.isEmpty() ? "" : Fleet.ts(r.get(r.size() - 1).time);
            case "route_length": return km(f.km);
            case "move_duration": return Fleet.duration(f.moveSec);
            case "stop_duration": return Fleet.duration(f.stopSec);
            case "stop_count": return String.valueOf(f.stops);
            case "top_speed": return f.top + " kph";
            case "avg_speed": return Math.round(f.avgSpeed()) + " kph";
            case "overspeed_count": return String.valueOf(f.overspeeds);
            case "fuel_consumption": return liters(f.fuel);
            // Per 100 km, guarded against zero distance: 8 liters over 80 km gives "10.00 liters",
            // and 0 km gives "0.00 liters".
            case "avg_fuel_consumption": return liters(f.km == 0 ? 0 : f.fuel * 100 / f.km);
            case "fuel_cost": return money(f.fuel * v.fuelPrice);
            case "engine_work": return Fleet.duration(f.engineSec);
            case "engine_idle": return Fleet.duration(f.idleSec);
            // Odometer and engine hours are read at end, so they are totals up to that moment, not
            // amounts within the period.
            case "odometer": return Math.round(Fleet.odometer(v, end)) + " km";
            case "engine_hours": return Fleet.duration(Fleet.engineSeconds(v, end));
            default: return "";
        }
    }

    /**
     * Vehicles without points in the period get no row, and when none has points the result is
     * NOTHING.
     */
    private String merged(List<Vehicle> vs) {
        List<String> cols = new ArrayList<>();
        for (String item : items.isEmpty() ? GENERAL_ITEMS : items) if (generalLabel(item) != null) cols.add(item);
        List<String[]> rows = new ArrayList<>();
        Figures total = new Figures();
        double totalCost = 0;
        for (Vehicle v : vs) {
            List<Pt> r = Fleet.points(v, from, end);
            if (r.isEmpty()) continue;
            Figures f = Fleet.summary(r, Fleet.trips(r, stopSec), number(get("speed_limit"), v.speedLimit));
            String[] row = new String[cols.size() + 1];
            row[0] = v.name;
            for (int c = 0; c < cols.size(); c++) row[c + 1] = generalValue(cols.get(c), v, r, f);
            rows.add(row);
            total.km += f.km; total.moveSec += f.moveSec; total.stopSec += f.stopSec; total.stops += f.stops;
            // Top speed is the largest of the vehicles' top speeds, not a sum; the other figures
            // add up.
            total.top = Math.max(total.top, f.top); total.overspeeds += f.overspeeds; total.fuel += f.fuel;
            total.engineSec += f.engineSec; total.idleSec += f.idleSec;
            // Cost is summed per vehicle because each vehicle has its own fuel price; total.fuel
            // times any single price would be wrong.
            totalCost += f.fuel * v.fuelPrice;
        }
        if (rows.isEmpty()) return NOTHING;
        if (items.contains("total")) {
            String[] row = new String[cols.size() + 1];
            row[0] = "Total";
            for (int c = 0; c < cols.size(); c++) {
                String item = cols.get(c);
                // Route times, odometer and engine hours are blank in the totals row because they
                // belong to one vehicle. Every other item is computed from the summed figures with
                // no points. vs.get(0) cannot fail here, since rows is non-empty, and none of the
                // remaining items reads that vehicle.
                row[c + 1] = item.equals("fuel_cost") ? money(totalCost)
                        : item.equals("route_start") || item.equals("route_end") || item.equals("odometer")
                        || item.equals("engine_hours") ? "" : generalValue(item, vs.get(0), Collections.<Pt>emptyList(), total);
            }
            rows.add(row);
        }
        String[] head = new String[cols.size() + 1];
        head[0] = "Object";
        for (int c = 0; c < cols.size(); c++) head[c + 1] = generalLabel(cols.get(c));
        return table(head, rows);
    }

    /**
     * Lists every vehicle, even one with no points, since nothing here depends on the period's
     * points.
     */
    private String objectInfo(List<Vehicle> vs) {
        String[][] cols = {{"imei", "IMEI"}, {"transport_model", "Transport model"}, {"vin", "VIN"},
                {"plate_number", "Plate number"}, {"odometer", "Odometer"}, {"engine_hours", "Engine hours"},
                {"driver", "Driver"}, {"trailer", "Trailer"}, {"gps_device", "GPS device"}, {"sim_card_number", "SIM card number"}};
        List<String> head = new ArrayList<>(Collections.singletonList("Object"));
        List<String> keys = new ArrayList<>();
        for (String[] c : cols) {
            // Columns keep the fixed order of cols; data_items only filters them.
            if (items.isEmpty() || items.contains(c[0])) {
                head.add(c[1]);
                keys.add(c[0]);
            }
        }
        List<String[]> rows = new ArrayList<>();
        for (Vehicle v : vs) {
            List<String> row = new ArrayList<>(Collections.singletonList(v.name));
            for (String k : keys) {
                switch (k) {
                    case "imei": row.add(v.imei); break;
                    case "transport_model": row.add(v.json.optString("model")); break;
                    case "vin": row.add(v.json.optString("vin")); break;
                    case "plate_number": row.add(v.json.optString("plate_number")); break;
                    case "odometer": row.add(Math.round(Fleet.odometer(v, end)) + " km"); break;
                    case "engine_hours": row.add(Fleet.duration(Fleet.engineSeconds(v, end))); break;
                    case "gps_device": row.add(v.json.optString("device")); break;
                    case "sim_card_number": row.add(v.json.optString("sim_number")); break;
                    // Driver and trailer have columns but no source, so they come out empty.
                    default: row.add("");
                }
            }
            rows.add(row.toArray(new String[0]));
        }
        return table(head.toArray(new String[0]), rows);
    }

    /** One table.report: row 1 the object and period, row 2 the column names, then stops and drives in time order. */
    private String drivesStops(Vehicle v, List<Pt> r, double limit) throws JSONException {
        // Stops and drives come back as index pairs {first, last} into r.
        Trips tr = Fleet.trips(r, stopSec);
        List<String> cols = new ArrayList<>();
        for (String c : DRIVES_STOPS_ITEMS) if (items.isEmpty() || items.contains(c)) cols.add(c);
        List<long[]> order = new ArrayList<>(); // {start time, 0 stop / 1 drive, index}
        for (int s = 0; s < tr.stops.size(); s++) order.add(new long[]{r.get(tr.stops.get(s)[0]).time, 0, s});
        for (int d = 0; d < tr.drives.size(); d++) order.add(new long[]{r.get(tr.drives.get(d)[0]).time, 1, d});
        // Sorts by start time; on a tie the stop (0) comes before the drive (1).
        Collections.sort(order, (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        if (order.isEmpty()) return NOTHING;
        // The heading row spans exactly the chosen columns.
        StringBuilder b = new StringBuilder("<table class=\"report\"><tr><th colspan=\"").append(cols.size()).append("\">")
                .append(esc(v.name + ": " + Fleet.ts(from) + " - " + Fleet.ts(to))).append("</th></tr><tr>");
        for (String c : cols) b.append("<th>").append(esc(columnName(c))).append("</th>");
        b.append("</tr>");
        for (long[] o : order) {
            boolean drive = o[1] == 1;
            int[] seg = drive ? tr.drives.get((int) o[2]) : tr.stops.get((int) o[2]);
            Figures f = Fleet.figures(r, seg[0], seg[1], limit);
            long start = r.get(seg[0]).time, stop = r.get(seg[1]).time;
            // A drive counts its whole span as moving time, whatever figures() made of its points.
            if (drive) f.moveSec = (stop - start) / 1000;
            b.append("<tr>");
            for (String c : cols) {
                String cell;
                switch (c) {
                    case "status": cell = drive ? "Moving" : "Stopped"; break;
                    case "start": cell = Fleet.ts(start); break;
                    case "end": cell = Fleet.ts(stop); break;
                    case "duration": cell = Fleet.duration((stop - start) / 1000); break;
                    // For a stop, the Length column shows where the vehicle stood instead of a
                    // distance.
                    case "route_length": cell = drive ? km(f.km) : position(r.get(seg[0])); break;
                    case "top_speed": cell = drive ? f.top + " kph" : ""; break;
                    case "avg_speed": cell = drive ? Math.round(f.avgSpeed()) + " kph" : ""; break;
                    case "fuel_consumption": cell = drive ? liters(f.fuel) : ""; break;
                    case "fuel_cost": cell = drive ? money(f.fuel * v.fuelPrice) : ""; break;
                    case "engine_work": cell = Fleet.duration(f.engineSec); break;
                    // cols holds only DRIVES_STOPS_ITEMS, so the default case is engine_idle.
                    default: cell = Fleet.duration(f.idleSec); break;
                }
                b.append("<td>").append(esc(cell)).append("</td>");
            }
            b.append("</tr>");
        }
        b.append("</table>");
        // The summary table lists all nine figures over the whole period, whatever data_items
        // chose.
        Figures all = Fleet.summary(r, tr, limit);
        return b.append("<table class=\"info\">")
                .append(tr("td", "Move duration:", Fleet.duration(all.moveSec)))
                .append(tr("td", "Stop duration:", Fleet.duration(all.stopSec)))
                .append(tr("td", "Route length:", km(all.km)))
                .append(tr("td", "Top speed:", all.top + " kph"))
                .append(tr("td", "Average speed:", Math.round(all.avgSpeed()) + " kph"))
                .append(tr("td", "Fuel consumption:", liters(all.fuel)))
                .append(tr("td", "Fuel cost:", money(all.fuel * v.fuelPrice)))
                .append(tr("td", "Engine work:", Fleet.duration(all.engineSec)))
                .append(tr("td", "Engine idle:", Fleet.duration(all.idleSec)))
                .append("</table>").toString();
    }

    private static String columnName(String c) {
        switch (c) {
            case "status": return "Status";
            case "start": return "Start";
            case "end": return "End";
            case "duration": return "Duration";
            case "route_length": return "Length";
            case "top_speed": return "Top speed";
            case "avg_speed": return "Avg. speed";
            case "fuel_consumption": return "Fuel cons.";
            case "fuel_cost": return "Fuel cost";
            case "engine_work": return "Engine work";
            default: return "Engine idle";
        }
    }

    /**
     * One row per drive, from its first point (A) to its last (B); stops are left out.
     */
    private String travelSheet(Vehicle v, List<Pt> r, double limit) throws JSONException {
        Trips tr = Fleet.trips(r, stopSec);
        List<String[]> rows = new ArrayList<>();
        Figures total = new Figures();
        long totalSec = 0;
        for (int[] d : tr.drives) {
            Figures f = Fleet.figures(r, d[0], d[1], limit);
            // Point times are in milliseconds; the division gives whole seconds.
            long sec = (r.get(d[1]).time - r.get(d[0]).time) / 1000;
            rows.add(new String[]{Fleet.ts(r.get(d[0]).time), position(r.get(d[0])), Fleet.ts(r.get(d[1]).time),
                    position(r.get(d[1])), Fleet.duration(sec), km(f.km), liters(f.fuel), money(f.fuel * v.fuelPrice)});
            total.km += f.km;
            total.fuel += f.fuel;
            totalSec += sec;
        }
        if (rows.isEmpty()) return NOTHING;
        if (items.contains("total")) {
            // The total cost uses this vehicle's fuel price, since a travel sheet covers one
            // vehicle.
            rows.add(new String[]{"Total", "", "", "", Fleet.duration(totalSec), km(total.km), liters(total.fuel),
                    money(total.fuel * v.fuelPrice)});
        }
        return table(new String[]{"Time A", "Position A", "Time B", "Position B", "Duration", "Length", "Fuel cons.", "Fuel cost"}, rows);
    }

    /** Overspeeds (above the limit) or underspeeds (moving below it). */
    private String speeds(Vehicle v, List<Pt> r, double limit, boolean over) throws JSONException {
        List<String[]> rows = new ArrayList<>();
        // Each row is one run of consecutive points outside the limit. With a limit of 80, speeds
        // 50, 90, 95, 60 give one row over the points at 90 and 95, with top 95 kph and average
        // round(185 / 2) = 93 kph.
        for (int a = 0; a < r.size(); a++) {
            if (!outside(r.get(a).speed(), limit, over)) continue;
            int b = a, top = a;
            long sum = 0;
            while (b + 1 < r.size() && outside(r.get(b + 1).speed(), limit, over)) b++;
            for (int i = a; i <= b; i++) {
                sum += r.get(i).speed();
                if (r.get(i).speed() > r.get(top).speed()) top = i;
            }
            rows.add(new String[]{Fleet.ts(r.get(a).time), Fleet.ts(r.get(b).time),
                    Fleet.duration((r.get(b).time - r.get(a).time) / 1000), r.get(top).speed() + " kph",
                    Math.round((double) sum / (b - a + 1)) + " kph", position(r.get(top))});
            // Skips past the run; the loop's a++ then starts at the first point after it.
            a = b;
        }
        return table(new String[]{"Start", "End", "Duration", "Top speed", "Avg. speed", "Position"}, rows);
    }

    private static boolean outside(int speed, double limit, boolean over) {
        // Underspeed counts only moving points. With a limit of 30, speed 20 counts, while 0 and
        // 30 do not.
        return over ? speed > limit : speed > 0 && speed < limit;
    }

    private String events(Vehicle v) throws JSONException {
        List<Fleet.Event> evs = Fleet.events(Collections.singletonList(v), from, end);
        // Rows appear in the reverse of the order Fleet.events gives.
        Collections.reverse(evs);
        List<String[]> rows = new ArrayList<>();
        for (Fleet.Event e : evs) rows.add(new String[]{Fleet.ts(e.p.time), e.desc, position(e.p)});
        if (rows.isEmpty()) return NOTHING;
        // The totals row holds the number of events.
        if (items.contains("total")) rows.add(new String[]{"Total", String.valueOf(evs.size()), ""});
        return table(new String[]{"Time", "Event", "Position"}, rows);
    }

    private String logicSensor(Vehicle v, List<Pt> r) throws JSONException {
        List<String[]> rows = new ArrayList<>();
        int on = -1;
        // i runs one past the last point, so ignition still on at the end closes there. Such a row
        // has no deactivation time or position, and its duration runs to the last point.
        for (int i = 0; i <= r.size(); i++) {
            boolean acc = i < r.size() && r.get(i).acc() == 1;
            if (acc && on < 0) on = i;
            if (!acc && on >= 0) {
                boolean closed = i < r.size();
                Pt a = r.get(on), b = r.get(closed ? i : r.size() - 1);
                rows.add(new String[]{"IGNITION", Fleet.ts(a.time), closed ? Fleet.ts(b.time) : "",
                        Fleet.duration((b.time - a.time) / 1000), position(a), closed ? position(b) : ""});
                on = -1;
            }
        }
        return table(new String[]{"Sensor", "Activation time", "Deactivation time", "Duration", "Activation position",
                "Deactivation position"}, rows);
    }

    private String fuelChanges(Vehicle v, List<Pt> r, boolean fillings) throws JSONException {
        List<String[]> rows = new ArrayList<>();
        double sum = 0;
        // Without a fuel sensor the loop never runs and the result is NOTHING.
        for (int i = 1; i < r.size() && v.fuelSensor != null; i++) {
            double before = v.fuel(r.get(i - 1).i), after = v.fuel(r.get(i).i);
            boolean stationary = r.get(i - 1).speed() == 0 && r.get(i).speed() == 0;
            double change = fillings ? after - before : before - after;
            // A filling is a rise of at least 1 liter between two consecutive points, moving or
            // not. A theft is a drop of at least 5 liters with both points at speed 0. For
            // example, 40 to 33 liters while standing is 7 liters stolen.
            if (change >= (fillings ? 1 : 5) && (fillings || stationary)) {
                rows.add(new String[]{Fleet.ts(r.get(i).time), position(r.get(i)), liters(before), liters(after),
                        liters(change), v.fuelSensor.optString("name"), ""});
                sum += change;
            }
        }
        if (rows.isEmpty()) return NOTHING;
        if (items.contains("total")) rows.add(new String[]{"Total", "", "", "", liters(sum), "", ""});
        return table(new String[]{"Time", "Position", "Before", "After", fillings ? "Filled" : "Stolen", "Sensor", "Driver"}, rows);
    }

    /**
     * One row per point, with one column per chosen sensor, or a single speed or altitude column.
     */
    private String graph(Vehicle v, List<Pt> r) throws JSONException {
        List<JSONObject> sensors = new ArrayList<>();
        JSONObject all = v.json.optJSONObject("sensors");
        JSONArray names = all == null ? null : all.names();
        List<String> wanted = new ArrayList<>();
        for (String s : get("sensor_names").split(",")) if (!s.trim().isEmpty()) wanted.add(s.trim().toLowerCase(Locale.US));
        for (int k = 0; names != null && k < names.length(); k++) {
            JSONObject s = all.getJSONObject(names.getString(k));
            boolean take;
            switch (type) {
                case "acc_graph": take = s.optString("type").equals("acc"); break;
                case "fuellevel_graph": take = s.optString("type").equals("fuel"); break;
                case "temperature_graph": take = s.optString("type").equals("temp"); break;
                // sensor_names are matched without regard to case; when none are given, every
                // sensor is taken.
                case "sensor_graph": take = wanted.isEmpty() || wanted.contains(s.optString("name").toLowerCase(Locale.US)); break;
                // Speed and altitude graphs take no sensors, so they show only their own column.
                default: take = false;
            }
            if (take) sensors.add(s);
        }
        List<String> head = new ArrayList<>(Collections.singletonList("Time"));
        if (type.equals("speed_graph")) head.add("Speed");
        else if (type.equals("altitude_graph")) head.add("Altitude");
        else if (sensors.isEmpty()) return NOTHING;
        for (JSONObject s : sensors) head.add(s.optString("name"));
        List<String[]> rows = new ArrayList<>();
        for (Pt pt : r) {
            List<String> row = new ArrayList<>(Collections.singletonList(Fleet.ts(pt.time)));
            if (type.equals("speed_graph")) row.add(pt.speed() + " kph");
            // pt.i is the point's index into the vehicle's value arrays, such as alt.
            if (type.equals("altitude_graph")) row.add(v.alt[pt.i] + " m");
            for (JSONObject s : sensors) row.add(sensorValue(v, s, pt.i));
            rows.add(row.toArray(new String[0]));
        }
        return table(head.toArray(new String[0]), rows);
    }

    /** A sensor's value at point i, as the app shows it (logic texts, calibration, formula, percentage). */
    static String sensorValue(Vehicle v, JSONObject s, int i) {
        String param = s.optString("param");
        double raw = param.equals("acc") ? v.acc[i] : v.param(i, param);
        // A missing reading (NaN) gives an empty cell, whatever the result type.
        if (Double.isNaN(raw)) return "";
        String units = s.optString("units");
        switch (s.optString("result_type")) {
            case "logic":
                // Only a value of exactly 1 gives text_1; 0 or any other value gives text_0.
                return raw == 1 ? s.optString("text_1") : s.optString("text_0");
            case "percentage":
                // The value is raw × 100 / (hv + lv), capped above at 100. With hv 100 and lv 0,
                // raw 45 gives 45 and raw 120 gives 100; there is no lower cap.
                double sum = s.optDouble("hv", 100) + s.optDouble("lv", 0);
                return Math.min(100, Math.round(raw * 100 / sum)) + " " + units;
            default:
                JSONArray cal = s.optJSONArray("calibration");
                // A non-empty calibration table takes precedence over the formula; the result is
                // shown with two decimals.
                double val = cal != null && cal.length() > 0 ? Fleet.calibrate(cal, raw) : Fleet.formula(s.optString("formula"), raw);
                return String.format(Locale.US, "%.2f", val) + " " + units;
        }
    }

    /** Where a point is: the nearest place when addresses are asked for, else its coordinates. */
    private String position(Pt pt) throws JSONException {
        // A place is looked up only when addresses are asked for; when none is found, coordinates
        // are shown instead.
        String place = addresses ? fleet.place(pt.lat(), pt.lng()) : null;
        if (place != null) return place;
        if (addresses || coordinates) return String.format(Locale.US, "%.6f, %.6f", pt.lat(), pt.lng());
        return "";
    }

    /**
     * Locale.US keeps '.' as the decimal point whatever the device's locale; 12.345 gives "12.35
     * km".
     */
    private String km(double d) {
        return String.format(Locale.US, "%.2f km", d);
    }

    private String liters(double d) {
        return String.format(Locale.US, "%.2f liters", d);
    }

    private String money(double d) {
        return String.format(Locale.US, "%.2f %s", d, currency);
    }

    private static double number(String s, double dflt) {
        try {
            // A blank or unreadable value, such as "abc", gives dflt instead of throwing.
            return s == null || s.trim().isEmpty() ? dflt : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String info(String label, String value) {
        return "<table class=\"info\">" + tr("td", label, value) + "</table>";
    }

    /**
     * cell is "td" or "th"; each value is escaped here, so callers pass plain text.
     */
    private static String tr(String cell, String... values) {
        StringBuilder b = new StringBuilder("<tr>");
        for (String v : values) b.append('<').append(cell).append('>').append(esc(v)).append("</").append(cell).append('>');
        return b.append("</tr>").toString();
    }

    private static String table(String[] head, List<String[]> rows) {
        // An empty row list gives NOTHING rather than a table holding only its header.
        if (rows.isEmpty()) return NOTHING;
        StringBuilder b = new StringBuilder("<table class=\"report\">").append(tr("th", head));
        for (String[] row : rows) b.append(tr("td", row));
        return b.append("</table>").toString();
    }

    static String esc(String s) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again. "a<b" becomes "a&lt;b"; with & replaced last, it would become "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ saved forms of a report

    /** The report's lines: headings and paragraphs as they are, table rows as cells joined by sep. */
    static List<String> lines(String html, String sep) {
        Document doc = Jsoup.parse(html);
        List<String> out = new ArrayList<>();
        // Matches come in document order. An hr becomes a blank line, and a tr becomes its cells
        // joined by sep.
        for (Element e : doc.body().select("h1, h2, h3, h4, p, tr, hr")) {
            if (e.tagName().equals("hr")) out.add("");
            else if (e.tagName().equals("tr")) {
                List<String> cells = new ArrayList<>();
                for (Element c : e.children()) cells.add(c.text());
                out.add(String.join(sep, cells));
            }
            else out.add(e.text());
        }
        // HTML with none of these elements still yields its body text.
        if (out.isEmpty()) out.addAll(Arrays.asList(doc.body().text().split("\n")));
        return out;
    }

    /** A tab-separated sheet of the report. */
    static byte[] sheet(String html) {
        // Lines end in CRLF, including the last, and the text is encoded as UTF-8.
        return (String.join("\r\n", lines(html, "\t")) + "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A PDF 1.4 of the report's lines (Helvetica, A4 landscape, 42 lines a page). */
    static byte[] pdf(String html) {
        List<String> lines = new ArrayList<>();
        for (String l : lines(html, "  |  ")) {
            // Cuts long lines at 150 characters and indents each continuation by 4 spaces. A
            // 320-character line gives 150, then 150, then 28 characters. The do-while keeps an
            // empty line as one blank line.
            do {
                lines.add(l.length() > 150 ? l.substring(0, 150) : l);
                l = l.length() > 150 ? "    " + l.substring(150) : "";
            } while (!l.isEmpty());
        }
        List<List<String>> pages = new ArrayList<>();
        // 42 lines per page; each page is a view into lines.
        for (int i = 0; i < lines.size(); i += 42) pages.add(lines.subList(i, Math.min(lines.size(), i + 42)));
        // A report with no lines still gets one blank page, so Kids and Count are never empty.
        if (pages.isEmpty()) pages.add(Collections.singletonList(""));
        List<byte[]> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects are numbered 1 catalog, 2 pages, 3 font; page i is object 4+2i and its content
        // stream is 5+2i, which matches the order objs is filled below.
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
        objs.add(latin("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>"));
        objs.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        for (int i = 0; i < pages.size(); i++) {
            // Text is 9 pt with 12 pt leading, starting at x 36, y 559 (36 below the top edge);
            // the 42nd line sits at 559 − 41×12 = 67.
            StringBuilder s = new StringBuilder("BT /F1 9 Tf 12 TL 36 559 Td\n");
            for (String l : pages.get(i)) {
                // Backslash is escaped first so the escapes added for parentheses are not doubled;
                // unbalanced parentheses would otherwise end the string literal.
                s.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            byte[] stream = latin(s.append("ET").toString());
            // 842 × 595 points is A4 in landscape.
            objs.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>"));
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            // Length must be the byte count of the stream, which latin makes one byte per
            // character.
            byte[] head = latin("<< /Length " + stream.length + " >>\nstream\n"), tail = latin("\nendstream");
            c.write(head, 0, head.length);
            c.write(stream, 0, stream.length);
            c.write(tail, 0, tail.length);
            objs.add(c.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second header line of bytes above 127 marks the file as holding binary data.
        write(out, latin("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
        long[] offsets = new long[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            // The byte offset of each object is recorded before it is written, for the xref table.
            offsets[i] = out.size();
            write(out, latin((i + 1) + " 0 obj\n"));
            write(out, objs.get(i));
            write(out, latin("\nendobj\n"));
        }
        long xref = out.size();
        // Entry 0 is the required free entry; every entry is exactly 20 bytes, with a 10-digit
        // offset.
        StringBuilder x = new StringBuilder("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (long o : offsets) x.append(String.format(Locale.US, "%010d 00000 n \n", o));
        // startxref gives the byte offset of the xref table.
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, latin(x.toString()));
        return out.toByteArray();
    }

    private static byte[] latin(String s) {
        StringBuilder b = new StringBuilder();
        // Characters outside ISO-8859-1 become '?', so no character is lost silently in encoding
        // or shifts the byte counts.
        for (char c : s.toCharArray()) b.append(c < 256 ? c : '?');
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    // ------------------------------------------------------------------ billing page and icons

    /** The plans page: body children with no whitespace between them, child 1 the header. */
    static String billing(JSONArray plans) throws JSONException {
        // A header row of six cells. Each plan below sits inside an extra div around its row2,
        // with the Pay link in the last cell.
        StringBuilder b = new StringBuilder("<html><head><title>Billing plans</title></head><body>")
                .append("<div class=\"row1\"><div>#</div><div>Plan</div><div>Objects</div><div>Period</div><div>Amount</div><div></div></div>");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject pl = plans.getJSONObject(i);
            // getString throws JSONException when a plan lacks any of name, objects, period,
            // amount or url.
            b.append("<div><div class=\"row2\"><div>").append(i + 1).append("</div><div>").append(esc(pl.getString("name")))
                    .append("</div><div>").append(esc(pl.getString("objects"))).append("</div><div>").append(esc(pl.getString("period")))
                    .append("</div><div>").append(esc(pl.getString("amount"))).append("</div><div><a href=\"")
                    .append(esc(pl.getString("url"))).append("\">Pay</a></div></div></div>");
        }
        return b.append("</body></html>").toString();
    }

    /** A 32x32 PNG: a disc in a colour for the weather icon code (01 clear ... 50 mist; n darker). */
    static byte[] png(String icon) {
        int rgb;
        // The icon code needs at least two characters; a shorter one throws
        // StringIndexOutOfBoundsException.
        switch (icon.substring(0, 2)) {
            case "01": rgb = 0xF5B800; break;
            case "02": rgb = 0xE8C860; break;
            case "03": case "04": rgb = 0x9AA5B1; break;
            case "09": case "10": rgb = 0x3C7DD9; break;
            case "11": rgb = 0x7A4FC0; break;
            case "13": rgb = 0xE6F0FA; break;
            default: rgb = 0xB8B8B8;
        }
        // Halves each channel; the mask drops the bit shifted in from the channel above. 0xF5B800
        // becomes 0x7ADC00 and then 0x7A5C00.
        if (icon.endsWith("n")) rgb = (rgb >> 1) & 0x7F7F7F;
        int w = 32;
        // Each row is one filter byte plus 4 RGBA bytes per pixel: 32 × 129 = 4128 bytes.
        byte[] raw = new byte[w * (1 + 4 * w)];
        for (int y = 0, o = 0; y < w; y++) {
            // Filter type 0 (none), so the bytes that follow are the raw pixels.
            raw[o++] = 0;
            for (int x = 0; x < w; x++) {
                // A disc of radius 13 centred between the middle pixels; pixels outside it get
                // alpha 0, so only the disc shows.
                boolean in = (x - 15.5) * (x - 15.5) + (y - 15.5) * (y - 15.5) <= 13 * 13;
                raw[o++] = (byte) (rgb >> 16);
                raw[o++] = (byte) (rgb >> 8);
                raw[o++] = (byte) rgb;
                raw[o++] = (byte) (in ? 255 : 0);
            }
        }
        // Deflater's default output carries the zlib wrapper that PNG's IDAT data requires.
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        // Releases the Deflater's native memory at once instead of waiting for garbage collection.
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Big-endian width and height of 32 (only the low byte is set, so w must stay below 256),
        // bit depth 8, colour type 6 (RGBA), then compression, filter and interlace all 0.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes length, type, data, then a CRC over the type and data only, not the length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        write(out, int32(data.length));
        write(out, t);
        write(out, data);
        write(out, int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        // Big-endian, as PNG chunk lengths and CRCs require; 4128 gives 00 00 10 20.
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
