/*
 * Fetches a drives-and-stops report for one device and time range, then posts its text to a second
 * server call that returns an HTML table. Each table row whose first cell is not "Stopped" becomes
 * a JSON object. onPreExecute must run first, because it creates the LoginSettings whose cookies
 * authenticate both posts in doInBackground. On the main thread, the listener gets the array while
 * output is still empty, and otherwise onError with an empty string.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.callbacks.OnTripInfoAsyncFinishedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class TripInfoAsyncTask extends AsyncTask<String, Void, Void> {

    /**
     * Rebuilt in each doInBackground run, and stays null if a request fails before it is created.
     * onPostExecute still takes the error path then, because the catch sets output.
     */
    private JSONArray fullTripJsonArray;
    private OnTripInfoAsyncFinishedListener listener;
    private LoginSettings loginSettings;
    private static final String TAG = "TripInfoAsyncTask";
    /**
     * Empty means success. The catch sets it to "error", and onPostExecute only checks whether it
     * is empty.
     */
    String output = "";

    public TripInfoAsyncTask(OnTripInfoAsyncFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loginSettings = new LoginSettings(Application.getApp());
    }


    @Override
    protected Void doInBackground(String... strings) {
        try {
            // strings must hold the device IMEI, start time, end time and stop duration at indexes
            // 0 to 3. maxBodySize(0) and timeout(0) remove Jsoup's body size cap and its time
            // limit for this request.
            Document doc = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_reports.gen.php")
                    .data("cmd", "report")
                    .data("data_items", "status,start,end,duration,move_duration,stop_duration,route_length,top_speed,avg_speed,fuel_consumption,fuel_cost,engine_work,engine_idle")
                    .data("dtf", strings[1])
                    .data("dtt", strings[2])
                    .data("format", "html")
                    .data("imei", strings[0])
                    .data("name", "")
                    .data("sensor_names", "")
                    .data("show_addresses", "true")
                    .data("show_coordinates", "false")
                    .data("speed_limit", "")
                    .data("stop_duration", strings[3])
                    .data("type", "drives_stops")
                    .data("zone_ids", "")
                    .data("zones_addresses", "false")
                    .ignoreContentType(true)
                    .cookies(loginSettings.getCookie_var())
                    .maxBodySize(0)
                    .timeout(0)
                    .post();

            // The first reply is sent back as plain text in content. This reply is cut off at 10 *
            // 1024 * 1024 = 10485760 bytes and must arrive within 10000 ms.
            Document htmlDoc = Jsoup.connect(Helper.getBaseUrl() + "/func/fn_saveas.php?format=html")
                    .data("filename", "report")
                    .data("content", doc.text())
                    .cookies(loginSettings.getCookie_var())
                    .ignoreContentType(true)
                    .maxBodySize(10*1024*1024)
                    .timeout(10000)
                    .post();

            fullTripJsonArray = new JSONArray();

            // nth-child is 1-based, so starting at 3 skips the first two rows, and the loop runs
            // up to the row count inclusive. With 7 rows, rows 3 to 7 are visited. The row count
            // is re-selected on every pass.
            for (int i = 3; i <= htmlDoc.select("body > table.report > tbody > tr").size(); i++) {
                Elements tripEntry = htmlDoc.select("body > table.report > tbody > tr:nth-child(" + i + ")");
                // "Stopped" rows produce no object of their own, but their fifth cell still feeds
                // the locations of neighbouring trip rows.
                if(!tripEntry.select("td:nth-child(1)").text().equals("Stopped")) {
                    JSONObject json = new JSONObject();
                    json.put("start", tripEntry.select("td:nth-child(2)").text());
                    json.put("end", tripEntry.select("td:nth-child(3)").text());
                    json.put("duration", tripEntry.select("td:nth-child(4)").text());
                    json.put("length", tripEntry.select("td:nth-child(5)").text());
                    json.put("top_speed", tripEntry.select("td:nth-child(6)").text());
                    json.put("avg_speed", tripEntry.select("td:nth-child(7)").text());
                    json.put("fuel_consumption", tripEntry.select("td:nth-child(8)").text());
                    json.put("fuel_cost", tripEntry.select("td:nth-child(9)").text());

                    // The start location is cell 5 of the row above and the end location is cell 5
                    // of the row below. Row 3 has no row above in range, so it gets an empty
                    // start, and the last row gets an empty end. For trip row 5 of 7, the start
                    // comes from row 4 and the end from row 6.
                    if(i-1 < 3)
                        json.put("start_location", "");
                    else
                        json.put("start_location", htmlDoc.select("body > table.report > tbody > tr:nth-child("+(i-1)+") > td:nth-child(5)").text());
                    if(i == htmlDoc.select("body > table.report > tbody > tr").size())
                        json.put("end_location", "");
                    else
                        json.put("end_location", htmlDoc.select("body > table.report > tbody > tr:nth-child("+(i+1)+") > td:nth-child(5)").text());

                    fullTripJsonArray.put(json);
                }
            }
        } catch (Exception e) {
            // Any exception from either request or from parsing lands here. The listener then gets
            // onError, even if some rows were already added to the array.
            output = "error";
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(output.isEmpty()) {
            listener.onSuccess(fullTripJsonArray);
            return;
        }
        listener.onError("");

    }
}
