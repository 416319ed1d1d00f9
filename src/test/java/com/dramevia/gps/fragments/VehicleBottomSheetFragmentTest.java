/*
 * Checks the action sheet that opens when a vehicle card on the main list is tapped. For each
 * item, the sheet must name the vehicle and close on the tap, and the matching screen must start
 * with the card's data in its intent extras. item does one round of card tap, sheet checks and
 * item tap, then returns the started intent. The test covers every item for the first card, then
 * some items of the second card, and finally opens the lock screen from its intent.
 */
package com.dramevia.gps.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.activities.HistoryActivity;
import com.dramevia.gps.activities.KmSummaryActivity;
import com.dramevia.gps.activities.LiveMapActivity;
import com.dramevia.gps.activities.LockActivity;
import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.activities.ReportsActivity;
import com.dramevia.gps.activities.TripInfoActivity;
import com.dramevia.gps.activities.VehicleActivity;
import com.dramevia.gps.mvp.graphs.GraphsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleBottomSheetFragmentTest {

    @Test
    public void cardTapOpensTheSheetWhoseItemsOpenTheVehiclesScreens() {
        // 08:08: the van (first card) at 12.97635, 77.582035 doing 37 km/h; the bus (second) at
        // 12.980502, 77.573248 doing 36 km/h.
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(8, 8)).get();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);
        String van = "359632104418276", bus = "359632104418284";

        // items and screens are parallel arrays: the item at index i must open the screen at index
        // i.
        int[] items = {R.id.ll_map, R.id.ll_history, R.id.ll_km_summary, R.id.ll_reports, R.id.ll_trip_info, R.id.ll_vehicle_info, R.id.ll_lock};
        Class<?>[] screens = {LiveMapActivity.class, HistoryActivity.class, KmSummaryActivity.class, ReportsActivity.class,
                TripInfoActivity.class, VehicleActivity.class, LockActivity.class};
        Intent[] opened = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each of these seven screens gets the same name and imei extras.
            opened[i] = item(main, list, 0, "DELIVERY VAN", items[i], screens[i]);
            assertEquals("DELIVERY VAN", opened[i].getStringExtra("name"));
            assertEquals(van, opened[i].getStringExtra("imei"));
        }
        // lat, lng and speed travel as strings and match the van's position and speed at the
        // chosen time.
        assertEquals("12.97635 77.582035 37", opened[0].getStringExtra("lat") + " " + opened[0].getStringExtra("lng") + " " + opened[0].getStringExtra("speed"));
        assertEquals("12.97635 77.582035", opened[1].getStringExtra("lat") + " " + opened[1].getStringExtra("lng"));
        // The km summary screen is told through the from extra which item opened it.
        assertEquals("km_summary", opened[2].getStringExtra("from"));
        Intent graphs = item(main, list, 0, "DELIVERY VAN", R.id.ll_graphs, GraphsActivity.class);
        // Graphs uses its own extra names, DEVICE_NAME and IMEI, rather than name and imei.
        assertEquals("DELIVERY VAN " + van, graphs.getStringExtra("DEVICE_NAME") + " " + graphs.getStringExtra("IMEI"));

        Intent map = item(main, list, 1, "BUS LINE 7", R.id.ll_map, LiveMapActivity.class);
        assertEquals(bus + " 12.980502 77.573248 36", map.getStringExtra("imei") + " " + map.getStringExtra("lat") + " "
                + map.getStringExtra("lng") + " " + map.getStringExtra("speed"));
        Intent lock = item(main, list, 1, "BUS LINE 7", R.id.ll_lock, LockActivity.class);
        // The lock intent also carries the vehicle's SIM number and its lock and unlock commands.
        assertEquals("+919845067890 RELAY,1# RELAY,0#", lock.getStringExtra("sim_number") + " " + lock.getStringExtra("lock_cmd")
                + " " + lock.getStringExtra("unlock_cmd"));

        // The lock screen names its vehicle.
        LockActivity lockScreen = TestSupport.start(LockActivity.class, lock);
        assertEquals("BUS LINE 7", TestSupport.text(lockScreen.getWindow().getDecorView(), R.id.device_name_text));
        assertEquals(bus, TestSupport.text(lockScreen.getWindow().getDecorView(), R.id.deviceImei_text));
    }

    /** Taps the card, checks that the sheet names its vehicle, taps the item; gives what it opens. */
    private static Intent item(MainActivity main, RecyclerView list, int card, String name, int item, Class<?> screen) {
        TestSupport.rows(list).get(card).performClick();
        // Lets the card click's posted work run so the sheet fragment is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        VehicleBottomSheetFragment sheet = TestSupport.fragment(main, VehicleBottomSheetFragment.class);
        assertTrue(sheet.getDialog().isShowing());
        assertEquals(name, TestSupport.text(sheet.getView(), R.id.popup_name_text_view));
        sheet.getView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap the sheet is gone, so each call works with a new sheet.
        assertNull(TestSupport.fragment(main, VehicleBottomSheetFragment.class));
        // getNextStartedActivity removes the intent from the queue, so each call sees only the one
        // its own tap started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
