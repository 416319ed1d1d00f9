// Stand-in for the outside hosts the app talks to, which cannot be reached here:
//   http://server-one.example and http://server-two.example  the GPS server (same data; server two
//                                                             answers the object settings as
//                                                             one-element arrays)
//   https://203.0.113.10                                      push-token registry
//   https://geocoder.example/sendMail                         support mail
//   http://api.openweathermap.org, http://openweathermap.org  weather and its icons
// It is an HTTP proxy on 127.0.0.1 (the JVM reaches it through http.proxyHost/https.proxyHost; for
// https it answers CONNECT and serves the request inside TLS with target/stub-tls.jks). It routes by
// host and computes every answer from stubs/standin-data.json, its clock and the request; what
// requests change (passwords, settings, tokens, commands, mails, sessions) is kept while it runs.
// Nothing leaves the machine.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import standin.Fleet.Pt;
import standin.Fleet.Vehicle;

/**
 * Listens on a loopback socket, reads one HTTP request per connection and answers it from the host
 * switch in handle. A CONNECT gets a 200 reply; then exactly one request is read and answered over
 * a server-side TLS socket layered on that same connection, instead of tunnelling the bytes onward
 * as a real HTTP proxy does. All state that requests change lives in this object's maps: user
 * entries, sessions, push tokens, queued commands and mails. handle and the public accessors are
 * synchronized on this instance. Every time-dependent answer reads now(), which gives either the
 * frozen value or real time plus the offset. start() makes one instance per JVM.
 */
public final class StandInServer {
    private static final String SESSION_COOKIE = "PHPSESSID";
    private static final long EVENT_DAYS = 7;
    private static StandInServer instance;

    private final ServerSocket server;
    private final Fleet fleet;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();   // lower-case username -> user entry
    private final Map<String, String> sessions = new HashMap<>();          // session id -> username
    private final Map<String, Set<String>> tokens = new HashMap<>();       // user_id -> push tokens
    private final Map<String, List<String>> commands = new HashMap<>();    // imei -> queued GPRS commands
    private final List<Map<String, String>> mails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile long frozenClock = -1, clockOffset;
    private SSLSocketFactory tls;

    private StandInServer(int port, String dataPath) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        fleet = new Fleet(data);
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = new JSONObject(us.getJSONObject(i).toString());
            users.put(u.getString("username").toLowerCase(Locale.US), u);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(this::acceptLoop, "standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    // ------------------------------------------------------------------ public surface

    /** Starts the stand-in once in this JVM (port: standin.port, else http.proxyPort, else 18080). */
    public static synchronized StandInServer start() {
        if (instance == null) {
            int port = Integer.getInteger("standin.port", Integer.getInteger("http.proxyPort", 18080));
            try {
                instance = new StandInServer(port, System.getProperty("standin.data", "stubs/standin-data.json"));
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in could not start on 127.0.0.1:" + port, e);
            } catch (JSONException e) {
                throw new IllegalStateException("stand-in data unreadable", e);
            }
        }
        return instance;
    }

    /** Runs the stand-in by hand on 127.0.0.1 until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("stand-in listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every session expires: later calls without a new login get an empty 200 body. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    /** The stand-in's clock (epoch millis); real time unless set. */
    public long now() {
        long f = frozenClock;
        return f >= 0 ? f : System.currentTimeMillis() + clockOffset;
    }

    /** Sets the clock to this time and holds it there (advanceClock moves it on). */
    public void setClock(long millis) {
        frozenClock = millis;
    }

    /** Moves the clock on (or back, with a negative amount). */
    public synchronized void advanceClock(long millis) {
        if (frozenClock >= 0) frozenClock += millis; else clockOffset += millis;
    }

    /** Back to real time. */
    public synchronized void resetClock() {
        frozenClock = -1;
        clockOffset = 0;
    }

    /** Push tokens the registry holds for this user_id. */
    public synchronized Set<String> tokens(String userId) {
        Set<String> t = tokens.get(userId);
        return t == null ? Collections.<String>emptySet() : new LinkedHashSet<>(t);
    }

    /** GPRS commands queued for this IMEI, oldest first. */
    public synchronized List<String> commands(String imei) {
        List<String> c = commands.get(imei);
        return c == null ? Collections.<String>emptyList() : new ArrayList<>(c);
    }

    /** Support mails kept (fields name, phone, email_id, user_id, problem). */
    public synchronized List<Map<String, String>> mails() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : mails) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /** A user's current setting (timezone, language, ...) or "password"; null for an unknown user. */
    public synchronized String userSetting(String username, String key) {
        JSONObject u = users.get(username.toLowerCase(Locale.US));
        if (u == null) return null;
        return key.equals("password") ? u.optString("password") : u.optJSONObject("settings").optString(key, null);
    }

