/*
 * Opens the main screen in demo mode at a fixed time and reaches vehicle info two ways: the first
 * card's info button opens Info, and the third card's bottom sheet opens VehicleActivity. On each
 * screen it checks the rows and that tapping the SIM row starts a dial intent. Intents are taken
 * from getNextStartedActivity and then launched with TestSupport.start. Finally it binds one
 * adapter cell twice, to check that an expired row's red colour is reset when the cell is reused.
 */
package com.dramevia.gps.mvp.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;
import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.activities.VehicleActivity;
import com.dramevia.gps.adapters.CustomVehicleInfoAdapter;
import com.dramevia.gps.fragments.VehicleBottomSheetFragment;
import com.dramevia.gps.model.VehicleInfoModel;
import com.dramevia.gps.viewHolders.CustomVehicleInfoViewHolder;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void cardInfoAndSheetVehicleInfoShowTheVehicleAndTheSimRowDials() {
        // 06:00 on the stand-in's counters date: odometers and engine hours are the data's own
        // counts, as no vehicle has moved yet; all stand stopped, with GPS and internet.
        MainActivity main = TestSupport.openMainAsDemoAt(
                LocalDate.of(2026, 1, 1).atTime(6, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()).get();
        RecyclerView list = main.findViewById(R.id.devices_recycler_view);

        // The click only records the intent; the activity is started from it below.
        TestSupport.rows(list).get(0).findViewById(R.id.info_linearLayout).performClick();
        Intent cardInfo = shadowOf(main).getNextStartedActivity();
        assertEquals(Info.class.getName(), cardInfo.getComponent().getClassName());
        Info info = TestSupport.start(Info.class, cardInfo);
        assertEquals("DELIVERY VAN", info.getSupportActionBar().getTitle());
        // Each row reads "name status"; the expiry date is written as day, month name and year,
        // separated by commas.
        assertEquals(Arrays.asList("IMEI 359632104418276", "Plate Number KA 01 AB 1234", "Sim Number +919845012345",
                "Odometer 48210", "ExpiryDate 31, December, 2035", "Device Teltonika FMB920", "Internet Yes", "GPS Yes",
                "Engine Hours 1520 h 00 m 00 s"), rows(info));
        // Row index 2 is the Sim Number row; on this screen its status text starts the dial.
        TestSupport.rows(info.findViewById(R.id.vehicleInfo_RecyclerView)).get(2).findViewById(R.id.statusTextView).performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is passed unchanged after the tel: scheme.
        assertEquals("tel:+919845012345", dial.getDataString());

        // The tipper truck (third card) through the action sheet; its prepaid period started on
        // 2026-01-05 and lasts 30 days.
        TestSupport.rows(list).get(2).performClick();
        // Idling the looper lets the bottom sheet fragment attach before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.fragment(main, VehicleBottomSheetFragment.class).getView().findViewById(R.id.ll_vehicle_info).performClick();
        Intent sheetInfo = shadowOf(main).getNextStartedActivity();
        assertEquals(VehicleActivity.class.getName(), sheetInfo.getComponent().getClassName());
        VehicleActivity vehicle = TestSupport.start(VehicleActivity.class, sheetInfo);
        assertEquals("TIPPER TRUCK", vehicle.getSupportActionBar().getTitle());
        // The expiry date is the prepaid start plus 30 days, as the comment above gives them.
        assertEquals(Arrays.asList("IMEI 359632104418292", "Plate Number KA 05 MX 7781", "Sim Number +919845011122",
                "Odometer 88150", "ExpiryDate 04, February, 2026", "Device Teltonika FMB125", "Internet Yes", "GPS Yes",
                "Engine Hours 4410 h 00 m 00 s"), rows(vehicle));
        // On this screen the dial is started from the name cell of the same row.
        TestSupport.rows(vehicle.findViewById(R.id.vehicleInfo_RecyclerView)).get(2).findViewById(R.id.nameEditText).performClick();
        assertEquals("tel:+919845011122", shadowOf(vehicle).getNextStartedActivity().getDataString());

        // A cell that showed an expired service, reused for a valid one, is no longer red.
        CustomVehicleInfoAdapter cells = new CustomVehicleInfoAdapter(vehicle, Arrays.asList(
                new VehicleInfoModel("Insurance", "Expired", R.drawable.default_sensor),
                new VehicleInfoModel("Service", "Valid", R.drawable.default_sensor)));
        // The holder is created against the real recycler as its parent, so it gets that
        // recycler's layout parameters.
        CustomVehicleInfoViewHolder cell = cells.onCreateViewHolder(vehicle.findViewById(R.id.vehicleInfo_RecyclerView), 0);
        cells.onBindViewHolder(cell, 0);
        // Binding the "Expired" item turns the status text red.
        assertEquals(Color.RED, cell.statusTextView.getCurrentTextColor());
        cells.onBindViewHolder(cell, 1);
        // Rebinding the same holder to a valid item must set a colour other than red, or the
        // reused cell would stay red.
        assertNotEquals(Color.RED, cell.statusTextView.getCurrentTextColor());
    }

    private static List<String> rows(Activity screen) {
        RecyclerView grid = screen.findViewById(R.id.vehicleInfo_RecyclerView);
        List<String> rows = new ArrayList<>();
        // The loop runs over the adapter's item count, so every row must already be laid out for
        // TestSupport.rows to return it.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View row = TestSupport.rows(grid).get(i);
            rows.add(TestSupport.text(row, R.id.nameEditText) + " " + TestSupport.text(row, R.id.statusTextView));
        }
        return rows;
    }
}
