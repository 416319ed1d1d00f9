package com.dramevia.gps.mvp.graphs;

import android.os.AsyncTask;

import com.dramevia.gps.Application;
import com.dramevia.gps.asyncktask.KmAsync;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * For each of the given days it asks for the vehicle's general report from that day 00:00:00 to
 * the next day 00:00:00 through KmAsync.fetchGeneralReport, and reads the rows of the sixth
 * body child table as label and value. The listener gets one map per day, in the order given, from the
 * lower-cased label (without a trailing colon) to the value text; a day whose report holds no
 * such table gets an empty map.
 */
public class GraphsAsync extends AsyncTask<Void, Void, List<Map<String, String>>> {

    private static final String TAG = "GraphsAsync";
    /**
     * The general report's items the graph figures read.
     */
    private static final String DATA_ITEMS = "route_length,move_duration,stop_duration,stop_count,top_speed,avg_speed,overspeed_count,fuel_consumption,avg_fuel_consumption,fuel_cost,engine_work,engine_idle";
    private LoginSettings loginSettings;
    private String imei;
    private List<Date> days;
    private String errorString;
    private OnGraphDataLoadedListener onGraphDataLoadedListener;

    public interface OnGraphDataLoadedListener {
        void onGraphDataLoaded(List<Map<String, String>> dayReports);
        void onError(String error);
    }

    public GraphsAsync(String imei, List<Date> days, OnGraphDataLoadedListener onGraphDataLoadedListener) {
        this.imei = imei;
        this.days = days;
        this.onGraphDataLoadedListener = onGraphDataLoadedListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loginSettings = new LoginSettings(Application.getApp());
    }

    @Override
    protected List<Map<String, String>> doInBackground(Void... voids) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        List<Map<String, String>> dayReports = new ArrayList<>();
        for (int i = 0; i < days.size() && !isCancelled(); i++) {
            Map<String, String> rows = new HashMap<>();
            try {
                Document document = KmAsync.fetchGeneralReport(imei, DATA_ITEMS,
                        sdf.format(days.get(i)) + " 00:00:00", Helper.getNextDate(days.get(i)) + " 00:00:00",
                        loginSettings.getCookie_var());
                // The answer's text is the report's HTML.
                Elements tableRows = Jsoup.parse(document.text()).select("body > table:nth-child(6) > tbody > tr");
                for (Element row : tableRows) {
                    Elements cells = row.select("td");
                    if (cells.size() >= 2) {
                        String label = cells.get(0).text().trim().toLowerCase();
                        if (label.endsWith(":")) {
                            label = label.substring(0, label.length() - 1).trim();
                        }
                        rows.put(label, cells.get(1).text().trim());
                    }
                }
            } catch (HttpStatusException e) {
                e.printStackTrace();
                errorString = "Failed to connect to Server.";
            } catch (IOException e) {
                e.printStackTrace();
                errorString = "No Internet Connection.";
            } catch (Exception e) {
                e.printStackTrace();
            }
            dayReports.add(rows);
        }
        return dayReports;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> dayReports) {
        super.onPostExecute(dayReports);
        // Days that failed keep their empty map, so the graph still has one entry per day.
        if (errorString != null) {
            onGraphDataLoadedListener.onError(errorString);
        }
        onGraphDataLoadedListener.onGraphDataLoaded(dayReports);
    }
}
