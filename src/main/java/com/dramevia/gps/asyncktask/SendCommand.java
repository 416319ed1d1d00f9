/*
 * Sends a custom ASCII command over GPRS through the server's exec_cmd_gprs command, with data[0]
 * sent as imei and data[1] as the command text. The reply is only logged. onPostExecute calls
 * onCommandSent if the post returned, and onCommandFailed if it threw an IOException, which
 * includes an HTTP error status.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;
import android.util.Log;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnCommandSentListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.IOException;

import org.jsoup.Jsoup;

public class SendCommand extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "SendCommand";
    private OnCommandSentListener onCommandSentListener;

    public SendCommand(OnCommandSentListener onCommandSentListener) {
        this.onCommandSentListener = onCommandSentListener;
    }

    @Override
    protected Boolean doInBackground(String... data) {
        // A new LoginSettings is read on the background thread for each call, so the cookies are
        // the latest saved.
        LoginSettings settings = new LoginSettings(Application.getApp());

        try {
            String reply = Jsoup
                    .connect(Helper.getBaseUrl() + "/func/fn_cmd.php")
                    .cookies(settings.getCookie_var())
                    .data("cmd", "exec_cmd_gprs")
                    .data("imei", data[0])
                    .data("name", "Custom")
                    .data("type", "ascii")
                    .data("cmd_", data[1])
                    .ignoreContentType(true)
                    .post().text();
            // The reply's content is not checked, so a refusal sent back as a normal page still
            // counts as sent.
            Log.i(TAG, "doInBackground: "+reply);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean data) {
        super.onPostExecute(data);
        if (data)
            onCommandSentListener.onCommandSent();
        else
            onCommandSentListener.onCommandFailed();
    }

}
