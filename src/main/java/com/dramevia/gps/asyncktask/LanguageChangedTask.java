/*
 * Saves the chosen language on the server with the save_user_language command, using cookies read
 * on the main thread in onPreExecute. The reply is not read; only whether the request threw
 * matters. onPostExecute calls languageChangedSUccessfully while output is still empty, and
 * otherwise calls settingsChangedFailed with the message.
 */
package com.dramevia.gps.asyncktask;

import android.content.Context;
import android.os.AsyncTask;

import com.dramevia.gps.callbacks.OnLanguageChanged;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Jsoup;

public class LanguageChangedTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String language;
    private Map<String, String> cookies;
    private OnLanguageChanged onLanguageChanged;

    /**
     * Empty means success. Jsoup's HttpStatusException is an IOException, so an error status from
     * the server is also reported as "Internet Error".
     */
    String output = "";
    public LanguageChangedTask(Context context, String language, OnLanguageChanged onLanguageChanged) {
        this.context = context;
        this.language = language;
        this.onLanguageChanged = onLanguageChanged;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoginSettings settings = new LoginSettings(context);
        // Taken from the context given to the constructor, before doInBackground sends the
        // request.
        cookies = settings.getCookie_var();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Jsoup.connect(Helper.getBaseUrl() + "/func/fn_settings.php")
                    .cookies(cookies)
                    .data("cmd", "save_user_language")
                    .data("language", language)
                    .ignoreContentType(true)
                    .post();
        } catch (IOException e) {
            output = "Internet Error";
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(output.isEmpty())
            onLanguageChanged.languageChangedSUccessfully();
        else
            onLanguageChanged.settingsChangedFailed(output);


    }
}
