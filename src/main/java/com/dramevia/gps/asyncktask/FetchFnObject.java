/*
 * Loads data for all objects from fn_objects.php and stores each object's JSON under its key in
 * the "fn_objects" prefs, with the key list stored under "imei". The boolean result and
 * errorString together pick one outcome in onPostExecute. A parse failure gives onError("reload")
 * and success gives onSuccess(""). An empty reply or a failed request starts UserLoginTask with
 * the stored email and password, and its result is passed on.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchFnObject extends AsyncTask<Void, Void, Boolean> {

    private OnDataLoadedListener loadedListener;
    private Document document;
    /**
     * Set only by a parse failure; stays null otherwise.
     */
    private String errorString;
    /**
     * Created with the task and used again in onPostExecute for the credentials and the new
     * cookies.
     */
    private LoginSettings loginSettings = new LoginSettings(Application.getApp());

    public FetchFnObject(OnDataLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Map<String , String > cookies = loginSettings.getCookie_var();
            // timeout(0) and maxBodySize(0) remove the time limit and the size limit for this
            // large reply.
            document = Jsoup.connect(Helper.getBaseUrl() +  "/func/fn_objects.php")
                    .cookies(cookies)
                    .data("cmd", "load_object_data")
                    .maxBodySize(0)
                    .timeout(0)
                    .ignoreContentType(true)
                    .post();

            // An empty body is treated like a failed request and leads to a new login.
            if (document.text().isEmpty()) return false;

            // A parse failure reports "reload" from onPostExecute, instead of onSuccess("").
            try {
                JSONObject jsonObject = new JSONObject(document.text());
                int arraySize = jsonObject.names().length();

                MainPrefs mainPrefs = new MainPrefs(Application.getApp(), "fn_objects");

                for (int i = 0; i < arraySize; i++) {
                    // Each key maps to its object's JSON text; a value that is not an object
                    // throws and ends the loop, with the earlier keys already stored.
                    mainPrefs.setData(jsonObject.names().getString(i), jsonObject.getJSONObject(jsonObject.names().getString(i)).toString());
                }
                // Written after the loop, so the key list is saved only when every object was
                // stored.
                mainPrefs.setData("imei", jsonObject.names().toString());
            } catch (Exception e) {
                e.printStackTrace();
                errorString = "reload";
            }

            return true;


        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // errorString is checked first because doInBackground still returns true after a parse
        // failure.
        if (errorString != null) {
            loadedListener.onError(errorString);
        } else if (result) {
            loadedListener.onSuccess("");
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
                    // A login rejected with a string id is reported as onSuccess("stop").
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
