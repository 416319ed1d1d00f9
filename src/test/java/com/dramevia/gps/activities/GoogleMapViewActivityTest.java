package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.fragments.VehicleBottomSheetFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapViewActivityTest {
    private static final String VAN = "359632104418276", BUS = "359632104418284", TIPPER = "359632104418292";

    @Test
    public void markerPerVehicleMovesWithPollsAndATapOpensItsSheet() {
        // 08:01: the van idles at Sampige Road, the bus stands at Majestic, the truck idles at its
        // yard; the spare car has never reported a position.
        GoogleMapViewActivity screen = openMap(TestSupport.openMainAsDemoAt(TestSupport.today(8, 1))).get();
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map1);
        ViewGroup mapView = (ViewGroup) fragment.getView();
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);

        Map<String, View> markers = markers(mapView);
        assertEquals(3, markers.size());
        assertTrue(at(markers.get(VAN), 13.0035, 77.571) && at(markers.get(BUS), 12.9767, 77.5713)
                && at(markers.get(TIPPER), 12.889, 77.597));
        // The camera frames them.
        assertEquals(new LatLng((12.889 + 13.0035) / 2, (77.571 + 77.597) / 2).toString(), map[0].getCameraPosition().target.toString());

        // A marker tap opens the action sheet of its vehicle.
        openMapFromSheet(screen, markers.get(VAN), "Delivery van", VAN);
        openMapFromSheet(screen, markers.get(BUS), "Bus line 7", BUS);

        // 08:08: all three move; the next poll (10 s later) moves their markers.
        StandInServer.start().setClock(TestSupport.today(8, 8));
        stepUntil("the markers to move", () -> at(markers.get(VAN), 12.97635, 77.582035)
                && at(markers.get(BUS), 12.980502, 77.573248) && at(markers.get(TIPPER), 12.892508, 77.588511));
    }

    @Test
    public void serverTwoVehiclesAndMarkersMovingAgainAfterComingBack() {
        // Server two's settings are one-element arrays; the fleet has the bus and the truck.
        TestSupport.server().setClock(TestSupport.today(8, 1));
        Intent intent = TestSupport.logIn("fleet@example.com", "fleet456", R.id.server2_radio_button);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        RecyclerView list = main.get().findViewById(R.id.devices_recycler_view);
        TestSupport.waitUntil("the fleet's two vehicles", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ActivityController<GoogleMapViewActivity> screen = openMap(main);
        Map<String, View> markers = markers((ViewGroup) screen.get().getSupportFragmentManager().findFragmentById(R.id.map1).getView());
        assertEquals(2, markers.size());
        assertTrue(at(markers.get(BUS), 12.9767, 77.5713) && at(markers.get(TIPPER), 12.889, 77.597));

        // Both move while the user is away; back on the screen, the polls move their markers.
        screen.pause();
        StandInServer.start().setClock(TestSupport.today(8, 8));
        screen.resume();
        stepUntil("the markers to move", () -> at(markers.get(BUS), 12.980502, 77.573248) && at(markers.get(TIPPER), 12.892508, 77.588511));
    }

    @Test
    public void vehiclesThatNeverReportedGetNoMarker() {
        // The newcomer's only vehicle has never reported a position: the map opens without markers.
        TestSupport.server().setClock(TestSupport.today(8, 1));
        assertEquals(0, markers(openMapAs("newcomer@example.com", "newcomer654", 1)).size());

        // The courier's spare car, listed before the van, has none either; the van's marker moves.
        Map<String, View> markers = markers(openMapAs("courier@example.com", "courier321", 2));
        assertEquals(Collections.singleton(VAN), markers.keySet());
        StandInServer.start().setClock(TestSupport.today(8, 8));
        stepUntil("the van's marker to move", () -> at(markers.get(VAN), 12.97635, 77.582035));
    }

    private static ViewGroup openMapAs(String user, String password, int vehicles) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                TestSupport.logIn(user, password, R.id.server1_radio_button)).setup();
        RecyclerView list = main.get().findViewById(R.id.devices_recycler_view);
        TestSupport.waitUntil("the vehicle list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == vehicles);
        return (ViewGroup) openMap(main).get().getSupportFragmentManager().findFragmentById(R.id.map1).getView();
    }

    /** Opens the all-vehicles map from the main screen's menu, as a user would. */
    private static ActivityController<GoogleMapViewActivity> openMap(ActivityController<MainActivity> controller) {
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_all_vehicles_map, 0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        ActivityController<GoogleMapViewActivity> screen = Robolectric.buildActivity(GoogleMapViewActivity.class, intent);
        ReflectionHelpers.setField(screen.get(), "animHandler", TestSupport.framesApart());
        screen.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void openMapFromSheet(GoogleMapViewActivity screen, View marker, String name, String imei) {
        marker.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VehicleBottomSheetFragment sheet = TestSupport.fragment(screen, VehicleBottomSheetFragment.class);
        assertEquals(name, TestSupport.text(sheet.getView(), R.id.popup_name_text_view));
        sheet.getView().findViewById(R.id.ll_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(LiveMapActivity.class.getName(), live.getComponent().getClassName());
        LatLng at = ((Marker) marker.getTag()).getPosition();
        assertEquals(name + " " + imei + " " + at.latitude + " " + at.longitude, live.getStringExtra("name") + " "
                + live.getStringExtra("imei") + " " + live.getStringExtra("lat") + " " + live.getStringExtra("lng"));
    }

    /** The marker views on the map, by the IMEI that ends their snippet. */
    private static Map<String, View> markers(ViewGroup mapView) {
        Map<String, View> markers = new HashMap<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) {
                String[] snippet = ((Marker) mapView.getChildAt(i).getTag()).getSnippet().split("\n");
                markers.put(snippet[snippet.length - 1], mapView.getChildAt(i));
            }
        }
        return markers;
    }

    private static boolean at(View marker, double lat, double lng) {
        LatLng position = ((Marker) marker.getTag()).getPosition();
        // The last animation frame may stop a hair short of the target.
        return Math.abs(position.latitude - lat) < 1e-5 && Math.abs(position.longitude - lng) < 1e-5;
    }

    /**
     * A moving marker is animated by frames 16 ms apart (TestSupport.framesApart) until 10 s of
     * uptime have passed; here the clock moves on 100 ms before each task the main looper runs.
     */
    private static void stepUntil(String what, BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
            if (looper.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
        }
    }
}
