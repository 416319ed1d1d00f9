package com.dramevia.gps.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Settings of one vehicle as stored in the "fn_settings" prefs: an object, or on server two the
 * one-element array that Helper.getSettingsObject makes. Text that holds neither (an empty string
 * for an unknown IMEI, say) reads as no settings, so every String getter then gives "".
 */
public class FnSettingsModel {

    private static final String TAG = "FnSettingsModel";
    private JSONObject settings = new JSONObject();

    public FnSettingsModel(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            // Server two wraps the object in an array of one.
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).optJSONObject(0);
            }
            if (value instanceof JSONObject) {
                settings = (JSONObject) value;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return settings.optString("name");
    }

    /**
     * The sensors keyed by sensor id, or null when the vehicle has none.
     */
    public JSONObject getSensorJsonObject() {
        return settings.optJSONObject("sensors");
    }

    public String getSimNumber() {
        return settings.optString("sim_number");
    }

    // The engine-lock command
    public String getModel() {
        return settings.optString("model");
    }

    // The unlock command
    public String getVin() {
        return settings.optString("vin");
    }

    // yyyy-MM-dd
    public String getObjectExpireDate() {
        return settings.optString("object_expire_dt");
    }

    public String getDevice() {
        return settings.optString("device");
    }

    public String getPlateNumber() {
        return settings.optString("plate_number");
    }

    public String getOdometer() {
        return settings.optString("odometer");
    }
}
