/*
 * Tracks per-device state keyed by IMEI in three preference files opened from the application
 * context: a parking flag, a device-to-vehicle-name map, and the devices recorded as having an
 * alarm playing. stopRunningAlarm ties the first and third together by clearing both entries for
 * each device in the alarm file. getAlarmPlayingDevicesName joins the alarm file with the name
 * map.
 */
package com.dramevia.gps.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramevia.gps.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ParkingEnablePref {
    final SharedPreferences sharedPreferences = Application.getApp().getSharedPreferences("PARKING_SHARED_PREF", Context.MODE_PRIVATE);
    SharedPreferences imeiNameSharedPreferences = Application.getApp().getSharedPreferences("IMEI_NAME", Context.MODE_PRIVATE);
    SharedPreferences alarmPlayingSharedPreferences = Application.getApp().getSharedPreferences("ALARM_PLAYING", Context.MODE_PRIVATE);
    private static final String TAG = "ParkingEnablePref";

    public boolean getParkingEnable(String imeiNumber) {
        // Devices that were never enabled read as false.
        return sharedPreferences.getBoolean(imeiNumber, false);
    }

    public void removeParking(String imeiNumber) {
        // Deletes the key rather than storing false, so the device also drops out of getAllImei.
        sharedPreferences.edit().remove(imeiNumber).apply();
    }

    public void enableParking(String imeinumber) {
        sharedPreferences.edit().putBoolean(imeinumber, true).apply();
    }

    public Set<String> getAllImei() {
        // Holds only the devices currently enabled, because enableParking stores true and
        // removeParking deletes the key.
        return sharedPreferences.getAll().keySet();
    }

    /**
     * Storing false keeps the key, so the device still appears in getAlarmPlayingDevicesName and
     * is still cleared by stopRunningAlarm.
     */
    public void setAlarmPlaying(String imeiNumber, boolean isPlaying) {
        alarmPlayingSharedPreferences.edit().putBoolean(imeiNumber, isPlaying).apply();
    }

    public void mapImeiAndName(String imeiNo, String vehicleName) {
        imeiNameSharedPreferences.edit().putString(imeiNo, vehicleName).apply();
    }

    public void stopRunningAlarm() {
        Set<String> keys = alarmPlayingSharedPreferences.getAll().keySet();
        // For every device in the alarm file, removes both its alarm entry and its parking flag,
        // so its parking is disabled too.
        for (String key : keys) {
            alarmPlayingSharedPreferences.edit().remove(key).apply();
            sharedPreferences.edit().remove(key).apply();
        }

    }

    public Map<String, String> getAlarmPlayingDevicesName() {
        Map<String, String> imeiName = new HashMap<>();
        Set<String> keys = alarmPlayingSharedPreferences.getAll().keySet();
        for (String key : keys) {
            // A device with no stored name maps to an empty string.
            imeiName.put(key, imeiNameSharedPreferences.getString(key, ""));
        }

        return imeiName;

    }

}