    // ------------------------------------------------------------------ connections

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request rq = Request.read(in);
            if (rq == null) return;
            if (rq.method.equals("CONNECT")) {
                String host = rq.target.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                try (SSLSocket ssl = (SSLSocket) tls().createSocket(s, host, s.getPort(), true)) {
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    Request inner = Request.read(new BufferedInputStream(ssl.getInputStream()));
                    if (inner == null) return;
                    if (inner.host.isEmpty()) inner.host = host;
                    respond(ssl.getOutputStream(), inner);
                }
                return;
            }
            respond(s.getOutputStream(), rq);
        } catch (Exception e) {
            // the client went away or the TLS handshake failed; nothing to answer
        }
    }

    private void respond(OutputStream out, Request rq) throws IOException {
        Response r;
        try {
            r = handle(rq);
        } catch (Exception e) {
            r = new Response(500, "text/plain; charset=UTF-8", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 and 404, such as 400, 500 or 502, is sent with the reason
        // phrase "Error" rather than its standard HTTP phrase (for example "Bad Gateway"); clients
        // go by the code.
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : r.status == 404 ? " Not Found" : " Error")
                .append("\r\nContent-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\n");
        if (r.cookie != null) h.append("Set-Cookie: ").append(r.cookie).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body);
        out.flush();
    }

    private synchronized SSLSocketFactory tls() throws Exception {
        if (tls == null) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stub-tls.jks"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            tls = ctx.getSocketFactory();
        }
        return tls;
    }

    // ------------------------------------------------------------------ routing

    private synchronized Response handle(Request rq) throws JSONException {
        switch (rq.host) {
            case "server-one.example": return gps(rq, false);
            case "server-two.example": return gps(rq, true);
            case "203.0.113.10": return registry(rq);
            case "geocoder.example": return mail(rq);
            case "api.openweathermap.org": return weather(rq);
            case "openweathermap.org": return icon(rq);
            // An unlisted host gets a 502 text answer from here; a real proxy would forward the
            // request to that host.
            default: return Response.text(502, "stand-in: no such host " + rq.host);
        }
    }

    private Response gps(Request rq, boolean serverTwo) throws JSONException {
        String cmd = rq.p("cmd");
        if (rq.path.equals("/func/fn_connect.php")) return login(rq);
        String user = sessions.get(rq.cookies.get(SESSION_COOKIE));
        if (user == null) return Response.text(200, "");          // session expired
        JSONObject u = users.get(user);
        long now = now();
        switch (rq.path) {
            case "/func/fn_settings.objects.php":
                JSONObject settings = new JSONObject();
                for (Vehicle v : own(u)) {
                    JSONObject o = objectSettings(v, now);
                    settings.put(v.imei, serverTwo ? new JSONArray().put(o) : o);
                }
                return json(settings);
            case "/func/fn_objects.php":
                JSONObject objects = new JSONObject();
                for (Vehicle v : own(u)) objects.put(v.imei, objectData(v, now));
                return json(objects);
            case "/func/fn_settings.php":
                return userSettings(u, rq);
            case "/func/fn_lng.php":
                JSONObject langs = fleet.data.getJSONObject("languages");
                JSONObject lang = langs.optJSONObject(u.getJSONObject("settings").optString("language"));
                return json(lang != null ? lang : langs.getJSONObject("english"));
            case "/tools/gc_post.php":
                String place = fleet.place(number(rq.p("lat")), number(rq.p("lng")));
                return Response.text(200, place == null ? "\"\"" : Docs.esc(place));
            case "/func/fn_history.php":
                return history(u, rq, now);
            case "/func/fn_reports.gen.php":
                List<Vehicle> vs = new ArrayList<>();
                for (String imei : rq.p("imei").split(",")) {
                    Vehicle v = ownVehicle(u, imei.trim());
                    if (v != null) vs.add(v);
                }
                String html = Docs.report(fleet, vs, rq.params, now, u.getJSONObject("settings").optString("currency", "EUR"));
                return Response.text(200, Docs.esc(html));  // the report's markup as text, as the client reads it
            case "/func/fn_saveas.php":
                String content = rq.p("content");
                switch (rq.p("format")) {
                    case "pdf": return new Response(200, "application/pdf", Docs.pdf(content));
                    case "xls": return new Response(200, "application/vnd.ms-excel", Docs.sheet(content));
                    default: return new Response(200, "text/html; charset=UTF-8", content.getBytes(StandardCharsets.UTF_8));
                }
            case "/func/fn_cmd.php":
                Vehicle target = ownVehicle(u, rq.p("imei"));
                if (target == null || !cmd.equals("exec_cmd_gprs")) return Response.text(404, "");
                List<String> queue = commands.get(target.imei);
                if (queue == null) commands.put(target.imei, queue = new ArrayList<>());
                queue.add(rq.p("cmd_"));
                return Response.text(200, "OK");
            case "/func/fn_events.php":
                return events(u, rq, now);
            case "/func/fn_billing.php":
                return Response.text(200, Docs.billing(fleet.data.getJSONArray("billing_plans")));
            default:
                return Response.text(404, "");
        }
    }

    private Response login(Request rq) throws JSONException {
        JSONObject u = users.get(rq.p("username").trim().toLowerCase(Locale.US));
        if (!rq.p("cmd").equals("login") || u == null || !u.getString("password").equals(rq.p("password"))) {
            return Response.text(200, "ERROR");
        }
        String id = new java.math.BigInteger(130, random).toString(32);
        sessions.put(id, u.getString("username").toLowerCase(Locale.US));
        Response r = Response.text(200, "OK");
        r.cookie = SESSION_COOKIE + "=" + id + "; path=/";
        return r;
    }

    private List<Vehicle> own(JSONObject u) throws JSONException {
        List<Vehicle> out = new ArrayList<>();
        JSONArray imeis = u.getJSONArray("objects");
        for (int i = 0; i < imeis.length(); i++) {
            Vehicle v = fleet.vehicles.get(imeis.getString(i));
            if (v != null) out.add(v);
        }
        return out;
    }

    private Vehicle ownVehicle(JSONObject u, String imei) throws JSONException {
        for (Vehicle v : own(u)) if (v.imei.equals(imei)) return v;
        return null;
    }

    // ------------------------------------------------------------------ GPS server answers

    private JSONObject objectSettings(Vehicle v, long now) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", v.name);
        if (v.json.has("sensors")) o.put("sensors", v.json.getJSONObject("sensors"));
        o.put("sim_number", v.json.optString("sim_number"));
        o.put("model", v.json.optString("model"));
        o.put("vin", v.json.optString("vin"));
        o.put("object_expire_dt", expiry(v, now));
        o.put("device", v.json.optString("device"));
        o.put("plate_number", v.json.optString("plate_number"));
        o.put("odometer", String.valueOf(Math.round(Fleet.odometer(v, now))));
        return o;
    }

    /** The stored expiry date, or for a subscription the end of the running period on the clock's date. */
    private static String expiry(Vehicle v, long now) throws JSONException {
        JSONObject sub = v.json.optJSONObject("subscription");
        if (sub == null) return v.json.optString("object_expire_dt");
        java.time.LocalDate start = java.time.LocalDate.parse(sub.getString("start"));
        int period = sub.getInt("period_days");
        long days = Fleet.epochDay(now) - start.toEpochDay();
        long periods = days < 0 ? 1 : days / period + 1;
        return start.plusDays(periods * period).toString();
    }

    private JSONObject objectData(Vehicle v, long now) throws JSONException {
        JSONObject o = new JSONObject();
        if (!v.hasTrack()) {   // a tracker that has never reported
            o.put("st", "off").put("ststr", "Offline").put("cn", "0")
                    .put("o", String.valueOf(Math.round(Fleet.odometer(v, now))))
                    .put("eh", String.valueOf(Fleet.engineSeconds(v, now))).put("d", new JSONArray());
            return o;
        }
        Pt p = Fleet.current(v, now);
        String st = p.state();
        String label = st.equals("m") ? "Moving " : st.equals("i") ? "Idle " : "Stopped ";
        o.put("st", st);
        o.put("ststr", label + Fleet.since((now - Fleet.stateSince(v, now)) / 1000));
        o.put("cn", "2");
        o.put("o", String.valueOf(Math.round(Fleet.odometer(v, now))));
        o.put("eh", String.valueOf(Fleet.engineSeconds(v, now)));
        JSONObject params = new JSONObject().put("acc", String.valueOf(p.acc()));
        for (int k = 0; k < v.params.length; k++) params.put(v.params[k], Fleet.num(v.pv[p.i][k]));
        o.put("d", new JSONArray().put(new JSONArray().put(Fleet.ts(now)).put(Fleet.ts(p.time))
                .put(Fleet.num(p.lat())).put(Fleet.num(p.lng())).put(String.valueOf(v.alt[p.i]))
                .put(String.valueOf(v.ang[p.i])).put(String.valueOf(p.speed())).put(params)));
        return o;
    }

    private static final String[] USER_FIELDS = {"timezone", "sms_gateway", "sms_gateway_type", "sms_gateway_url",
            "sms_gateway_identifier", "chat_notify", "map_sp", "map_is", "map_rc", "map_rhc", "od", "language",
            "unit_distance", "unit_capacity", "unit_temperature", "currency", "dst", "dst_start", "dst_end"};
    private static final String[] USER_OBJECTS = {"groups_collapsed", "ohc", "info"};

    private Response userSettings(JSONObject u, Request rq) throws JSONException {
        JSONObject s = u.getJSONObject("settings");
        switch (rq.p("cmd")) {
            case "load_user_data":
                return json(s);
            case "save_user_language":
                if (rq.p("language").isEmpty()) return Response.text(200, "ERROR");
                s.put("language", rq.p("language"));
                return Response.text(200, "OK");
            case "save_user_settings":
                String oldPw = rq.p("old_password"), newPw = rq.p("new_password");
                boolean change = !oldPw.isEmpty() || !newPw.isEmpty();
                if (change && !oldPw.equals(u.getString("password"))) return Response.text(200, "ERROR_INCORRECT_PASSWORD");
                for (String f : USER_FIELDS) if (rq.params.containsKey(f)) s.put(f, rq.p(f));
                String[] units = rq.p("units").split(",");
                if (units.length == 3) {
                    s.put("unit_distance", units[0]).put("unit_capacity", units[1]).put("unit_temperature", units[2]);
                }
                for (String f : USER_OBJECTS) {
                    try {
                        if (rq.params.containsKey(f)) s.put(f, new JSONObject(rq.p(f)));
                    } catch (JSONException e) {
                        // not an object: the old value stays
                    }
                }
                if (change && !newPw.isEmpty()) u.put("password", newPw);
                return Response.text(200, "OK");
            default:
                return Response.text(200, "ERROR");
        }
    }

    private Response history(JSONObject u, Request rq, long now) throws JSONException {
        Vehicle v = ownVehicle(u, rq.p("imei"));
        long from = Fleet.parseTime(rq.p("dtf")), to = Math.min(Fleet.parseTime(rq.p("dtt")), now);
        List<Pt> r = v == null || from < 0 ? new ArrayList<Pt>() : Fleet.points(v, from, to);
        Fleet.Trips tr = Fleet.trips(r, 60 * (long) number(rq.p("min_stop_duration"), 1));
        Fleet.Figures f = Fleet.summary(r, tr, v == null ? 0 : v.speedLimit);
        JSONArray route = new JSONArray(), stops = new JSONArray(), drives = new JSONArray();
        for (Pt p : r) {
            route.put(new JSONArray().put(Fleet.ts(p.time)).put(Fleet.num(p.lat())).put(Fleet.num(p.lng()))
                    .put(String.valueOf(v.alt[p.i])).put(String.valueOf(v.ang[p.i])).put(String.valueOf(p.speed())));
        }
        for (int[] s : tr.stops) {
            Pt a = r.get(s[0]), b = r.get(s[1]);
            stops.put(new JSONArray().put(s[0]).put(s[1]).put(Fleet.num(a.lat())).put(Fleet.num(a.lng()))
                    .put(String.valueOf(v.alt[a.i])).put(String.valueOf(v.ang[a.i])).put(Fleet.ts(a.time))
                    .put(Fleet.ts(b.time)).put(Fleet.duration((b.time - a.time) / 1000)));
        }
        for (int[] d : tr.drives) {
            Pt a = r.get(d[0]), b = r.get(d[1]);
            drives.put(new JSONArray().put(d[0]).put(d[1]).put(d[2]).put(d[3]).put(Fleet.ts(a.time))
                    .put(Fleet.ts(b.time)).put(Fleet.duration((b.time - a.time) / 1000)));
        }
        JSONObject o = new JSONObject();
        o.put("route_length", String.format(Locale.US, "%.2f", f.km));
        o.put("drives_duration", Fleet.duration(f.moveSec));
        o.put("top_speed", String.valueOf(f.top));
        o.put("avg_speed", String.valueOf(Math.round(f.avgSpeed())));
        o.put("route", route).put("stops", stops).put("drives", drives);
        return json(o);
    }

    private Response events(JSONObject u, Request rq, long now) throws JSONException {
        List<Vehicle> vs = own(u);
        switch (rq.p("cmd")) {
            case "load_event_list": {
                List<Fleet.Event> evs = Fleet.events(vs, now - EVENT_DAYS * Fleet.DAY, now);
                int rows = (int) Math.max(1, number(rq.p("rows"), 50)), page = (int) Math.max(1, number(rq.p("page"), 1));
                JSONArray out = new JSONArray();
                for (int i = (page - 1) * rows; i < Math.min(evs.size(), page * rows); i++) {
                    Fleet.Event e = evs.get(i);
                    out.put(new JSONObject().put("id", e.id())
                            .put("cell", new JSONArray().put(Fleet.ts(e.p.time)).put(e.p.v.name).put(e.desc)));
                }
                return json(new JSONObject().put("page", page).put("total", (evs.size() + rows - 1) / rows)
                        .put("records", evs.size()).put("rows", out));
            }
            case "load_event_data": {
                Fleet.Event e = fleet.event(rq.p("event_id"));
                if (e == null || e.p.time > now || !vs.contains(e.p.v)) return json(new JSONObject());
                Vehicle v = e.p.v;
                return json(new JSONObject().put("name", v.name).put("event_desc", e.desc)
                        .put("lat", Fleet.num(e.p.lat())).put("lng", Fleet.num(e.p.lng()))
                        .put("altitude", String.valueOf(v.alt[e.p.i])).put("angle", String.valueOf(v.ang[e.p.i]))
                        .put("dt_tracker", Fleet.ts(e.p.time)).put("speed", String.valueOf(e.p.speed())));
            }
            case "load_last_event": {
                List<Fleet.Event> evs = Fleet.events(vs, now - EVENT_DAYS * Fleet.DAY, now);
                if (evs.isEmpty()) return json(new JSONObject());
                Fleet.Event e = evs.get(0);
                return json(new JSONObject().put("event_id", e.id()).put("name", e.p.v.name)
                        .put("event_desc", e.desc).put("dt_tracker", Fleet.ts(e.p.time)));
            }
            default:
                return Response.text(200, "ERROR");
        }
    }

    // ------------------------------------------------------------------ the other hosts

    private Response registry(Request rq) {
        String user = rq.p("user_id").trim(), token = rq.p("device_id").trim();
        if (user.isEmpty() || token.isEmpty()) return Response.text(200, "ERROR");
        switch (rq.path) {
            case "/storeDeviceId":
                Set<String> t = tokens.get(user);
                if (t == null) tokens.put(user, t = new LinkedHashSet<>());
                t.add(token);
                return Response.text(200, "OK");
            case "/removeDeviceId":
                if (tokens.containsKey(user)) tokens.get(user).remove(token);
                return Response.text(200, "OK");
            default:
                return Response.text(404, "");
        }
    }

    private Response mail(Request rq) throws JSONException {
        if (!rq.path.equals("/sendMail")) return Response.text(404, "");
        Map<String, String> m = new LinkedHashMap<>();
        for (String f : new String[]{"name", "phone", "email_id", "user_id", "problem"}) {
            if (rq.p(f).trim().isEmpty()) return json(new JSONObject().put("error", "All fields are required"));
            m.put(f, rq.p(f));
        }
        mails.add(m);
        return json(new JSONObject().put("success", "Mail sent"));
    }

    private Response weather(Request rq) throws JSONException {
        // The appid key and the units parameter are ignored: any request with numeric lat and lon
        // gets an answer. OpenWeatherMap answers 401 without a valid key, and converts temp for
        // units=metric or imperial, whereas here temp is always the nearest station's stored
        // value.
        if (!rq.path.equals("/data/2.5/weather")) return Response.text(404, "");
        double lat, lon;
        try {
            lat = Double.parseDouble(rq.p("lat"));
            lon = Double.parseDouble(rq.p("lon"));
        } catch (NumberFormatException e) {
            return new Response(400, "application/json; charset=utf-8",
                    "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}".getBytes(StandardCharsets.UTF_8));
        }
        JSONArray stations = fleet.data.getJSONArray("weather_stations");
        JSONObject best = null;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            if (best == null || Fleet.km(lat, lon, s.getDouble("lat"), s.getDouble("lng"))
                    < Fleet.km(lat, lon, best.getDouble("lat"), best.getDouble("lng"))) {
                best = s;
            }
        }
        // The answer carries only coord, weather, main.temp, name and cod, and the description is
        // just main in lower case. OpenWeatherMap's answer also has fields such as wind and
        // main.humidity, and a description text of its own.
        JSONObject o = new JSONObject();
        o.put("coord", new JSONObject().put("lon", lon).put("lat", lat));
        o.put("weather", new JSONArray().put(new JSONObject().put("main", best.getString("main"))
                .put("description", best.getString("main").toLowerCase(Locale.US)).put("icon", best.getString("icon"))));
        o.put("main", new JSONObject().put("temp", best.getDouble("temp")));
        o.put("name", best.getString("name"));
        o.put("cod", "200");
        return json(o);
    }

    private Response icon(Request rq) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/img/w/(\\d\\d[dn])\\.png").matcher(rq.path);
        if (!m.matches()) return Response.text(404, "");
        // octet-stream, not image/png: on the JVM URL.getContent() would hand FetchWeatherDetails an
        // ImageProducer instead of the stream it reads (on Android it gets the stream either way)
        return new Response(200, "application/octet-stream", Docs.png(m.group(1)));
    }

    // ------------------------------------------------------------------ plumbing

    /** JSON answer; '<' and '&' escaped so the client's HTML parse gives the JSON back unchanged. */
    private static Response json(JSONObject o) {
        return Response.text(200, o.toString().replace("<", "\\u003c").replace("&", "\\u0026"));
    }

    private static double number(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double number(String s) {
        return number(s, Double.NaN);
    }

    private static final class Response {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String text) {
            return new Response(status, "text/html; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Request {
        String method, target, host = "", path = "/";
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        static Request read(InputStream in) throws IOException {
            String first = line(in);
            if (first == null || first.isEmpty()) return null;
            Request r = new Request();
            String[] parts = first.split(" ");
            r.method = parts[0].toUpperCase(Locale.US);
            r.target = parts.length > 1 ? parts[1] : "/";
            // When a header appears more than once in one request, only its last value is kept.
            // HTTP would combine the values, so a second Cookie line replaces the first.
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int i = h.indexOf(':');
                if (i > 0) r.headers.put(h.substring(0, i).trim().toLowerCase(Locale.US), h.substring(i + 1).trim());
            }
            if (r.method.equals("CONNECT")) return r;
            byte[] body = body(in, r.headers);
            String t = r.target, query = "";
            int scheme = t.indexOf("://");
            if (scheme > 0) {
                int slash = t.indexOf('/', scheme + 3);
                r.host = slash < 0 ? t.substring(scheme + 3) : t.substring(scheme + 3, slash);
                t = slash < 0 ? "/" : t.substring(slash);
            } else if (r.headers.containsKey("host")) {
                r.host = r.headers.get("host");
            }
            r.host = r.host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
            int q = t.indexOf('?');
            r.path = q < 0 ? t : t.substring(0, q);
            if (q >= 0) query = t.substring(q + 1);
            form(query, r.params);
            String type = r.headers.containsKey("content-type") ? r.headers.get("content-type") : "";
            if (!type.startsWith("multipart/")) form(new String(body, StandardCharsets.UTF_8), r.params);
            String cookie = r.headers.get("cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int e = c.indexOf('=');
                    if (e > 0) r.cookies.put(c.substring(0, e).trim(), c.substring(e + 1).trim());
                }
            }
            return r;
        }

        private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                for (String size = line(in); size != null; size = line(in)) {
                    int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                    if (n == 0) {
                        while (true) {
                            String trailer = line(in);
                            if (trailer == null || trailer.isEmpty()) break;
                        }
                        break;
                    }
                    copy(in, out, n);
                    line(in);
                }
            } else if (headers.containsKey("content-length")) {
                copy(in, out, Integer.parseInt(headers.get("content-length").trim()));
            }
            return out.toByteArray();
        }

        private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
            byte[] buf = new byte[8192];
            while (n > 0) {
                int k = in.read(buf, 0, Math.min(buf.length, n));
                if (k < 0) throw new IOException("body cut short");
                out.write(buf, 0, k);
                n -= k;
            }
        }

        private static String line(InputStream in) throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
            return c == -1 && b.length() == 0 ? null : b.toString();
        }

        private static void form(String s, Map<String, String> into) throws IOException {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int e = pair.indexOf('=');
                String k = e < 0 ? pair : pair.substring(0, e), v = e < 0 ? "" : pair.substring(e + 1);
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
    }
}
