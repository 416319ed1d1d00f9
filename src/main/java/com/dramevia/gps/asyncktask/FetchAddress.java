/*
 * Looks up an address for a latitude and longitude by posting them to gc_post.php with the session
 * cookies, and hands the reply text to the listener. When there is no connection, or on any
 * exception, the default "Not Available" is delivered instead.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.receivers.ConnectivityReceiver;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchAddress extends AsyncTask<Void, Void, String> {

    private static final String TAG = FetchAddress.class.getSimpleName();

    private OnDataLoadedListener loadedListener;
    /**
     * The default survives when no request is made or the request fails.
     */
    private String addressString = "Not Available";
    private LoginSettings loginSettings;
    private final String lat, lng;

    public FetchAddress(String lat, String lng, OnDataLoadedListener loadedListener) {
        // Uses the application context, so the task holds no reference to an Activity.
        loginSettings = new LoginSettings(Application.getApp());
        this.loadedListener = loadedListener;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // When offline, no request is sent and the default text is kept.
            if (ConnectivityReceiver.isConnected()) {
                Document document = Jsoup.connect(Helper.getBaseUrl() + "/tools/gc_post.php")
                        .cookies(loginSettings.getCookie_var())
                        .data("cmd", "latlng")
                        .data("lat", lat)
                        .data("lng", lng)
                        .ignoreContentType(true)
                        .post();

                addressString = document.text();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addressString;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The field is passed, which holds the same text as the returned value s.
        loadedListener.onSuccess(addressString);
    }
}
