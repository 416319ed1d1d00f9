/*
 * Collects the names of objects whose expiry date gives Helper.compareDates a value below 30,
 * joined with commas and followed by a stored contact number. Only when at least one name is found
 * does it load user data and take "post_code" from its "info" object into url. Both strings go to
 * the listener on the UI thread. If nothing matches or a request fails, url stays "".
 */
package com.dramevia.gps.asyncktask;

import android.content.Context;
import android.os.AsyncTask;

import com.dramevia.gps.callbacks.OnExpiredDevicesCheckedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CheckExpiryTask extends AsyncTask<Context, Void, Void> {

    /**
     * Built on the background thread and read only in onPostExecute, after the work is done.
     */
    private StringBuilder devices = new StringBuilder();
    private OnExpiredDevicesCheckedListener expiredDevicesListener;
    private String url = "";

    public CheckExpiryTask(OnExpiredDevicesCheckedListener expiredDevicesListener) {
        this.expiredDevicesListener = expiredDevicesListener;
    }

    @Override
    protected Void doInBackground(Context... contexts) {

        Map<String, String> cookies = new LoginSettings(contexts[0]).getCookie_var();

        try {
            Document document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_settings.objects.php")
                    .cookies(cookies)
                    .data("cmd", "load_object_data")
                    .ignoreContentType(true)
                    .post();

            FnSettingsModel fnSettingsModel;
            JSONObject jsonObject = new JSONObject(document.text());

            JSONArray keys = jsonObject.names();

            for (int i = 0; i < keys.length(); i++) {
                // The JSON value under each object key is handed to FnSettingsModel as a string.
                fnSettingsModel = new FnSettingsModel(jsonObject.getString(keys.optString(i)));

                if (Helper.compareDates(fnSettingsModel.getObjectExpireDate()) < 30)
                {
                    devices.append(fnSettingsModel.getName()); devices.append(", ");
                }
            }

            if (!devices.toString().equals("")) {
                // Removes the comma of the trailing ", " and keeps the space, so "A, B, " becomes
                // "A, B " before the newline is appended.
                devices.deleteCharAt(devices.length() - 2);
                devices.append("\n");

                // The contact number follows the name list on its own line.
                devices.append(new MainPrefs(contexts[0], "main_pref").getData("contact_no"));

                document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_settings.php")
                        .cookies(cookies)
                        .data("cmd", "load_user_data")
                        .ignoreContentType(true)
                        .post();

                JSONObject userDataJson = new JSONObject(document.text());

                url = userDataJson.getJSONObject("info").getString("post_code");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs even after a failure, in which case devices and url can both be empty.
        expiredDevicesListener.expiredDevicesFound(url, devices.toString());
    }
}
