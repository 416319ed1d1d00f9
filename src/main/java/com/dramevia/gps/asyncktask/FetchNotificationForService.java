/*
 * Asks the events endpoint for the single latest event and reports it once per new event id. Ids
 * already seen are kept as a comma-joined string under "event_id" in "last_notification_pref"; an
 * unseen id is appended and the event goes to onSuccess. An empty reply makes onPostExecute run
 * UserLoginTask with the stored email and password. On a login response, that task's callback
 * saves the new cookies and starts a fresh copy of this task with the same listener. A repeated
 * id, or a request or parse that throws, leaves the listener uncalled.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchNotificationForService extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "FetchNotificationForSer";
    /**
     * Built with the task, so the cookies read in doInBackground and the credentials read in
     * onPostExecute come from this one instance.
     */
    private LoginSettings loginSettings = new LoginSettings(Application.getApp());
    private OnAsyncTaskFinishedListener finishedListener;
    private Document document;
    private JSONObject jsonObject;

    public FetchNotificationForService(OnAsyncTaskFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            document = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_events.php")
                    .cookies(loginSettings.getCookie_var())
                    .data("cmd", "load_last_event")
                    .ignoreContentType(true)
                    .post();
            if (document.text().isEmpty()) {
                return false;
            } else {
                jsonObject = new JSONObject(document.text());

                MainPrefs mainPrefs = new MainPrefs(Application.getApp(), "last_notification_pref");
                StringBuilder stringBuilder = new StringBuilder(mainPrefs.getData("event_id"));

                // Each stored id is compared whole, so with "112,5" stored, event 12 is new.
                if (!Arrays.asList(stringBuilder.toString().split(",")).contains(jsonObject.getString("event_id"))) {
                    mainPrefs.setData("event_id", stringBuilder
                            .append(",")
                            .append(jsonObject.getString("event_id"))
                            .toString());
                    // True only for an unseen id; a repeat falls through to return false with a
                    // non-empty document, so onPostExecute makes no call.
                    return true;

                }


            }


        } catch (JSONException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        try {
            // When the request threw, document is null, document.text() throws here, and the catch
            // below absorbs it, so neither the listener nor a login runs.
            if (aBoolean)
                finishedListener.onSuccess(jsonObject);
            else if (document.text().isEmpty())
                // empty response means the session expired; log in again
                new UserLoginTask(loginSettings.getEMAIL(), loginSettings.getPSWD(), new OnAsyncTaskFinishedListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int id) {
                        // Only the int form of onError is passed on to the original listener; the
                        // String error and the plain onSuccess forms do nothing.
                        finishedListener.onError(id);
                    }

                    @Override
                    public void onError(String message)
                    {

                    }

                    @Override
                    public void onSuccess(Connection.Response response)
                    {
                        // The new session's cookie is kept for the next calls.
                        loginSettings.putCookie_var(response.cookies());
                        // The fetch runs again as a new task, off the main thread, and reports to
                        // the same listener.
                        new FetchNotificationForService(finishedListener).execute();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);


        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPostExecute(aBoolean);
    }


}
