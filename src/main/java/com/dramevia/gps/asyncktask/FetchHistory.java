/*
 * Loads the route history of one imei between dtf and dtt from fn_history.php and builds a
 * time-ordered list of text entries from it. Each stop becomes a LatLng point and a "2" entry, and
 * each drive becomes a "3" entry. The first drive also adds a "4" entry that is sorted with the
 * others. The last drive adds a "5" entry appended after sorting, so that entry always ends the
 * list. onPostExecute calls onHistoryFetchFinished only when the last drive row used and the route
 * are both non-empty, and onHistoryNotFetched otherwise.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnHistoryFetchFinished;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchHistory extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "FetchHistory";

    private Document document;

    private OnHistoryFetchFinished historyFetchFinished;

    /**
     * The empty arrays set in onPreExecute keep onPostExecute from meeting null for route and
     * drive rows when the request fails early.
     */
    private JSONArray jsonArray_route, jsonArray_stops, jsonArray_valuesDrives;
    /**
     * Summary values are copied from the reply and passed on unchanged.
     */
    private String route_length, duration, top_speed, avg_speed, imei, dtf, dtt, min_stop_duration;
    private LinkedList<LatLng> arrayList_stops;
    private ArrayList<String> arrayList_history;

    public FetchHistory(String dtf, String dtt, String imei, String min_stop_duration, OnHistoryFetchFinished historyFetchFinished) {
        this.dtf = dtf;
        this.dtt = dtt;
        this.imei = imei;
        this.min_stop_duration = min_stop_duration;
        this.historyFetchFinished = historyFetchFinished;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        jsonArray_route = new JSONArray();
        jsonArray_valuesDrives = new JSONArray();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The body limit is 1024 * 1024 * 10 = 10,485,760 bytes and the timeout is 1000 * 60 *
            // 60 = 3,600,000 ms, one hour.
            document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_history.php")
                    .data("cmd", "load_route_data")
                    .data("dtf", dtf)
                    .data("dtt", dtt)
                    .data("imei", imei)
                    .data("min_stop_duration", min_stop_duration)
                    .maxBodySize(1024 * 1024 * 10)
                    .timeout(1000 * 60 * 60)
                    .ignoreContentType(true)
                    .cookies(new LoginSettings(Application.getApp()).getCookie_var())
                    .post();

            JSONObject jsonObject = new JSONObject(document.text());
            route_length = jsonObject.getString("route_length");
            duration = jsonObject.getString("drives_duration");
            top_speed = jsonObject.getString("top_speed");
            avg_speed = jsonObject.getString("avg_speed");
            jsonArray_route = jsonObject.getJSONArray("route");

            jsonArray_stops = jsonObject.getJSONArray("stops");

            // jsonArray_valuesDrives is reused as a scratch row for stops and drives; when parsing
            // finishes it holds the last drive row, which onPostExecute checks.
            jsonArray_valuesDrives = jsonObject.getJSONArray("drives").getJSONArray(0);

            // each history entry starts with a type digit and a space, followed by its timestamp
            arrayList_history = new ArrayList<>();
            // Field 4 of the first drive row gives the "4" entry; with an empty "drives" array
            // this throws, and nothing after it is built.
            arrayList_history.add("4 " + jsonArray_valuesDrives.getString(4));

            arrayList_stops = new LinkedList<>();
            for (int i = 0; i < jsonArray_stops.length(); i++) {
                try {
                    jsonArray_valuesDrives = jsonArray_stops.getJSONArray(i);

                    // Fields 2 and 3 of a stop row become the LatLng latitude and longitude; field
                    // 6 is the entry's timestamp, followed by field 8.
                    arrayList_stops.add(new LatLng(Double.parseDouble(jsonArray_valuesDrives.getString(2)), Double.parseDouble(jsonArray_valuesDrives.getString(3))));
                    arrayList_history.add("2 " + jsonArray_valuesDrives.getString(6) + " " + jsonArray_valuesDrives.getString(8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < jsonObject.getJSONArray("drives").length(); i++) {
                try {
                    jsonArray_valuesDrives = jsonObject.getJSONArray("drives").getJSONArray(i);
                    // Drive fields 4 and 6 form a "3" entry: "3 ", a 19-character timestamp, a
                    // space, then field 6.
                    arrayList_history.add("3 " + jsonArray_valuesDrives.getString(4) + " " + jsonArray_valuesDrives.getString(6));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Created once and shared by every comparison in this sort.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Collections.sort(arrayList_history, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    try {
                        // Characters 2 to 21 are the 19-character "yyyy-MM-dd HH:mm:ss" timestamp
                        // that follows the two-character type prefix, such as "3 ".
                        return sdf.parse(lhs.substring(2, 21)).compareTo(sdf.parse(rhs.substring(2, 21)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // An unparsable timestamp is ordered by its text, so the order stays consistent.
                    return lhs.substring(2, 21).compareTo(rhs.substring(2, 21));
                }
            });

            // The last drive row is reloaded here because the loops above left the scratch row
            // pointing elsewhere.
            jsonArray_valuesDrives = jsonObject.getJSONArray("drives").getJSONArray(jsonObject.getJSONArray("drives").length() - 1);
            // Appended after sorting, so the last drive's field 5 always ends the list.
            arrayList_history.add("5 " + jsonArray_valuesDrives.getString(5));

        } catch (IOException e) {
            // On either exception the fields set so far are kept, and onPostExecute decides from
            // the two arrays.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // If the request failed before any row was read, jsonArray_valuesDrives is still the empty
        // array from onPreExecute, so the not-fetched callback runs.
        if (jsonArray_valuesDrives.length() > 0 && jsonArray_route.length() > 0) {
            historyFetchFinished.onHistoryFetchFinished(jsonArray_route, jsonArray_stops, arrayList_stops, arrayList_history,
                    route_length, duration, top_speed, avg_speed);
        } else {
            historyFetchFinished.onHistoryNotFetched();
        }
    }
}
