/*
 * Logs a user in by posting the email and password as form fields alongside fixed login flags, and
 * hands the raw server response to the listener on success. onPreExecute builds the parameter map
 * on the main thread, doInBackground posts it and buffers the reply, and onPostExecute picks the
 * listener overload. An HTTP error status yields a fixed message string; any other IOException
 * yields a string resource id.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.R;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.helpers.Helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

/**
 * Represents an asynchronous login task used to authenticate
 * the user.
 */
public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

    private final String mEmail;
    private final String mPassword;

    private Map<String, String> loginParams;
    private String errorString;
    /**
     * Set only when execute returns normally, and passed to onSuccess. It stays null on both
     * failure paths.
     */
    private Connection.Response res;

    private OnAsyncTaskFinishedListener onAsyncTaskFinishedListener;

    public UserLoginTask(String email, String password, OnAsyncTaskFinishedListener onAsyncTaskFinishedListener) {
        mEmail = email;
        mPassword = password;
        this.onAsyncTaskFinishedListener = onAsyncTaskFinishedListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        loginParams = new HashMap<>();
        loginParams.put("cmd", "login");
        loginParams.put("mobile", "false");
        loginParams.put("password", mPassword);
        loginParams.put("remember_me", "true");
        // The email is sent under the username key, and remember_me is always requested.
        loginParams.put("username", mEmail);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // bufferUp reads the body here, off the main thread, so the listener can read it.
            res = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_connect.php").data(loginParams)
                    .ignoreContentType(true)
                    .method(Connection.Method.POST).execute().bufferUp();
        } catch(HttpStatusException err) {
            // Jsoup throws HttpStatusException for a non-OK status. This catch must precede the
            // IOException catch because it is a subclass, and the reverse order would not compile.
            errorString = "Oops! Failed to Connect to Server.";
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            onAsyncTaskFinishedListener.onSuccess(res);
        } else {
            // errorString is set only on HTTP status failures, so null here means a plain
            // IOException, and the generic internet error resource is used.
            if(errorString != null)
                onAsyncTaskFinishedListener.onError(errorString);
            else
                onAsyncTaskFinishedListener.onError(R.string.internet_error);
        }
    }
}
