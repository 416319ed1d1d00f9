/*
 * Loads one event by its id from fn_events.php in the background and, in onPostExecute, passes
 * eight of its fields to the listener as strings. If the request or parsing fails, jsonObject
 * stays the empty object made in the constructor. Reading "name" then throws, and the listener is
 * not called at all.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnEventFetchedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchEventDetails extends AsyncTask<String, Void, Void> {

    private OnEventFetchedListener eventFetchedListener;
    private JSONObject jsonObject;

    public FetchEventDetails(OnEventFetchedListener eventFetchedListener) {
        // Starting from an empty object means onPostExecute never sees null, and a failed load
        // shows up only as missing keys.
        jsonObject = new JSONObject();
        this.eventFetchedListener = eventFetchedListener;
    }

    @Override
    protected Void doInBackground(String... id) {
        try {
            Document document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_events.php")
                    .cookies(new LoginSettings(Application.getApp()).getCookie_var())
                    .data("cmd", "load_event_data")
                    .data("event_id", id[0])
                    .ignoreContentType(true)
                    .timeout(0)
                    .maxBodySize(0)
                    .post();

            jsonObject = new JSONObject(document.text());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {

            // All eight keys must be present; the first one missing throws and skips the callback.
            String name = jsonObject.getString("name");
            String event_desc = jsonObject.getString("event_desc");
            String lat = jsonObject.getString("lat");
            String lng = jsonObject.getString("lng");
            String altitude = jsonObject.getString("altitude");
            String angle = jsonObject.getString("angle");
            String dt_tracker = jsonObject.getString("dt_tracker");
            String speed = jsonObject.getString("speed");

            eventFetchedListener.onEventFetched(name, event_desc, lat, lng, altitude, angle, dt_tracker, speed);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
