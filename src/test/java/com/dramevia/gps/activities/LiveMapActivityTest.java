/*
 * Drives the live map screen under Robolectric against the StandInServer: each test opens the main
 * screen in demo mode at a chosen clock, reaches LiveMapActivity from a vehicle's card or action
 * sheet, then sets the server clock and idles the main looper until the map's poll shows the
 * expected speed. Dashboard texts, the marker position and the polyline trail are checked against
 * what the server answers, and the map controls are clicked through their views, with the
 * GoogleMap's state read by reflection. Every map goes through open, which swaps the animation
 * handler between building and setup so marker frames advance on the test clock.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveMapActivityTest {
    /**
     * Keys of the per-vehicle objects in the server's load_object_data answer, read by standIn,
     * and the keys ParkingEnablePref is queried with.
     */
    private static final String VAN = "359632104418276";
    private static final String BUS = "359632104418284";
    /**
     * Set in setUp; poll moves its clock so the next request returns the vehicle's state at that
     * moment.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        // Kept in a field so poll can set the clock on the same server TestSupport.server()
        // returns.
        server = TestSupport.server();
    }

    @Test
    public void cardOpensTheLiveMapThatFollowsTheVanThenTheBus() {
        // Track of the van (standin-data.json): it leaves Peenya at 07:33:30 and drives east.
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(7, 34)).get();
        // fromCard clicks the card's live-tracking view and returns the intent MainActivity
        // started, so the map opens with the card's own extras.
        LiveMapActivity map = open(fromCard(main, "DELIVERY VAN", R.id.live_tracking_linearLayout)).get();
        assertEquals("DELIVERY VAN", text(map, R.id.name_textView));
        poll(map, TestSupport.today(7, 34), "40 KM/H");
        // fuel1 2197.3 through the van's calibration (1600 -> 35 L, 2400 -> 55 L); temp1 204 by x/10
        assertDashboard(map, VAN, "IGNITION : ON", "Moving", "FUEL : 49.93 L", "TEMPERATURE : 20.4 °C");
        // Weather and address are filled in outside the speed poll, so each waits on its own text.
        TestSupport.waitUntil("the weather", () -> text(map, R.id.weather_textView).equals("24.6°C"));
        map.findViewById(R.id.ll_address).performClick();
        TestSupport.waitUntil("the address", () -> text(map, R.id.txt_view_address).equals("Peenya Industrial Area, Bengaluru 560058"));

        // Point count before the next poll; a new position must add points to the trail, checked
        // once the marker has arrived.
        int trail = map.polyline.getPoints().size();
        poll(map, TestSupport.today(7, 36), "42 KM/H");
        assertDashboard(map, VAN, "IGNITION : ON", "Moving", "FUEL : 49.76 L", "TEMPERATURE : 19.6 °C");
        // Waits until the animation has carried the marker to the new fix, within 1e-6 degrees on
        // each axis.
        markerReaches(map, 13.02806, 77.537573);
        assertTrue(map.polyline.getPoints().size() > trail);

        // Parked at Sampige Road with the ignition off since 07:44:37: the trail stops growing.
        poll(map, TestSupport.today(7, 50), "0 KM/H");
        assertDashboard(map, VAN, "IGNITION : OFF", "Stopped", "TEMPERATURE : 16.2 °C");
        // The first 10 s lets any running animation and pending poll finish; the count taken after
        // it must then hold through another 10 s, two 5 s polls, while the van stands.
        idle(10000);
        trail = map.polyline.getPoints().size();
        idle(10000);
        assertEquals(trail, map.polyline.getPoints().size());

        // The switch button lists the vehicles; item 1 is the bus, and choosing it starts a new
        // LiveMapActivity, opened through open so its animation handler is replaced too.
        map.findViewById(R.id.fab_switch).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Bus line 7", chooser.getItems()[1].toString());
        chooser.clickOnItem(1);
        LiveMapActivity bus = open(shadowOf(map).getNextStartedActivity()).get();
        assertEquals("BUS LINE 7", text(bus, R.id.name_textView));
        // The bus leaves Majestic at 08:07:30 (its track repeats every two hours).
        poll(bus, TestSupport.today(8, 10), "37 KM/H");
        assertDashboard(bus, BUS, "IGNITION : ON", "Moving", "BATT : 98 %");
        markerReaches(bus, 12.990493, 77.578368);
    }

    @Test
    public void aNewMoveTakesTheMarkerOverFromTheOneStillRunning() {
        // 07:40:07 and 07:43:07: the van drives towards Sampige Road, where it stands from 07:44:37.
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(7, 40) + 7000).get();
        LiveMapActivity map = open(fromCard(main, "DELIVERY VAN", R.id.live_tracking_linearLayout)).get();
        poll(map, TestSupport.today(7, 40) + 7000, "40 KM/H");
        // The next poll, 5 s into the 10 s move, brings the 07:43:07 position; then the van stands.
        poll(map, TestSupport.today(7, 43) + 7000, "37 KM/H");
        poll(map, TestSupport.today(7, 50), "0 KM/H");
        markerReaches(map, 13.004064, 77.570287);
    }

    @Test
    public void sheetOpensTheLiveMapWhoseControlsWork() {
        // At 07:40:07 the van is more than 2 km from every place of the stand-in.
        long clock = TestSupport.today(7, 40) + 7000;
        MainActivity main = TestSupport.openMainAsDemoAt(clock).get();
        // The action sheet's map item builds its own intent, taken back from MainActivity's
        // started activities.
        TestSupport.actionSheet(main, "DELIVERY VAN").findViewById(R.id.ll_map).performClick();
        LiveMapActivity map = open(shadowOf(main).getNextStartedActivity()).get();
        poll(map, clock, "40 KM/H");
        map.findViewById(R.id.ll_address).performClick();
        // With no place nearby the address view falls back to R.string.address_not_available.
        TestSupport.waitUntil("no address", () -> text(map, R.id.txt_view_address).equals(map.getString(R.string.address_not_available)));

        GoogleMap googleMap = googleMap(map);
        map.findViewById(R.id.fab_traffic_button).performClick();
        // The map's private trafficEnabled and mapType fields are read by reflection to see what
        // each button set.
        assertTrue(ReflectionHelpers.<Boolean>getField(googleMap, "trafficEnabled"));
        map.findViewById(R.id.fab_traffic_button).performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(googleMap, "trafficEnabled"));
        chooseMapType(map, R.id.hybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) ReflectionHelpers.<Integer>getField(googleMap, "mapType"));
        // On the hybrid map the speed text is expected in Color.RED.
        assertEquals(Color.RED, ((TextView) map.findViewById(R.id.speed_textView)).getCurrentTextColor());
        chooseMapType(map, R.id.terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, (int) ReflectionHelpers.<Integer>getField(googleMap, "mapType"));

        // ParkingEnablePref is kept per IMEI: enabling parking on the van's map must leave the bus
        // off.
        ParkingEnablePref parking = new ParkingEnablePref();
        map.findViewById(R.id.fab_parking).performClick();
        assertTrue(parking.getParkingEnable(VAN));
        assertFalse(parking.getParkingEnable(BUS));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the dialog's root layout closes it.
        dialog.findViewById(R.id.rootRelativeLayout).performClick();
        assertFalse(dialog.isShowing());
        // A second click on the same button turns parking off again.
        map.findViewById(R.id.fab_parking).performClick();
        assertFalse(parking.getParkingEnable(VAN));

        // Directions open Google Maps with the van's current coordinates as destination; street
        // view below uses the same coordinates.
        map.findViewById(R.id.fab_direction).performClick();
        Intent directions = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?daddr=13.015351,77.556005", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        map.findViewById(R.id.fab_street).performClick();
        assertEquals("google.streetview:cbll=13.015351,77.556005", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void myLocationAsksForThePermissionThenMovesToTheDeviceOrOpensTheSettings() {
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(7, 25)).get();
        ActivityController<LiveMapActivity> controller = open(fromCard(main, "DELIVERY VAN", R.id.live_tracking_linearLayout));
        LiveMapActivity map = controller.get();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Opening the map requests both location permissions with code 1001; the test answers that
        // request itself through onRequestPermissionsResult.
        assertEquals(1001, shadowOf(map).getLastRequestedPermission().requestCode);
        map.onRequestPermissionsResult(1001, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Requires location permission to be granted", ShadowToast.getTextOfLatestToast());

        shadowOf(Application.getApp()).grantPermissions(location);
        // After granting, idling lets the activity be replaced: controller.get() then returns a
        // new instance, and the rest of the test uses it.
        map.onRequestPermissionsResult(1001, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(0);
        LiveMapActivity granted = controller.get();
        assertTrue(granted != map);

        LocationManager locationManager = (LocationManager) granted.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled and a simulated fix, the my-location button moves the camera target to
        // that fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(12.9716);
        device.setLongitude(77.5946);
        shadowOf(locationManager).simulateLocation(device);
        myLocationButton(granted).performClick();
        idle(0);
        assertEquals(new LatLng(12.9716, 77.5946), googleMap(granted).getCameraPosition().target);

        // With GPS disabled the same button starts the location-source settings for a result with
        // code 20001.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        myLocationButton(granted).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(granted).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(20001, settings.requestCode);
    }

    /**
     * Starts the live map with the intent its caller built. The marker animation reposts itself
     * with no delay, and Robolectric's clock stands still while its looper runs: its frames are put
     * 16 ms apart on the test clock, as on a device.
     */
    private static ActivityController<LiveMapActivity> open(Intent intent) {
        ActivityController<LiveMapActivity> controller = Robolectric.buildActivity(LiveMapActivity.class, intent);
        // Assigned after buildActivity creates the activity but before setup runs its lifecycle,
        // so frames posted from then on go through the test handler.
        controller.get().animHandler = TestSupport.framesApart();
        return controller.setup();
    }

    /** Sets the stand-in's clock and runs the map's 5 s poll until the dashboard shows that speed. */
    private void poll(LiveMapActivity map, long clock, String speed) {
        server.setClock(clock);
        // Each check advances the looper by 500 ms, so every tenth check crosses one 5 s poll; the
        // wait ends only when the speed text matches, meaning the new dashboard is on screen.
        TestSupport.waitUntil("the dashboard at " + speed, () -> {
            idle(500);
            return text(map, R.id.txt_popup_speed).equals(speed);
        });
    }

    private static void markerReaches(LiveMapActivity map, double lat, double lng) {
        TestSupport.waitUntil("the marker at " + lat + "," + lng, () -> {
            idle(1000);
            LatLng at = marker(map).getPosition();
            return Math.abs(at.latitude - lat) < 1e-6 && Math.abs(at.longitude - lng) < 1e-6;
        });
    }

    /**
     * Checks the fixed fields, then the sensor rows, whose second child holds the text: the shown
     * rows must contain each given sensor and the server time, taken from the first element of the
     * first entry of the vehicle's "d" array. containsAll allows extra rows; the odometer is
     * compared with the vehicle's "o" value.
     */
    private static void assertDashboard(LiveMapActivity map, String imei, String ignition, String state, String... sensors) {
        assertEquals("GPS : ON", text(map, R.id.gps_text));
        assertEquals(ignition, text(map, R.id.ign_text));
        assertTrue(text(map, R.id.txt_duration), text(map, R.id.txt_duration).startsWith(state + " since "));
        assertEquals(standIn(imei).optString("o") + " KM", text(map, R.id.txt_popup_odometer));
        ArrayList<String> shown = new ArrayList<>();
        LinearLayout rows = map.findViewById(R.id.sensors_linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        ArrayList<String> expected = new ArrayList<>(Arrays.asList(sensors));
        expected.add("Server Time : " + standIn(imei).optJSONArray("d").optJSONArray(0).optString(0));
        assertTrue(shown.toString(), shown.containsAll(expected));
    }

    /** What the stand-in answers now for this vehicle (fn_objects.php, in the app's session). */
    private static JSONObject standIn(String imei) {
        // Posts load_object_data with the app's saved login cookie, so the answer matches what the
        // app's own poll receives; any failure becomes an AssertionError and fails the test there.
        try {
            String body = Jsoup.connect("http://server-one.example/func/fn_objects.php")
                    .cookies(new LoginSettings(Application.getApp()).getCookie_var())
                    .data("cmd", "load_object_data").ignoreContentType(true).post().text();
            return new JSONObject(body).getJSONObject(imei);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the given view in the vehicle's card and returns the intent MainActivity started from
     * it.
     */
    private static Intent fromCard(MainActivity main, String name, int viewId) {
        TestSupport.card(main, name).findViewById(viewId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(LiveMapActivity map, int id) {
        return TestSupport.text(map.getWindow().getDecorView(), id);
    }

    private static GoogleMap googleMap(LiveMapActivity map) {
        // found[0] is set only if the callback runs within getMapAsync; otherwise null is
        // returned.
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map2)).getMapAsync(m -> found[0] = m);
        return found[0];
    }

    /** Opens the map-type menu and clicks its item with that id in the popup's list. */
    private static void chooseMapType(LiveMapActivity map, int itemId) {
        map.findViewById(R.id.fab_maps).performClick();
        idle(0);
        // The menu opens as a new window; the last view the window manager holds is taken as that
        // popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(map.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView list = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                // Clicks the matching row, passing the item id as the click's id argument; a
                // missing id fails below.
                list.performItemClick(list.getChildAt(i), i, itemId);
                return;
            }
        }
        throw new AssertionError("no such map type");
    }

    /**
     * Depth-first search that returns the first ListView under view, or null when there is none.
     */
    private static ListView listIn(View view) {
        ListView list = view instanceof ListView ? (ListView) view : null;
        for (int i = 0; list == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            list = listIn(((ViewGroup) view).getChildAt(i));
        }
        return list;
    }

    private static View myLocationButton(LiveMapActivity map) {
        ArrayList<View> found = new ArrayList<>();
        // The map's my-location button is found by its content description; the first match is
        // used, and get(0) throws if there is none.
        map.getWindow().getDecorView().findViewsWithText(found, "My location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static Marker marker(LiveMapActivity map) {
        // TestSupport.marker reads the marker from the map fragment.
        return TestSupport.marker(map.getSupportFragmentManager().findFragmentById(R.id.map2));
    }
}
