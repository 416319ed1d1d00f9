/*
 * Shows one vehicle's details as a two-column grid of label, value and icon rows built from intent
 * extras. The static putVehicleInfoExtras fills most of those extras from two MainPrefs stores,
 * fn_settings and fn_objects, read by IMEI, and onCreate reads them back by the same keys, so both
 * sides have to use the same key strings. Rows follow a fixed order: nine standard fields, then
 * one per entry of the services extra, then one per custom field; putVehicleInfoExtras sets
 * neither services nor custom_fields, so those rows appear only when the caller adds them.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.CustomVehicleInfoAdapter;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.model.VehicleInfoModel;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleActivity extends AppCompatActivity
{
    private static final String TAG = "VehicleActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<VehicleInfoModel> vehicleInfoList = new ArrayList<>();

        String dateStr = getIntent().getStringExtra("expiry");

        // A stored expiry in yyyy-MM-dd form is rewritten as day, full English month name and
        // year; a value that does not parse, such as "No Data", is shown unchanged because the
        // catch leaves dateStr as it was.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try
        {
            Date date = sdf.parse(dateStr);

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd, MMMM, yyyy", Locale.ENGLISH);
            dateStr  = sdf2.format(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // The order of these adds is the order of cells in the grid.
        vehicleInfoList.add(new VehicleInfoModel("IMEI", getIntent().getStringExtra("imei"), R.drawable.vehicle_info_imei));
        vehicleInfoList.add(new VehicleInfoModel("Plate Number", getIntent().getStringExtra("plate_number"), R.drawable.vehicle_info_plate_number));
        vehicleInfoList.add(new VehicleInfoModel("Sim Number", getIntent().getStringExtra("sim_number"), R.drawable.vehicle_info_sim_no));
        vehicleInfoList.add(new VehicleInfoModel("Odometer", getIntent().getStringExtra("odometer"), R.drawable.vehicle_info_odometer));
        vehicleInfoList.add(new VehicleInfoModel("ExpiryDate", dateStr, R.drawable.vehicle_info_expiry_date));
        vehicleInfoList.add(new VehicleInfoModel("Device", getIntent().getStringExtra("device"), R.drawable.vehicle_info_device));
        vehicleInfoList.add(new VehicleInfoModel("Internet", Helper.toTitleCase(getIntent().getStringExtra("connection")), R.drawable.vehicle_info_internet));
        vehicleInfoList.add(new VehicleInfoModel("GPS", Helper.toTitleCase(getIntent().getStringExtra("gps")), R.drawable.vehicle_info_gps));
        // The eh extra is the raw value from fn_objects; Helper.getDurationString turns it into
        // the shown text.
        vehicleInfoList.add(new VehicleInfoModel("Engine Hours", Helper.getDurationString(getIntent().getStringExtra("eh")), R.drawable.vehicle_info_engine_hours));

        String servicesString = getIntent().getStringExtra("services");

        // Services is expected as a JSON array of objects with name and status; any exception
        // stops the loop at that element, and rows already added stay.
        if(servicesString != null)
        {
            try
            {
                JSONArray services = new JSONArray(servicesString);

                for (int i = 0; i < services.length(); i++)
                {
                    JSONObject serviceObject = services.optJSONObject(i);

                    String key = serviceObject.optString("name");
                    String value = serviceObject.optString("status");

                    vehicleInfoList.add(new VehicleInfoModel(key, value, R.drawable.default_sensor));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        String customFieldsStrings = getIntent().getStringExtra("custom_fields");

        if(customFieldsStrings != null)
        {
            try
            {
                // An empty collection can arrive as "[]", which is not a JSON object and would
                // throw when parsed below; skipping it adds no rows.
                if (!customFieldsStrings.equals("[]"))
                {
                    // Custom fields are an object keyed by arbitrary ids, each value holding name
                    // and value; for "{}" names() returns null and the catch absorbs the failure
                    // with no rows added.
                    JSONObject customFields = new JSONObject(customFieldsStrings);

                    JSONArray fieldsNames = customFields.names();

                    for (int i = 0; i < fieldsNames.length(); i++)
                    {
                        JSONObject field = customFields.optJSONObject(fieldsNames.optString(i));

                        String key = field.optString("name");
                        String value = field.optString("value");
                        vehicleInfoList.add(new VehicleInfoModel(key, Helper.toTitleCase(value), R.drawable.default_sensor));
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        RecyclerView recyclerView = findViewById(R.id.vehicleInfo_RecyclerView);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new CustomVehicleInfoAdapter(this, vehicleInfoList));
    }

    /**
     * Puts the vehicle info extras of this IMEI, read from the stored fn_settings and fn_objects,
     * into the intent that opens this screen. The action sheet and Info (a card's Info button)
     * both fill it here; name and imei are the caller's.
     */
    public static void putVehicleInfoExtras(Context context, Intent vehicleInfoIntent, String imei)
    {
        // Both stores are read by the same IMEI key: settings give the static fields, objects give
        // connection state, the sensor reading and eh.
        FnSettingsModel fnSettingsModel = new FnSettingsModel(new MainPrefs(context, "fn_settings").getData(imei));
        MainPrefs fnObjectMainPrefs = new MainPrefs(context, "fn_objects");

        try {
            JSONObject objJSON = new JSONObject(fnObjectMainPrefs.getData(imei));
            // cn maps to the two status extras: "0" gives gps no and connection no, "1" gives gps
            // no and connection yes, "2" gives both yes; any other value sets neither.
            if (objJSON.getString("cn").equals("0")) {
                vehicleInfoIntent.putExtra("gps", "no");
                vehicleInfoIntent.putExtra("connection", "no");
            } else if (objJSON.getString("cn").equals("2")) {
                vehicleInfoIntent.putExtra("gps", "yes");
                vehicleInfoIntent.putExtra("connection", "yes");
            } else if (objJSON.getString("cn").equals("1")) {
                vehicleInfoIntent.putExtra("gps", "no");
                vehicleInfoIntent.putExtra("connection", "yes");
            }

            // This inner try confines sensor-read JSON errors: they set both ignition extras to
            // "gone" and the code still goes on to fill expiry and the settings fields.
            try {
                JSONObject sensors = fnSettingsModel.getSensorJsonObject();
                // A vehicle without sensors has none to read.
                JSONArray arr = new JSONArray();
                if (sensors != null) {
                    arr = sensors.names();
                }

                // With no sensors, arr stays empty, the loop does not run and neither ignition
                // extra is set.
                for (int i = 0; i < arr.length(); i++) {
                    if (sensors.getJSONObject(arr.getString(i)).getString("type").equals("acc")) {
                        String offText = sensors.getJSONObject(arr.getString(i)).getString("text_0");
                        String onText = sensors.getJSONObject(arr.getString(i)).getString("text_1");
                        // An acc sensor's state comes from the first row of the d array, element
                        // 7, whose acc value "1" selects text_1 and anything else text_0.
                        if (objJSON.getJSONArray("d").getJSONArray(0).getJSONObject(7).getString("acc").equals("1"))
                            vehicleInfoIntent.putExtra("ignition", onText);
                        else
                            vehicleInfoIntent.putExtra("ignition", offText);
                        vehicleInfoIntent.putExtra("ignitionText", sensors.getJSONObject(arr.getString(i)).getString("name"));
                    } else {
                        vehicleInfoIntent.putExtra("ignitionText", "gone");
                        vehicleInfoIntent.putExtra("ignition", "gone");
                    }
                }
            } catch (JSONException jsonException) {
                vehicleInfoIntent.putExtra("ignitionText", "gone");
                vehicleInfoIntent.putExtra("ignition", "gone");
            }
            try {
                // Any exception from the expiry getter puts "No Data", which onCreate then fails
                // to parse and shows as is.
                vehicleInfoIntent.putExtra("expiry", fnSettingsModel.getObjectExpireDate());
            } catch (Exception e) {
                vehicleInfoIntent.putExtra("expiry", "No Data");
            }
            vehicleInfoIntent.putExtra("device", fnSettingsModel.getDevice());
            vehicleInfoIntent.putExtra("plate_number", fnSettingsModel.getPlateNumber());
            vehicleInfoIntent.putExtra("sim_number", fnSettingsModel.getSimNumber());
            vehicleInfoIntent.putExtra("odometer", fnSettingsModel.getOdometer());
            // eh is read last and with getString, so a missing eh key throws into the outer catch
            // after the other extras are already set.
            vehicleInfoIntent.putExtra("eh",objJSON.getString("eh"));

        } catch (JSONException e) {
            // A JSONException from parsing fn_objects, reading cn or reading eh skips everything
            // after it; extras already put stay in the intent.
            e.printStackTrace();
        }
    }
}
