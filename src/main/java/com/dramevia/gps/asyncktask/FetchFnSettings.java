/*
 * Loads per-object settings from fn_settings.objects.php and converts each object's value with
 * Helper.getSettingsObject. The result is stored under its key in the "fn_settings" prefs, and the
 * key list under "imei". On success the raw reply text goes to onSuccess. An empty reply or any
 * exception, including a parse failure, starts UserLoginTask with the stored credentials, and its
 * errors are passed on.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchFnSettings extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = FetchFnSettings.class.getSimpleName();

    private OnDataLoadedListener loadedListener;
    private Document document;
    /**
     * Both prefs wrappers use the application context and are built in the constructor, before the
     * task runs.
     */
    private MainPrefs mainPrefs;
    private LoginSettings loginSettings;

    public FetchFnSettings(OnDataLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
        mainPrefs = new MainPrefs(Application.getApp(), "fn_settings");
        loginSettings = new LoginSettings(Application.getApp());
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {

            document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_settings.objects.php")
                    .cookies(loginSettings.getCookie_var())
                    .data("cmd", "load_object_data")
                    .ignoreContentType(true)
                    .post();

            // An empty reply returns false and so leads to a new login rather than an error.
            if (document.text().isEmpty()) return false;

            JSONObject jsonObject = new JSONObject(document.text());

            JSONArray imeis = jsonObject.names();

            for (int i = 0; i < imeis.length(); i++) {
                String imei = imeis.getString(i);
                // A failure on any key aborts the loop, leaving earlier keys written and "imei"
                // not updated.
                String imeiString = Helper.getSettingsObject(jsonObject.getString(imei)).toString();
                mainPrefs.setData(imei, imeiString);
            }
            // The key list is written last, after every object was stored.
            mainPrefs.setData("imei", imeis.toString());
            return true;


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // document is set here, because true is returned only after the fetch and the parse
            // succeeded.
            loadedListener.onSuccess(document.text());
        } else {
            // session may have expired: log in again
            new UserLoginTask(loginSettings.getEMAIL(), loginSettings.getPSWD(), new OnAsyncTaskFinishedListener() {
                @Override
                public void onSuccess(Connection.Response response) {
                    // The new session's cookie is kept for the next calls.
                    loginSettings.putCookie_var(response.cookies());
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int id) {
                    // A login failure with a string id reports "stop"; one with a message is
                    // passed on as an error.
                    loadedListener.onSuccess("stop");
                }

                @Override
                public void onError(String errorMessage) {
                    loadedListener.onError(errorMessage);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }
}
