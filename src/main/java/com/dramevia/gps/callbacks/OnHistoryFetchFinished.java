package com.dramevia.gps.callbacks;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;

public interface OnHistoryFetchFinished {
    /**
     * Stop positions and stop times come in separate lists. The route length, duration, top speed
     * and average speed arrive as plain strings.
     */
    void onHistoryFetchFinished(JSONArray jsonArray,
                                JSONArray paths,
                                LinkedList<LatLng> stopLatLngList,
                                ArrayList<String> stopTimesList,
                                String routeLength,
                                String duration,
                                String topSpeed,
                                String averageSpeed);

    void onHistoryNotFetched();
}
