/*
 * Posts five caller-supplied fields as form data on a background thread. Then, on the main thread,
 * it tells the OnEmailSent callback whether the reply parsed as a JSON object with a "success"
 * key.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.callbacks.OnEmailSent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SendEmailTask extends AsyncTask<String, Void, Void>{

    private OnEmailSent onEmailSent;
    /**
     * Stays null when the post throws IOException, and onPostExecute treats that null as failure.
     */
    Document document;

    public SendEmailTask(OnEmailSent onEmailSent) {
        this.onEmailSent = onEmailSent;
    }

    @Override
    protected Void doInBackground(String... fields) {
        // fields must hold at least five entries, in the order name, phone, email id, user id,
        // problem. Fewer entries throw ArrayIndexOutOfBoundsException, which the IOException catch
        // does not handle.
        try {
            document = Jsoup.connect("https://geocoder.example/sendMail")
                    .data("name", fields[0])
                    .data("phone", fields[1])
                    .data("email_id", fields[2])
                    .data("user_id", fields[3])
                    .data("problem", fields[4])
                    .ignoreContentType(true)
                    .post();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(document == null) {
            onEmailSent.error();
            return;
        }
        try {
            // A body that is not valid JSON throws JSONException and falls through to error().
            // Only the key's presence is checked, so a reply such as {"success":false} still
            // counts as sent.
            JSONObject obj = new JSONObject(document.body().text());
            if(obj.has("success")) {
                onEmailSent.emailSentSuccessfully();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onEmailSent.error();
    }
}
