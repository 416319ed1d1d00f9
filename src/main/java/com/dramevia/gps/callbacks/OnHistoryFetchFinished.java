package com.dramevia.gps.callbacks;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;

public interface OnHistoryFetchFinished {
    /**
     * Stop positions and stop times come in separate lists. The dates, vehicle name and IMEI
     * arrive as plain strings.
     */
    void onHistoryFetchFinished(JSONArray jsonArray,
                                JSONArray paths,
                                LinkedList<LatLng> stopLatLngList,
                                ArrayList<String> stopTimesList,
                                String date1,
                                String date2,
                                String carName,
                                String IMEI);

    void onHistoryNotFetched();
}
