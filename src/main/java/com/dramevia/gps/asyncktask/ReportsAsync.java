/*
 * Generates a report on the server and saves the returned file in a folder named after the app,
 * under the app's external Downloads directory. onPreExecute turns the stop duration into minutes
 * and creates the folder. doInBackground asks fn_reports.gen.php for the report in the chosen
 * format, posts its text to the save-as endpoint, and writes that response's bytes to a
 * time-stamped file. onPostExecute hands the file and its path to onSuccess, or calls onError when
 * an IOException made doInBackground return null.
 */
package com.dramevia.gps.asyncktask;

import android.os.AsyncTask;
import android.os.Environment;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.callbacks.OnReportGeneratedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ReportsAsync extends AsyncTask<String,Void,File>
{
    private static final String TAG = "ReportsAsync";
    private String duration;
    private OnReportGeneratedListener listener;
    private File direct;
    private final String format;
    private LoginSettings loginSettings;
    private String filename;
    public ReportsAsync(String format, String duration, OnReportGeneratedListener onReportGeneratedListener)
    {
        this.format = format;
        this.duration = duration;
        this.listener = onReportGeneratedListener;
        this.loginSettings = new LoginSettings(Application.getApp());
    }

    @Override
    protected void onPreExecute()
    {
        // duration is "<number> <unit>": "15 min" becomes "15" and "2 hr" becomes "120". Any other
        // unit leaves the whole string as it is, and a value with no space throws here on the main
        // thread.
        String[] stringSplit = duration.split(" ");
        if(stringSplit[1].equals("min"))
            duration = stringSplit[0];
        else if(stringSplit[1].equals("hr"))
            duration = String.valueOf(Integer.parseInt(stringSplit[0]) * 60);

        // mkdir creates only this last folder, and only when it is missing.
        direct = new File(Application.getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/"+Application.getApp().getString(R.string.app_name));
        if(!direct.exists())
        direct.mkdir();

    }

    @Override
    protected File doInBackground(String... strings)
    {

        try
        {
            // strings holds, in order: data items, from, to, imei, sensor names, show addresses,
            // show coordinates, report type and zones addresses.
            Document document = Jsoup
                    .connect(Helper.getBaseUrl()+"/func/fn_reports.gen.php")
                    .data("cmd", "report")
                    .data("data_items", strings[0])
                    .data("dtf", strings[1])
                    .data("dtt", strings[2])
                    .data("format", format)
                    .data("imei", strings[3])
                    .data("name", "")
                    .data("sensor_names", strings[4])
                    .data("show_addresses", strings[5])
                    .data("show_coordinates", strings[6])
                    .data("speed_limit", "")
                    .data("stop_duration", duration)
                    .data("type", strings[7])
                    .data("zone_ids", "")
                    .data("zones_addresses", strings[8])
                    .maxBodySize(1024 * 1024 * 10)
                    .timeout(1000 * 60 * 60)
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .cookies(loginSettings.getCookie_var())
                    .post();
            // The report's text is posted back to the save-as endpoint, which returns the file in
            // the chosen format. Each request may wait up to an hour (1000*60*60 ms) and read up
            // to 10 MB; ignoreHttpErrors on the first request means even an error page's text is
            // sent on.
            Connection.Response reportResponse = Jsoup
                    .connect(Helper.getBaseUrl()+"/func/fn_saveas.php?format="+format)
                    .data("filename", "report")
                    .data("content",document.text() )
                    .maxBodySize(1024 * 1024 * 10)
                    .timeout(1000 * 60 * 60)
                    .cookies(loginSettings.getCookie_var())
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .execute();
            DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            Date date = new Date();
            // Type "general" and format "pdf" give gps_report_general_<yyyy_MM_dd_HH_mm_ss>.pdf.
            // Two reports of one type in the same second share a name, and FileOutputStream
            // truncates, so the later report replaces the earlier.
            filename = direct.toString()+"/gps_report_"+strings[7]+"_"+dateFormat.format(date)+"."+format;
            File file = new File(filename);
                    file.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                // The raw body of the save-as response is written unchanged, so binary formats
                // keep their bytes.
                bos.write(reportResponse.bodyAsBytes());
                bos.flush();
            }
            return file;

        }catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    protected void onPostExecute(File file)
    {
        // null comes only from the IOException path in doInBackground.
        if(file==null)

            listener.onError();
        else
            listener.onSuccess(file,filename);
    }
}
