/*
 * Runs a foreground service that polls on a main-thread handler, re-posting its runnable every 10
 * s until onDestroy removes it. Each poll queues two tasks on AsyncTask's serial executor. The
 * first task's success handler reads each parking-enabled IMEI's stored object and settings JSON
 * from prefs and scans its sensors. The second task's JSON result becomes an event notification.
 * One shared builder backs the status notification (id 1337); the alarm path switches it to the
 * alarm channel and text and posts it as id 1338, and the next poll switches it back.
 */
package com.dramevia.gps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.activities.NotificationMapActivity;
import com.dramevia.gps.asyncktask.FetchFnObject;
import com.dramevia.gps.asyncktask.FetchNotificationForService;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;

/**
 * Foreground service that checks every 10 s whether any parking-enabled vehicle's ignition sensor
 * reads "ON" and, if so, raises the parking alarm. Each check also asks for the newest event.
 */
public class ForegroundService extends Service {

    public static final String UPDATE_SERVICE_CHANNEL_ID = "Parking Alert";
    private static final String PARKING_ALARM_CHANNEL_ID = "Parking Alarm";
    /**
     * Static, so every instance shares one handler; it binds to the looper of the thread that
     * loads the class and runs the runnable there.
     */
    private static Handler handler = new Handler();
    /**
     * Shared by the status and alarm notifications; each startForeground call posts whatever
     * channel and text it holds at that moment.
     */
    private NotificationCompat.Builder builder;
    /**
     * Zero at the first start, so the first status text reads "0 vehicles enabled" until a poll
     * recounts the IMEIs.
     */
    private int number_of_vehicles = 0;
    private static final String TAG = "ForegroundService";

    /**
     * Per-IMEI JSON strings keyed by IMEI: fn_settings holds each vehicle's name and sensor
     * definitions, fn_objects holds its device data under "d".
     */
    private MainPrefs fnSettingsMainPrefs = new MainPrefs(Application.getApp(),
            "fn_settings");

    private MainPrefs fnObjectMainPrefs = new MainPrefs(Application.getApp(),
            "fn_objects");

