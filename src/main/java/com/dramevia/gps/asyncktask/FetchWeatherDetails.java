/*
 * Fetches the current metric weather for a latitude and longitude from OpenWeatherMap, then
 * downloads the icon named in the first "weather" entry and decodes it into a Bitmap. Both steps
 * run in doInBackground. onPostExecute passes main.temp and the bitmap to OnWeatherFetched only
 * when doInBackground returned true; on failure the callback is not called.
 */
package com.dramevia.gps.asyncktask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dramevia.gps.callbacks.OnWeatherFetched;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchWeatherDetails extends AsyncTask<Void,Void,Boolean>
{

    private static final String TAG = "FetchWeatherDetails";
    private final String lat, lng;
    private final OnWeatherFetched onWeatherFetched;
    /**
     * Starts as an empty object so onPostExecute never reads a null field, though it only reads it
     * after success.
     */
    private JSONObject responseJsonObject = new JSONObject();
    private Bitmap bitmap;

    public FetchWeatherDetails(String lat, String lng, OnWeatherFetched onWeatherFetched)
    {
        this.lat = lat;
        this.lng = lng;
        this.onWeatherFetched = onWeatherFetched;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        try
        {
            Document document = Jsoup.connect("http://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lng + "&units=metric&appid=YOUR_OPENWEATHERMAP_API_KEY")
                    .ignoreContentType(true)
                    .get();
            responseJsonObject = new JSONObject(document.text());

            // optString turns a numeric 200 into "200"; any other code, or a missing one
            // (optString gives ""), ends the task as failed before the icon is fetched.
            if (!responseJsonObject.optString("cod").equals("200"))
                return false;
            // The icon code from the first weather entry is turned into a PNG URL, for example
            // icon X gives ".../img/w/X.png".
            String iconUrl = "http://openweathermap.org/img/w/" + responseJsonObject.optJSONArray("weather").optJSONObject(0).optString("icon") + ".png";

            // Stays empty if the icon download throws; decodeByteArray then returns null, and the
            // task still reports success with a null icon.
            byte[] bytes = new byte[0];
            try (InputStream in = (InputStream) new URL(iconUrl).getContent())
            {
                // Reads the icon stream 8 KB at a time into memory until read returns -1 at the
                // end of the stream.
                int bufferSize = 1024 * 8;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((len = in.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, len);
                }

               bytes = bos.toByteArray();
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0,bytes.length);
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean)
    {
        super.onPostExecute(aBoolean);
        try
        {

            if (aBoolean)
            {
                // A missing "main" object gives null here; the exception it causes is caught
                // below, so neither setTemp nor setIcon runs.
                String temp = responseJsonObject.optJSONObject("main").optString("temp");
                onWeatherFetched.setTemp(temp);

                onWeatherFetched.setIcon(bitmap);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
