package com.dramevia.gps.mvp.info;

import android.os.Bundle;

import com.dramevia.gps.activities.VehicleActivity;

/**
 * Vehicle info opened by a card's Info button, which passes only the extras name and imei. The
 * other rows are filled from the stored settings and object of that IMEI, as the action sheet's
 * vehicle info fills them, before VehicleActivity builds its grid.
 */
public class Info extends VehicleActivity {

    private static final String TAG = "Info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VehicleActivity.putVehicleInfoExtras(this, getIntent(), getIntent().getStringExtra("imei"));
        super.onCreate(savedInstanceState);
    }
}
