/*
 * A bottom sheet of actions for one vehicle. A caller hands over the vehicle's name, IMEI,
 * coordinates and speed through sendData. onCreateView shows the name and makes this fragment the
 * click listener for eight option rows. onClick then starts the matching activity with those
 * values as extras and removes the sheet. sendData has to run before the view is created for the
 * name to show, and before any click, since every extra and the settings lookup come from these
 * fields.
 */
package com.dramevia.gps.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramevia.gps.R;
import com.dramevia.gps.activities.HistoryActivity;
import com.dramevia.gps.activities.KmSummaryActivity;
import com.dramevia.gps.activities.LiveMapActivity;
import com.dramevia.gps.activities.LockActivity;
import com.dramevia.gps.activities.ReportsActivity;
import com.dramevia.gps.activities.TripInfoActivity;
import com.dramevia.gps.activities.VehicleActivity;
import com.dramevia.gps.callbacks.SendDataBetweenFragments;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.mvp.graphs.GraphsActivity;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class VehicleBottomSheetFragment extends BottomSheetDialogFragment implements SendDataBetweenFragments, View.OnClickListener {
    private static final String TAG = "VehicleBottomSheetFragm";

    /**
     * Taken once in onCreate and used as the source of every intent.
     */
    private Context context;
    /**
     * Store named "fn_settings", read by IMEI in onClick to get that vehicle's settings.
     */
    MainPrefs fnSettingsMainPrefs;
    /**
     * Set only by sendData. Until then they are null, and every intent would carry null extras.
     */
    private String name, imei, lat, lng, speed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Opened here so it is ready before any click reaches onClick.
        fnSettingsMainPrefs = new MainPrefs(context, "fn_settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_bottom_sheet, container, false);

        LinearLayout map = (LinearLayout) view.findViewById(R.id.ll_map);
        LinearLayout lock = (LinearLayout) view.findViewById(R.id.ll_lock);
        LinearLayout history = (LinearLayout) view.findViewById(R.id.ll_history);
        LinearLayout kmSummary = (LinearLayout) view.findViewById(R.id.ll_km_summary);
        LinearLayout graphs = (LinearLayout) view.findViewById(R.id.ll_graphs);
        LinearLayout reports = (LinearLayout) view.findViewById(R.id.ll_reports);
        LinearLayout vehicleInfo = (LinearLayout) view.findViewById(R.id.ll_vehicle_info);
        LinearLayout tripInfo = (LinearLayout) view.findViewById(R.id.ll_trip_info);

        map.setOnClickListener(this);
        lock.setOnClickListener(this);
        history.setOnClickListener(this);
        kmSummary.setOnClickListener(this);
        graphs.setOnClickListener(this);
        reports.setOnClickListener(this);
        vehicleInfo.setOnClickListener(this);
        tripInfo.setOnClickListener(this);

        TextView popupNameTextView = (TextView) view.findViewById(R.id.popup_name_text_view);
        // Set once when the view is built. A later sendData call changes the fields but not this
        // text.
        popupNameTextView.setText(name);

        return view;
    }

    @Override
    public void sendData(String name, String lat, String lng, String imei, String speed) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.imei = imei;
        this.speed = speed;
    }

    @Override
    public void onClick(View v) {
        // Built on every click from this IMEI's stored settings, though only the lock branch uses
        // it. The imei field must already be set by sendData.
        FnSettingsModel fnSettingsModel = new FnSettingsModel(fnSettingsMainPrefs.getData(imei));
        // Graphs uses upper-case extra keys and the other branches lower-case ones, so each
        // receiving activity must read the matching key. After the switch the sheet removes itself
        // even when the id matches no case.
        switch (v.getId()) {
            case R.id.ll_graphs:
                Intent graphIntent = new Intent(context, GraphsActivity.class);
                graphIntent.putExtra("DEVICE_NAME", name);
                graphIntent.putExtra("IMEI", imei);
                startActivity(graphIntent);

                break;
            case R.id.ll_history:
                // History gets the last known coordinates along with the name and IMEI.
                Intent historyIntent = new Intent(context, HistoryActivity.class);
                historyIntent.putExtra("name", name);
                historyIntent.putExtra("imei", imei);
                historyIntent.putExtra("lat", lat);
                historyIntent.putExtra("lng", lng);
                startActivity(historyIntent);
                break;
            case R.id.ll_km_summary:
                Intent kmSummaryIntent = new Intent(context, KmSummaryActivity.class);
                // The "from" extra tells KmSummaryActivity which entry point opened it.
                kmSummaryIntent.putExtra("name", name);
                kmSummaryIntent.putExtra("from", "km_summary");
                kmSummaryIntent.putExtra("imei", imei);
                startActivity(kmSummaryIntent);
                break;
            case R.id.ll_lock:
                // Only this branch reads the stored settings. The SIM number and both command
                // extras come from the FnSettingsModel built above.
                Intent lockUnlockIntent = new Intent(context, LockActivity.class);
                lockUnlockIntent.putExtra("sim_number", fnSettingsModel.getSimNumber());
                lockUnlockIntent.putExtra("lock_cmd", fnSettingsModel.getModel());
                lockUnlockIntent.putExtra("unlock_cmd", fnSettingsModel.getVin());
                lockUnlockIntent.putExtra("imei", imei);
                lockUnlockIntent.putExtra("name", name);
                startActivity(lockUnlockIntent);
                break;
            case R.id.ll_map:
                // The live map is the only target that also receives the speed.
                Intent intent = new Intent(context, LiveMapActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("imei", imei);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("speed", speed);
                startActivity(intent);
                break;
            case R.id.ll_reports:
                Intent reportsIntent = new Intent(context, ReportsActivity.class);
                reportsIntent.putExtra("name", name);
                reportsIntent.putExtra("imei", imei);
                startActivity(reportsIntent);
                break;
            case R.id.ll_trip_info:
                Intent tripInfoIntent = new Intent(context, TripInfoActivity.class);
                tripInfoIntent.putExtra("name", name);
                tripInfoIntent.putExtra("imei", imei);
                startActivity(tripInfoIntent);
                break;

            case R.id.ll_vehicle_info:
                Intent vehicleInfoIntent = new Intent(context, VehicleActivity.class);
                vehicleInfoIntent.putExtra("name", name);
                vehicleInfoIntent.putExtra("imei", imei);
                // The intent and IMEI go to VehicleActivity's helper, which may add more extras
                // before the activity starts.
                VehicleActivity.putVehicleInfoExtras(context, vehicleInfoIntent, imei);
                startActivity(vehicleInfoIntent);
                break;
        }

        // destroy the fragment after pressing all of them
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

    }
}
