/*
 * Loads the user's billing plan purchase list as HTML and turns each entry into a JSON object
 * holding name, amount, period, number and payment link. The array is saved under "pay_info" in
 * the "payment" store. If no error was recorded, onPostExecute passes the array as a string to
 * onSuccess; otherwise onError gets the message.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PaymentAsync extends AsyncTask<Void,Void,Void>
{

    private OnDataLoadedListener loadedListener;
    private String errorString;
    private LoginSettings loginSettings;
    /**
     * Entries parsed before an exception stay here, but the save is skipped and only the error is
     * reported.
     */
    private JSONArray jsonArray = new JSONArray();

    public PaymentAsync(OnDataLoadedListener loadedListener)
    {
        this.loadedListener = loadedListener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        loginSettings = new LoginSettings(Application.getApp());
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        try
        {
            // ignoreHttpErrors(true) makes an error status return a parsed page instead of
            // throwing, so that page goes through the loop like a normal one.
            Document document = Jsoup.connect(Helper.getBaseUrl()+"/func/fn_billing.php")
                    .data("cmd","load_billing_plan_purchase_list")
                    .cookies(loginSettings.getCookie_var())
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .post();
            // i runs from 2 through the count of body's child nodes, text nodes included. For
            // example, 4 child nodes give i = 2, 3 and 4, and each i selects the row2 of the i-th
            // div.
            int childs = document.body().childNodes().size();
            for (int i=2;i<=childs;i++)
            {
                // Columns of row2: 2 is the plan, 3 the payment number, 4 the validity, 5 the
                // amount and 6 holds the payment link.
                String plan = document.body().select("div:nth-child("+i+") > div.row2 > div:nth-child(2)").text();
                String amt = document.body().select("div:nth-child("+i+") > div.row2 > div:nth-child(5)").text();
                String validity = document.body().select("div:nth-child("+i+") > div.row2 > div:nth-child(4)").text();
                String payno = document.body().select("div:nth-child("+i+") > div.row2 > div:nth-child(3)").text();
                String payment_url = document.body().select("div:nth-child("+i+") > div.row2 > div:nth-child(6) > a").get(0).attr("href");
                jsonArray.put(new JSONObject()
                        .put("name",plan)
                        .put("amt",amt)
                        .put("period",validity)
                        .put("num",payno)
                        .put("url",payment_url)

                );
            }
            MainPrefs prefs = new MainPrefs(Application.getApp(),"payment");
            prefs.setData("pay_info",jsonArray.toString());
        } catch (HttpStatusException e)
        {

            // HttpStatusException is a kind of IOException, so it is caught ahead of the general
            // IOException case.
            errorString = "Failed to connect to Server";
        }catch (IOException e)
        {

            errorString = "No Internet Connection";
            e.printStackTrace();
        }catch (JSONException e)
        {

            errorString = "Failed to parse data";
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        if(errorString!=null)
            loadedListener.onError(errorString);
        else
            loadedListener.onSuccess(jsonArray.toString());
    }
}