    private Set<String> isPlayingAlarmSet = new HashSet<>();
    private ParkingEnablePref parkingEnablePref = new ParkingEnablePref();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        builder = new NotificationCompat.Builder(this, UPDATE_SERVICE_CHANNEL_ID)
                .setContentTitle("Checking vehicle updates")
                .setContentText(number_of_vehicles + " vehicles enabled")
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pendingIntent);

        // Posts the status notification before the first poll, so the service is already in the
        // foreground when polling begins.
        startForeground(1337, builder.build());

        // post rather than postDelayed, so the first check runs at once; each later check is
        // rescheduled from inside the runnable.
        handler.post(runnable);

        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this the static handler would keep re-posting the runnable after the service is
        // gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            checkForIgnitionChange();
            // Rescheduled as soon as the check has queued its tasks, so the 10 s gap runs from
            // queueing, not from when the fetches finish.
            handler.postDelayed(runnable, 10000);
        }
    };

    private void checkForIgnitionChange() {

        Log.d(TAG, "checkForIgnitionChange() called");

        // Captured before the fetch, so the success handler scans the IMEIs that were enabled when
        // the poll began.
        final Set<String> imeiStringSet = parkingEnablePref.getAllImei();
        new FetchFnObject(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String response) {
                // The response string is not read; all data comes from the prefs keyed by each
                // IMEI.
                for (String imei : imeiStringSet) {
                    try {

                        JSONObject object = new JSONObject(
                                fnObjectMainPrefs.getData(imei));

                        // Sensor values are read from the first inner array of "d"; when "d" is
                        // empty an empty array is passed instead.
                        JSONArray deviceJsonArray = object.getJSONArray("d");
                        JSONArray deviceJsonObjects = new JSONArray();
                        if (deviceJsonArray.length() != 0) {
                            deviceJsonObjects = deviceJsonArray.getJSONArray(0);
                        }

                        FnSettingsModel fnSettingsModel = new FnSettingsModel(
                                fnSettingsMainPrefs.getData(imei)
                        );

                        String name = fnSettingsModel.getName();

                        JSONObject sensorJsonObject = fnSettingsModel.getSensorJsonObject();

                        JSONArray keys = new JSONArray();
                        if (sensorJsonObject != null) {
                            keys = sensorJsonObject.names();
                        }

                        // A sensor counts when its name contains IGNITION, ACC or Engine, matched
                        // case-sensitively. Every matching sensor that reads ON calls the alarm,
                        // so a vehicle with two such sensors can trigger it twice in one poll.
                        for (int i = 0; i < keys.length(); i++) {
                            JSONObject currentObj = sensorJsonObject.getJSONObject(keys.getString(i));
                            String sensorName = currentObj.getString("name");
                            if (sensorName.contains("IGNITION") ||
                                    sensorName.contains("ACC") ||
                                    sensorName.contains("Engine") ||
                                    sensorName.contains("Engine Status")) {

                                String sensorValue = Helper.getSensorValueForResultTypeLogic(currentObj,
                                        deviceJsonObjects);

                                Log.i(TAG, "onSuccess: " + sensorValue + " -- " +
                                        sensorName + " -- " + name);

                                if (sensorValue.equals("ON")) {
                                    playAlarmAndSetNotification(imei, name);
                                }

                            }
                        }

                    } catch (Exception e) {
                        // Caught per IMEI, so missing prefs or malformed JSON for one vehicle
                        // skips only that vehicle.
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(String message) {

            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // Each poll also asks for the newest event; only an event not seen before is shown.
        new FetchNotificationForService(new OnAsyncTaskFinishedListener() {
            @Override
            public void onSuccess(Connection.Response res) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                showEventNotification(jsonObject);
            }

            @Override
            public void onError(int id) {

            }

            @Override
            public void onError(String error) {

            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // Recounted on each poll, so the status text follows IMEIs enabled or disabled since the
        // last one.
        number_of_vehicles = parkingEnablePref.getAllImei().size();

        // Resets the channel and text that an alarm may have set on the shared builder in the
        // previous poll. Any alarm for this poll comes later, when the fetch finishes.
        builder.setChannelId(UPDATE_SERVICE_CHANNEL_ID);
        builder.setContentText(number_of_vehicles + " vehicles enabled");
        startForeground(1337, builder.build());

    }

    // Posts the event on the event channel; a tap opens it on NotificationMapActivity, which
    // fetches its details by id.
    private void showEventNotification(JSONObject event) {
        String eventId = event.optString("event_id");
        Intent intent = new Intent(this, NotificationMapActivity.class);
        intent.putExtra("event_id", eventId);
        intent.putExtra("from", "fragment");
        // The event id's hash serves as both request code and notification id. Each distinct id
        // gets its own notification and extras, a repeated id replaces the earlier one, and all
        // events lacking event_id share one id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, eventId.hashCode(), intent, 0);
        NotificationCompat.Builder eventBuilder = new NotificationCompat.Builder(this, Helper.EVENT_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(event.optString("name"))
                .setContentText(event.optString("event_desc") + " " + event.optString("dt_tracker"))
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManagerCompat.from(this).notify(eventId.hashCode(), eventBuilder.build());
    }

    private void playAlarmAndSetNotification(String imei, String name) {
        // Being in the IMEI set is not enough: the per-IMEI parking flag must also be true, or no
        // sound or notification follows.
        if (!parkingEnablePref.getParkingEnable(imei)) {
            return;
        }

        builder.setChannelId(PARKING_ALARM_CHANNEL_ID);
        builder.setContentText("Parking Violation " + name);

        Helper.startAlarmSound(imei, name);

        // Uses an id different from the status notification's, so the alarm text is posted as its
        // own notification.
        startForeground(1338, builder.build());
    }


}
