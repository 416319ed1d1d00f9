/*
 * Posts a load_language request to the server with the saved login cookies and hands the page's
 * text to an OnLanguageFetched callback. onPreExecute reads the cookies on the main thread,
 * doInBackground makes the request, and onPostExecute calls languageFetched or failed depending on
 * the boolean doInBackground returned.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnLanguageFetched;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Jsoup;

public class FetchLanguage extends AsyncTask<Void, Void, Boolean> {
    private Map<String, String> cookies;

    private OnLanguageFetched onLanguageFetched;
    /**
     * Holds the response text on success; after an IOException it is set to "Internet Error", but
     * failed() is called without it.
     */
    private String output = "";

    public FetchLanguage(OnLanguageFetched onLanguageFetched) {
        this.onLanguageFetched = onLanguageFetched;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoginSettings settings = new LoginSettings(Application.getApp());
        // Read before the request starts, so doInBackground uses the cookies as they were when
        // execute was called.
        cookies = settings.getCookie_var();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            output = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_lng.php")
                    .cookies(cookies)
                    .data("cmd", "load_language")
                    .ignoreContentType(true)
                    .post().text();

        } catch (IOException e) {
            output = "Internet Error";
            e.printStackTrace();
            return false;
        }
        return true;
    }


    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(aBoolean)
            onLanguageFetched.languageFetched(output);
        else
            onLanguageFetched.failed();
    }
}
