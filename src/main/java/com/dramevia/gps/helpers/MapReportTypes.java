package com.dramevia.gps.helpers;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps report keys to the labels of the fetched language JSON (FetchLanguage) and back.
 * REPORT_KEYS are the keys ReportsActivity.getDataItem knows, in the order the type spinner shows.
 */
public class MapReportTypes {

    private static final String TAG = "MapReportTypes";
    private static final String[] REPORT_KEYS = {"general", "general_merged", "object_info", "drives_stops",
            "travel_sheet", "overspeed", "underspeed", "zone_in_out", "events", "service", "rag",
            "logic_sensor_info", "acc_graph", "fuellevel_graph", "fuelfillings", "fuelthefts",
            "temperature_graph", "sensor_graph", "speed_graph", "altitude_graph"};

    /**
     * The label of each report key the language JSON holds; a key it lacks is left out. Returns
     * null when the JSON holds none of them.
     */
    public static String[] getReportTypes(JSONObject jsonObject) {
        List<String> labels = new ArrayList<>();
        for (String key : REPORT_KEYS) {
            if (jsonObject.has(key)) {
                labels.add(jsonObject.optString(key));
            }
        }
        return labels.isEmpty() ? null : labels.toArray(new String[0]);
    }

    /**
     * The report key whose label is the given one (for example "Fuel level graph" gives
     * "fuellevel_graph"), or null when no key has it.
     */
    public static String getReportTypeValues(JSONObject jsonObject, String label) {
        for (String key : REPORT_KEYS) {
            if (jsonObject.has(key) && jsonObject.optString(key).equals(label)) {
                return key;
            }
        }
        return null;
    }
}
