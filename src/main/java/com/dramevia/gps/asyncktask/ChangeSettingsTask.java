/*
 * Saves the user's settings in two posts to fn_settings.php. The first, "load_user_data", reads
 * the current values, and the second, "save_user_settings", sends them back unchanged except for
 * timezone and password. Cookies are read on the UI thread in onPreExecute and used for both
 * posts. The output string is empty on success and holds an error label after a network or JSON
 * failure, and onPostExecute uses it to pick the OnSettingsChanged callback.
 */
package com.dramevia.gps.asyncktask;

import android.content.Context;
import android.os.AsyncTask;

import com.dramevia.gps.callbacks.OnSettingsChanged;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ChangeSettingsTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String oldPswd, newPswd, timeZone;
    /**
     * settingsDocument holds the loaded settings; changePswdDocument holds the reply to the save
     * and is read in onPostExecute.
     */
    private Document settingsDocument, changePswdDocument;
    private JSONObject jsonObject;
    private Map<String, String> cookies;
    private OnSettingsChanged onSettingsChanged;
    /**
     * Empty means success; doInBackground replaces it with an error label on failure.
     */
    String output = "";

    public ChangeSettingsTask(Context context, OnSettingsChanged onSettingsChanged, String oldPswd, String newPswd, String timeZone) {
        this.context = context;
        this.onSettingsChanged = onSettingsChanged;
        this.oldPswd = oldPswd;
        this.newPswd = newPswd;
        this.timeZone = timeZone;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cookies are read once before the background work, so both requests carry the same
        // session.
        cookies = new LoginSettings(context).getCookie_var();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // ignoreContentType(true) lets Jsoup accept the JSON reply instead of rejecting its
            // non-HTML content type.
            settingsDocument = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_settings.php")
                    .cookies(cookies)
                    .data("cmd", "load_user_data")
                    .ignoreContentType(true)
                    .post();

            // Every key read below must exist, or a JSONException skips the save and reports
            // "Parsing error".
            jsonObject = new JSONObject(settingsDocument.text());

            // With an empty timeZone the stored "timezone" value is sent back, so only the
            // password fields can change.
            if (timeZone.isEmpty()) {
                timeZone = jsonObject.getString("timezone");
            }

                // resend the current settings unchanged, along with the new timezone and password
                changePswdDocument = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_settings.php")
                        .cookies(cookies)
                        .data("cmd", "save_user_settings")
                        .data("sms_gateway", jsonObject.getString("sms_gateway"))
                        .data("sms_gateway_type", jsonObject.getString("sms_gateway_type"))
                        .data("sms_gateway_url", jsonObject.getString("sms_gateway_url"))
                        .data("sms_gateway_identifier", jsonObject.getString("sms_gateway_identifier"))
                        .data("chat_notify", jsonObject.getString("chat_notify"))
                        .data("map_sp", jsonObject.getString("map_sp"))
                        .data("map_is", jsonObject.getString("map_is"))
                        .data("map_rc", jsonObject.getString("map_rc"))
                        .data("map_rhc", jsonObject.getString("map_rhc"))
                        .data("groups_collapsed", jsonObject.getJSONObject("groups_collapsed").toString())
                        .data("od", jsonObject.getString("od"))
                        .data("ohc", jsonObject.getJSONObject("ohc").toString())
                        .data("language", jsonObject.getString("language"))
                        .data("units", jsonObject.getString("unit_distance") + "," + jsonObject.getString("unit_capacity") + "," + jsonObject.getString("unit_temperature"))
                        .data("currency", jsonObject.getString("currency"))
                        .data("timezone", timeZone)
                        .data("dst", jsonObject.getString("dst"))
                        .data("dst_start", jsonObject.getString("dst_start"))
                        .data("dst_end", jsonObject.getString("dst_end"))
                        .data("info", jsonObject.getJSONObject("info").toString())
                        .data("old_password", oldPswd)
                        .data("new_password", newPswd)
                        .ignoreContentType(true)
                        .post();

        } catch (IOException e) {
            e.printStackTrace();
            // An exception in the load or the parse means the save is never sent, and the label is
            // passed to settingsChangedFailed.
            output = "Internet Error";
        } catch (JSONException e) {
            e.printStackTrace();
            output = "Parsing error";
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Any error label returns early, so changePswdDocument is read only after the save request
        // completed.
        if (!output.isEmpty()) {
            onSettingsChanged.settingsChangedFailed(output);
            return;
        }

        // With an old password the server's reply text is handed on; otherwise the empty output
        // string is, so a settings-only save reports "".
        if (!oldPswd.isEmpty()) {
            onSettingsChanged.settingsChangedSuccessfully(changePswdDocument.text());
        } else {
            onSettingsChanged.settingsChangedSuccessfully(output);
        }
    }
}
