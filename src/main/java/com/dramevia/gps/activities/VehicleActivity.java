package com.dramevia.gps.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.CustomVehicleInfoAdapter;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.VehicleInfoModel;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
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

        // Expected as yyyy-MM-dd and shown as "dd, MMMM, yyyy". If parsing fails, the raw string
        // is shown unchanged.
        String dateStr = getIntent().getStringExtra("expiry");

        // Locale.ENGLISH makes parsing, and the month name shown, independent of the device
        // locale.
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

        // Rows appear in list order: the fixed fields first, then services, then custom fields.
        vehicleInfoList.add(new VehicleInfoModel("IMEI", getIntent().getStringExtra("imei"), R.drawable.vehicle_info_imei));
        vehicleInfoList.add(new VehicleInfoModel("Plate Number", getIntent().getStringExtra("plate_number"), R.drawable.vehicle_info_plate_number));
        vehicleInfoList.add(new VehicleInfoModel("Sim Number", getIntent().getStringExtra("sim_number"), R.drawable.vehicle_info_sim_no));
        vehicleInfoList.add(new VehicleInfoModel("Odometer", getIntent().getStringExtra("odometer"), R.drawable.vehicle_info_odometer));
        vehicleInfoList.add(new VehicleInfoModel("ExpiryDate", dateStr, R.drawable.vehicle_info_expiry_date));
        vehicleInfoList.add(new VehicleInfoModel("Device", getIntent().getStringExtra("device"), R.drawable.vehicle_info_device));
        vehicleInfoList.add(new VehicleInfoModel("Internet", Helper.toTitleCase(getIntent().getStringExtra("connection")), R.drawable.vehicle_info_internet));
        vehicleInfoList.add(new VehicleInfoModel("GPS", Helper.toTitleCase(getIntent().getStringExtra("gps")), R.drawable.vehicle_info_gps));
        vehicleInfoList.add(new VehicleInfoModel("Engine Hours", getIntent().getStringExtra("eh"), R.drawable.vehicle_info_engine_hours));

        String servicesString = getIntent().getStringExtra("services");

        // Expects an array of objects with "name" and "status". Any failure, including an entry
        // that is not an object, ends the loop, and rows already added are kept.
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
                // An empty set can arrive as the array "[]", which JSONObject would reject.
                // Otherwise the value is an object whose entries each hold "name" and "value".
                if (!customFieldsStrings.equals("[]"))
                {
                    JSONObject customFields = new JSONObject(customFieldsStrings);

                    // names() is null for an empty object. The resulting exception is caught, and
                    // no custom rows are added.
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

        // Two cards per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new CustomVehicleInfoAdapter(this, vehicleInfoList));
    }
}
