// Stand-in part: the data behind the stand-in GPS server (see StandInServer), read from
// stubs/standin-data.json, and everything computed from the vehicles' tracks: where a vehicle is at
// a time, its state, odometer and engine seconds, the points of a time range, stops and drives,
// per-range figures and the events raised along the tracks.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Fleet {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final long DAY = 86400000L;

    final JSONObject data;
    final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    final double radiusKm;

    Fleet(JSONObject data) throws JSONException {
        this.data = data;
        radiusKm = data.optDouble("address_radius_km", 2.0);
        JSONArray objects = data.getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            Vehicle v = new Vehicle(i, objects.getJSONObject(i));
            vehicles.put(v.imei, v);
        }
    }

    // ------------------------------------------------------------------ vehicles and tracks

    static final class Vehicle {
        final int index;
        final JSONObject json;
        final String imei, name;
        final double speedLimit, fuelPrice;
        final int period;           // seconds; a divisor of 86400
        final String[] params;      // names of the extra point values
        final int[] t, alt, ang, spd, acc;
        final double[] lat, lng;
        final double[][] pv;        // pv[i][k]: value of params[k] at point i
        final double[] cumKm, cumEng;
        final double periodKm, periodEng;
        final JSONObject fuelSensor, tempSensor;

        Vehicle(int index, JSONObject o) throws JSONException {
            this.index = index;
            json = o;
            imei = o.getString("imei");
            name = o.getString("name");
            speedLimit = o.optDouble("speed_limit", 80);
            fuelPrice = o.optDouble("fuel_price", 0);
            JSONObject track = o.optJSONObject("track");
            JSONArray pts = track == null ? new JSONArray() : track.getJSONArray("points");
            period = track == null ? 86400 : track.getInt("period");
            JSONArray pn = track == null ? new JSONArray() : track.getJSONArray("params");
            params = new String[pn.length()];
            for (int k = 0; k < params.length; k++) params[k] = pn.getString(k);
            int n = pts.length();
            t = new int[n]; alt = new int[n]; ang = new int[n]; spd = new int[n]; acc = new int[n];
            lat = new double[n]; lng = new double[n]; pv = new double[n][params.length];
            cumKm = new double[n]; cumEng = new double[n];
            for (int i = 0; i < n; i++) {
                JSONArray p = pts.getJSONArray(i);
                t[i] = p.getInt(0); lat[i] = p.getDouble(1); lng[i] = p.getDouble(2);
                alt[i] = p.getInt(3); ang[i] = p.getInt(4); spd[i] = p.getInt(5); acc[i] = p.getInt(6);
                for (int k = 0; k < params.length; k++) pv[i][k] = p.getDouble(7 + k);
                if (i > 0) {
                    cumKm[i] = cumKm[i - 1] + km(lat[i - 1], lng[i - 1], lat[i], lng[i]);
                    cumEng[i] = cumEng[i - 1] + (acc[i - 1] == 1 ? t[i] - t[i - 1] : 0);
                }
            }
            periodKm = n == 0 ? 0 : cumKm[n - 1] + km(lat[n - 1], lng[n - 1], lat[0], lng[0]);
            periodEng = n == 0 ? 0 : cumEng[n - 1] + (acc[n - 1] == 1 ? period - t[n - 1] : 0);
            JSONObject fuel = null, temp = null;
            JSONObject sensors = o.optJSONObject("sensors");
            JSONArray names = sensors == null ? null : sensors.names();
            for (int k = 0; names != null && k < names.length(); k++) {
                JSONObject s = sensors.getJSONObject(names.getString(k));
                if ("fuel".equals(s.optString("type"))) fuel = s;
                if ("temp".equals(s.optString("type"))) temp = s;
            }
            fuelSensor = fuel;
            tempSensor = temp;
        }

        boolean hasTrack() {
            return t.length > 0;
        }

        /** Value of a track param at point i, NaN when the track has no such param. */
        double param(int i, String name) {
            for (int k = 0; k < params.length; k++) if (params[k].equals(name)) return pv[i][k];
            return Double.NaN;
        }

        /** Fuel in litres at point i from the fuel sensor's calibration, NaN without a fuel sensor. */
        double fuel(int i) {
            if (fuelSensor == null) return Double.NaN;
            double raw = param(i, fuelSensor.optString("param"));
            return Double.isNaN(raw) ? raw : calibrate(fuelSensor.optJSONArray("calibration"), raw);
        }

        /** Temperature at point i through the temperature sensor's formula, NaN without one. */
        double temperature(int i) {
            if (tempSensor == null) return Double.NaN;
            double raw = param(i, tempSensor.optString("param"));
            return Double.isNaN(raw) ? raw : formula(tempSensor.optString("formula"), raw);
        }
    }

    /** A track point at a real time: point i of the k-th period of local day 'day'. */
    static final class Pt {
        final Vehicle v;
        final long day;     // epoch day (local)
        final int k, i;
        final long time;    // epoch millis

        Pt(Vehicle v, long day, int k, int i) {
            this.v = v; this.day = day; this.k = k; this.i = i;
            time = midnight(day) + (k * (long) v.period + v.t[i]) * 1000L;
        }

        Pt prev() {
            if (i > 0) return new Pt(v, day, k, i - 1);
            if (k > 0) return new Pt(v, day, k - 1, v.t.length - 1);
            return new Pt(v, day - 1, 86400 / v.period - 1, v.t.length - 1);
        }

        int speed() { return v.spd[i]; }
        int acc() { return v.acc[i]; }
        double lat() { return v.lat[i]; }
        double lng() { return v.lng[i]; }

        /** "m" moving, "i" engine idle, "s" stopped. */
        String state() {
            return v.spd[i] > 0 ? "m" : v.acc[i] == 1 ? "i" : "s";
        }
    }

    static long midnight(long epochDay) {
        return LocalDate.ofEpochDay(epochDay).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static long epochDay(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    /** The point the tracker last sent at 'now' (the track is replayed from local midnight). */
    static Pt current(Vehicle v, long now) {
        long day = epochDay(now);
        long s = Math.min(86399, Math.max(0, (now - midnight(day)) / 1000));
        int k = (int) (s / v.period);
        long off = s - (long) k * v.period;
        int lo = 0, hi = v.t.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (v.t[mid] <= off) lo = mid; else hi = mid - 1;
        }
        Pt p = new Pt(v, day, k, lo);
        return v.t[lo] > off ? p.prev() : p;
    }

    /** All track points with from <= time <= to, in time order. */
    static List<Pt> points(Vehicle v, long from, long to) {
        List<Pt> out = new ArrayList<>();
        if (!v.hasTrack() || to < from) return out;
        int per = 86400 / v.period;
        for (long day = epochDay(from); midnight(day) <= to; day++) {
            for (int k = 0; k < per; k++) {
                for (int i = 0; i < v.t.length; i++) {
                    Pt p = new Pt(v, day, k, i);
                    if (p.time > to) break;
                    if (p.time >= from) out.add(p);
                }
            }
        }
        return out;
    }

    /** Periods of the track between the counters date and the period holding p. */
    private static long periodsSinceCounters(Vehicle v, Pt p) {
        LocalDate ref = LocalDate.parse(v.json.optString("counters_date", "2026-01-01"));
        return (p.day - ref.toEpochDay()) * (86400 / v.period) + p.k;
    }

    /** Odometer in km at time 'at'. */
    static double odometer(Vehicle v, long at) {
        double base = v.json.optDouble("odometer", 0);
        if (!v.hasTrack()) return base;
        Pt p = current(v, at);
        return base + periodsSinceCounters(v, p) * v.periodKm + v.cumKm[p.i];
    }

    /** Engine seconds at time 'at'. */
    static long engineSeconds(Vehicle v, long at) {
        double base = v.json.optDouble("engine_hours", 0) * 3600;
        if (!v.hasTrack()) return (long) base;
        Pt p = current(v, at);
        double running = p.acc() == 1 ? (at - p.time) / 1000.0 : 0;
        return (long) (base + periodsSinceCounters(v, p) * v.periodEng + v.cumEng[p.i] + running);
    }

    /** When the state the vehicle is in at 'now' began. */
    static long stateSince(Vehicle v, long now) {
        Pt p = current(v, now);
        String st = p.state();
        Pt start = p;
        for (int n = 0; n < v.t.length * (86400 / v.period); n++) {
            Pt q = start.prev();
            if (!q.state().equals(st)) break;
            start = q;
        }
        return start.time;
    }

    // ------------------------------------------------------------------ stops and drives

    /** Stops (runs of speed 0 lasting at least minStopSec) and the drives between them. */
    static final class Trips {
        final List<int[]> stops = new ArrayList<>();   // {from index, to index}
        final List<int[]> drives = new ArrayList<>();  // {from, to, stop before or -1, stop after or -1}
    }

    static Trips trips(List<Pt> r, long minStopSec) {
        Trips tr = new Trips();
        int n = r.size();
        for (int a = 0; a < n; ) {
            if (r.get(a).speed() > 0) { a++; continue; }
            int b = a;
            while (b + 1 < n && r.get(b + 1).speed() == 0) b++;
            if ((r.get(b).time - r.get(a).time) / 1000 >= minStopSec) tr.stops.add(new int[]{a, b});
            a = b + 1;
        }
        int from = 0, before = -1;
        for (int s = 0; s <= tr.stops.size(); s++) {
            int to = s < tr.stops.size() ? tr.stops.get(s)[0] : n - 1;
            boolean moves = false;
            for (int i = from; i <= to && i < n; i++) moves |= r.get(i).speed() > 0;
            if (moves && to > from) tr.drives.add(new int[]{from, to, before, s < tr.stops.size() ? s : -1});
            if (s < tr.stops.size()) {
                from = tr.stops.get(s)[1];
                before = s;
            }
        }
        return tr;
    }

    /** Figures of the points r[from..to]. */
    static final class Figures {
        double km, fuel, fillings;
        long moveSec, stopSec, engineSec, idleSec;
        int top, stops, overspeeds;

        double avgSpeed() {
            return moveSec == 0 ? 0 : km / (moveSec / 3600.0);
        }
    }

    static Figures figures(List<Pt> r, int from, int to, double limit) {
        Figures f = new Figures();
        for (int i = Math.max(from, 0); i <= to && i < r.size(); i++) {
            Pt p = r.get(i);
            f.top = Math.max(f.top, p.speed());
            if (p.speed() > limit && (i == from || r.get(i - 1).speed() <= limit)) f.overspeeds++;
            if (i == from) continue;
            Pt q = r.get(i - 1);
            long dt = (p.time - q.time) / 1000;
            f.km += km(q.lat(), q.lng(), p.lat(), p.lng());
            if (q.acc() == 1) f.engineSec += dt;
            if (q.acc() == 1 && q.speed() == 0 && p.speed() == 0) f.idleSec += dt;
            double fq = q.v.fuel(q.i), fp = p.v.fuel(p.i);
            if (!Double.isNaN(fq) && !Double.isNaN(fp)) {
                if (fp < fq) f.fuel += fq - fp; else f.fillings += fp - fq;
            }
        }
        return f;
    }

    /** Figures of a whole range, with its stops and drives. */
    static Figures summary(List<Pt> r, Trips tr, double limit) {
        Figures f = figures(r, 0, r.size() - 1, limit);
        for (int[] d : tr.drives) f.moveSec += (r.get(d[1]).time - r.get(d[0]).time) / 1000;
        for (int[] s : tr.stops) f.stopSec += (r.get(s[1]).time - r.get(s[0]).time) / 1000;
        f.stops = tr.stops.size();
        return f;
    }

    // ------------------------------------------------------------------ events

    static final class Event {
        final Pt p;
        final String desc;

        Event(Pt p, String desc) {
            this.p = p;
            this.desc = desc;
        }

        /** Stable id: local day, vehicle, period and point, so the same event keeps its id. */
        String id() {
            return String.valueOf(((p.day * 10 + p.v.index) * 100 + p.k) * 10000 + p.i);
        }
    }

    /** The event raised at point p (compared with the point before it), or null. */
    static String eventAt(Pt p) {
        Pt q = p.prev();
        if (q.acc() == 0 && p.acc() == 1) return "Ignition on";
        if (q.acc() == 1 && p.acc() == 0) return "Ignition off";
        double limit = p.v.speedLimit;
        if (p.speed() > limit && q.speed() <= limit) return "Overspeed (" + p.speed() + " km/h)";
        return null;
    }

    /** Events of the vehicles between from and to, newest first. */
    static List<Event> events(List<Vehicle> vs, long from, long to) {
        List<Event> out = new ArrayList<>();
        for (Vehicle v : vs) {
            for (Pt p : points(v, from, to)) {
                String d = eventAt(p);
                if (d != null) out.add(new Event(p, d));
            }
        }
        Collections.sort(out, (a, b) -> a.p.time != b.p.time ? Long.compare(b.p.time, a.p.time) : b.id().compareTo(a.id()));
        return out;
    }

    /** The event with this id, or null when there is none at that point. */
    Event event(String id) {
        try {
            long n = Long.parseLong(id.trim());
            int i = (int) (n % 10000);
            n /= 10000;
            int k = (int) (n % 100);
            n /= 100;
            int vi = (int) (n % 10);
            long day = n / 10;
            for (Vehicle v : vehicles.values()) {
                if (v.index == vi && v.hasTrack() && i < v.t.length && k < 86400 / v.period) {
                    Pt p = new Pt(v, day, k, i);
                    String d = eventAt(p);
                    return d == null ? null : new Event(p, d);
                }
            }
        } catch (NumberFormatException e) {
            // not an id of ours
        }
        return null;
    }

    // ------------------------------------------------------------------ places

    /** Name of the nearest place within the address radius, or null. */
    String place(double lat, double lng) throws JSONException {
        JSONArray places = data.getJSONArray("places");
        String best = null;
        double bestKm = radiusKm;
        for (int i = 0; i < places.length(); i++) {
            JSONObject pl = places.getJSONObject(i);
            double d = km(lat, lng, pl.getDouble("lat"), pl.getDouble("lng"));
            if (d <= bestKm) {
                bestKm = d;
                best = pl.getString("name");
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ helpers

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Piecewise linear calibration [{x, y}, ...] (x ascending); clamps outside the table. */
    static double calibrate(JSONArray cal, double raw) {
        if (cal == null || cal.length() == 0) return raw;
        double px = cal.optJSONObject(0).optDouble("x"), py = cal.optJSONObject(0).optDouble("y");
        if (raw <= px) return py;
        for (int i = 1; i < cal.length(); i++) {
            double x = cal.optJSONObject(i).optDouble("x"), y = cal.optJSONObject(i).optDouble("y");
            if (raw <= x) return py + (raw - px) * (y - py) / (x - px);
            px = x;
            py = y;
        }
        return py;
    }

    /** Sensor formulas of the form x, x/N, x*N, x+N, x-N. */
    static double formula(String f, double x) {
        String s = f.replace(" ", "");
        if (s.isEmpty() || s.equals("x") || s.length() < 3 || s.charAt(0) != 'x') return x;
        double n;
        try {
            n = Double.parseDouble(s.substring(2));
        } catch (NumberFormatException e) {
            return x;
        }
        switch (s.charAt(1)) {
            case '/': return x / n;
            case '*': return x * n;
            case '+': return x + n;
            case '-': return x - n;
            default: return x;
        }
    }

    static String ts(long millis) {
        return TS.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (local time); -1 when unreadable. */
    static long parseTime(String s) {
        s = s == null ? "" : s.trim();
        try {
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (s.length() == 16) s = s + ":00";
            return LocalDateTime.parse(s, TS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** "1 h 2 min 3 s", "2 min 3 s" or "3 s" (what Helper.parseDuration reads). */
    static String duration(long sec) {
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        if (h > 0) return h + " h " + m + " min " + s + " s";
        if (m > 0) return m + " min " + s + " s";
        return s + " s";
    }

    /** "3 d 2 h 5 min", "2 h 5 min" or "5 min", for the state strings. */
    static String since(long sec) {
        long d = sec / 86400, h = sec % 86400 / 3600, m = sec % 3600 / 60;
        if (d > 0) return d + " d " + h + " h " + m + " min";
        if (h > 0) return h + " h " + m + " min";
        return m + " min";
    }

    static String num(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
        return String.valueOf(d);
    }
}
