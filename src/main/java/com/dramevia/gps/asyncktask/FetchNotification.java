/*
 * Loads the latest event list (page 1, up to 100 rows, sorted by dt_tracker descending) from the
 * events endpoint. Each event's cell array is cached in the "notification_pref" store under its
 * id, and the ids are saved together as a JSON array under "event_id". The request runs only when
 * ConnectivityReceiver reports a connection. onPostExecute then passes the parsed JSONObject to
 * onSuccess, or passes errorString to onError.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.receivers.ConnectivityReceiver;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchNotification extends AsyncTask<Void, Void, Boolean> {

    private final Map<String, String> loginCookies;
    private final OnAsyncTaskFinishedListener onAsyncTaskFinishedListener;
    Document document;
    JSONObject jsonObject;
    /**
     * Stays "Error" for any exception, a reply that is not JSON included; only the offline branch
     * replaces it.
     */
    private String errorString = "Error";

    public FetchNotification(Map<String, String> loginCookies, OnAsyncTaskFinishedListener onAsyncTaskFinishedListener) {
        this.loginCookies = loginCookies;
        this.onAsyncTaskFinishedListener = onAsyncTaskFinishedListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            if (ConnectivityReceiver.isConnected()) {
                document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_events.php")
                        .cookies(loginCookies)
                        .data("cmd", "load_event_list")
                        .data("_search", "false")
                        .data("rows", "100")
                        .data("page", "1")
                        .data("sidx", "dt_tracker")
                        .data("sord", "desc")
                        .timeout(999999)
                        .ignoreContentType(true)
                        .get();
                // A reply that is not a JSON object throws here, so the catch below runs and
                // onError gets "Error".
                jsonObject = new JSONObject(document.text());

                MainPrefs mainPrefs = new MainPrefs(Application.getApp(), "notification_pref");
                JSONArray array = new JSONArray();
                // Without a "rows" key the loop is skipped, yet the empty array is still saved, so
                // "event_id" becomes "[]" and the task reports success.
                if (jsonObject.has("rows")) {
                    for (int i = 0; i < jsonObject.getJSONArray("rows").length(); i++) {
                        String event_id = jsonObject.getJSONArray("rows").getJSONObject(i).getString("id");
                        mainPrefs.setData(event_id, jsonObject.getJSONArray("rows").getJSONObject(i).getJSONArray("cell").toString());
                        // Ids are kept in the order the server returned the rows, so the saved
                        // list follows the requested sort.
                        array.put(event_id);
                    }
                }
                mainPrefs.setData("event_id", array.toString());
                return true;


            } else {
                // Reported once, on the main thread, by onPostExecute.
                errorString = "Not connected";
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean)
            onAsyncTaskFinishedListener.onSuccess(jsonObject);
        else
            onAsyncTaskFinishedListener.onError(errorString);
    }

}
