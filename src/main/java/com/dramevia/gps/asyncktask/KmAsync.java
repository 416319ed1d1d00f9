/*
 * Reads one total from a vehicle's general report: route length by default, or engine work time or
 * fuel consumption when asked. doInBackground builds the report with fetchGeneralReport, posts the
 * report's HTML text to the save-as endpoint with format=html, and reads the second cell of the
 * table that is body's sixth child. onPostExecute reports that text through onSuccess, or "No
 * Data" when it is empty. A network failure sends the stored message to onError; any other failure
 * sends "Data Loading Failed" through onSuccess.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.util.Map;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class KmAsync extends AsyncTask<String,Void,Void>
{
    private static final String TAG = "KmAsync";
    /**
     * Set in onPreExecute on the main thread, before doInBackground reads the cookies from it.
     */
    private LoginSettings loginSettings;
    private String total_km;
    String errorString;
    private OnDataLoadedListener onDataLoadedListener;

    public KmAsync(OnDataLoadedListener onDataLoadedListener)
    {
        this.onDataLoadedListener = onDataLoadedListener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        loginSettings = new LoginSettings(Application.getApp());
    }

    @Override
    protected Void doInBackground(String... strings)
    {
        try
        {
            // strings holds imei, start date, end date, item kind and range type. For any range
            // type but "custom", each date d becomes "d 00:00:00", so both bounds fall at
            // midnight.
            if(!strings[4].equals("custom")){

                strings[1] = strings[1]+" 00:00:00";
                strings[2] = strings[2]+" 00:00:00";
            }
            // "engine_hours" maps to engine_work, "fuel_consumption" to fuel_consumption, and any
            // other value to route_length.
            String data_items = strings[3].equals("engine_hours")?"engine_work":"route_length";
            if(strings[3].equals("fuel_consumption"))
                data_items = "fuel_consumption";
             Document document = fetchGeneralReport(strings[0], data_items, strings[1], strings[2],
                     loginSettings.getCookie_var());
            // The report HTML goes back to the server as "content", and the converted page is
            // parsed here; the selected cell's text is the total, and it is empty when the cell is
            // absent.
            total_km =  Jsoup.connect(Helper.getBaseUrl()+"/func/fn_saveas.php?format=html")
                    .data("filename",  "report")
                    .data("content", document.text())
                    .cookies(loginSettings.getCookie_var())
                    .ignoreContentType(true)
                    .maxBodySize(1024 * 1024 * 10)
                    .timeout(10000)
                    .post()
                    .select("body > table:nth-child(6) > tbody > tr > td:nth-child(2)").text();
        } catch (HttpStatusException e)
        {
            e.printStackTrace();
            // HttpStatusException is a kind of IOException, so its catch must come first to tell
            // an error status apart from a lost connection.
            errorString = "Failed to connect to Server.";
        }catch (IOException e)
        {
            e.printStackTrace();
            errorString = "No Internet Connection.";
        }catch (Exception e){
            // Other exceptions, such as a strings array shorter than five, leave both total_km and
            // errorString null, so onPostExecute sends "Data Loading Failed".
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks for the general report of one vehicle from dtf to dtt; the answer's text is the
     * report's HTML. GraphsAsync asks for its days the same way.
     */
    public static Document fetchGeneralReport(String imei, String data_items, String dtf, String dtt,
                                              Map<String, String> cookies) throws IOException
    {
             // maxBodySize(0) lifts Jsoup's body size limit, so a large report is read in full.
             return Jsoup
                     .connect(Helper.getBaseUrl()+"/func/fn_reports.gen.php" )
                     .data("cmd", "report")
                     .data("data_items", data_items)
                     .data("dtf", dtf)
                     .data("dtt", dtt)
                     .data("format", "html")
                     .data("imei", imei)
                     .data("name", "")
                     .data("sensor_names", "")
                     .data("show_addresses", "false")
                     .data("show_coordinates", "true")
                     .data("speed_limit", "")
                     .data("stop_duration", "300")
                     .data("type", "general")
                     .data("zone_ids", "")
                     .data("zones_addresses", "false")
                     .ignoreContentType(true)
                    .cookies(cookies)
                     .maxBodySize(0)
                    .timeout(600000)
                     .post();
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {

        // total_km stays null when a request throws, so the error is reported.
        if(total_km!=null){
            // An empty string means the selector matched nothing in the converted page.
            if(total_km.equals("")){
                onDataLoadedListener.onSuccess("No Data");
            }else
                onDataLoadedListener.onSuccess(total_km);
        }
        else if(errorString!=null){

            onDataLoadedListener.onError(errorString);
        }
        else{
            onDataLoadedListener.onSuccess("Data Loading Failed");
        }


    }
}
