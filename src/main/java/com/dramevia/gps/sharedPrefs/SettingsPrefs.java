/*
 * Keeps user display settings in the "settings_prefs" file: vehicle status colours, theme colour,
 * per-name icon choices, map type, locale, notification switches, a cached device list string and
 * a stored integer. Colour setters take hex digits without "#" and add the prefix, and the getters
 * return "#"-prefixed strings. Each getter falls back to a built-in default when its key is unset.
 */
package com.dramevia.gps.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {
    private final SharedPreferences sharedPreferences;
    private static final String ISPARKINGNOTIFICATION = "is_parking_notification";
    private final String IDLE_VEHICLE = "idle_vehicle";
    private final String NO_DATA_VEHICLE = "no_data_color";
    private final String MOVING_VEHICLE = "moving_color";
    private final String STOPPED_VEHICLE = "stopped_color";
    private final String OFFLINE_VEHICLE = "offine_color";
    private final String IS_NOTIFICATION = "is_notification";
    private final String THEME_COLOR = "themeColor";
    private final String CHOOSE_ICON = "choose_icon";
    private final String UNIQUE_NUMBER = "unique_number";
    private final String MAP_TYPE = "map_type";
    private final String ISNOTIFICATION = "is_notification";
    private final String LOCALE = "locale";
    private String DATA = "data";


    public SettingsPrefs(Context context) {
        this.sharedPreferences = context.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
    }

    public String getMOVING_VEHICLE() {
        return sharedPreferences.getString(MOVING_VEHICLE, "#26a69a");
    }

    public void setMOVING_VEHICLE(String color) {
        // Example: passing "26a69a" stores "#26a69a". Callers must pass the digits without "#".
        sharedPreferences.edit().putString(MOVING_VEHICLE, "#" + color).apply();
    }

    public String getSTOPPED_VEHICLE() {
        return sharedPreferences.getString(STOPPED_VEHICLE, "#f4511e");
    }

    public void setSTOPPED_VEHICLE(String color) {
        sharedPreferences.edit().putString(STOPPED_VEHICLE, "#" + color).apply();
    }

    public String getOFFLINE_VEHICLE() {
        return sharedPreferences.getString(OFFLINE_VEHICLE, "#ef5350");
    }

    public void setOFFLINE_VEHICLE(String color) {
        sharedPreferences.edit().putString(OFFLINE_VEHICLE, "#" + color).apply();
    }

    public void setISNOTIFICATION(boolean enabled) {
        sharedPreferences.edit().putBoolean(ISNOTIFICATION, enabled).apply();
    }

    public boolean getISNOTIFICATION() {
        // IS_NOTIFICATION and ISNOTIFICATION hold the same key, so this reads what
        // setISNOTIFICATION writes. Notifications default to on when never set.
        return sharedPreferences.getBoolean(IS_NOTIFICATION, true);
    }

    public String getTHEME_COLOR() {
        return sharedPreferences.getString(THEME_COLOR, "#0773B2");
    }

    public void setTHEME_COLOR(String THEME_COL) {
        // Stored with a "#" prefix like the vehicle colours. The default "#0773B2" already carries
        // it.
        sharedPreferences.edit().putString(THEME_COLOR, "#" + THEME_COL).apply();
    }

    public void setCHOOSE_ICON(String name, String data) {

        // Spaces are removed and letters upper-cased before the key is built, so "Car 1" and
        // "car1" share the key "choose_icon_CAR1".
        sharedPreferences.edit().putString("choose_icon_" + name.replace(" ", "").toUpperCase(), data).apply();
    }

    public String getCHOOSE_ICON(String name) {
        // Uses the same key rule as the setter. Names with no stored choice read as "default".
        return sharedPreferences.getString("choose_icon_" + name.replace(" ", "").toUpperCase(), "default");
    }

    public String getDATA() {
        // Reads the key "devices_array", not the value of the DATA field. When unset, it returns
        // the four-letter string "null", not a null reference.
        return sharedPreferences.getString("devices_array", "null");
    }

    public void setDATA(String data) {
        sharedPreferences.edit().putString("devices_array", data).apply();
    }

    public int getUNIQUE_NUMBER() {
        return sharedPreferences.getInt(UNIQUE_NUMBER, 0);
    }

    public void setUNIQUE_NUMBER(int i) {
        sharedPreferences.edit().putInt(UNIQUE_NUMBER, i).apply();
    }

    public String getMAP_TYPE() {
        // An empty string means no map type was chosen.
        return sharedPreferences.getString(MAP_TYPE, "");
    }

    public void setMAP_TYPE(String mapType) {
        sharedPreferences.edit().putString(MAP_TYPE, mapType).apply();
    }

    public String getLOCALE() {
        // Falls back to "en" when no language was saved.
        return sharedPreferences.getString(LOCALE, "en");

    }

    public void setLOCALE(String lang) {
        sharedPreferences.edit().putString(LOCALE, lang).apply();
    }
    /**
     * This class has no setter for the idle and no-data colours, so unless another writer stores
     * these keys, these getters return their defaults.
     */
    public String getIDLE_VEHICLE() {
        return sharedPreferences.getString(IDLE_VEHICLE, "#fc8f22");
    }
    public String getNO_DATA_VEHICLE() {
        return sharedPreferences.getString(NO_DATA_VEHICLE, "#3fc6f3");
    }
    public boolean getIsParkingNotification() {
        // Parking notifications default to off, unlike the general notification switch, which
        // defaults to on.
        return sharedPreferences.getBoolean(ISPARKINGNOTIFICATION, false);
    }
    public void setIsParkingNotification(boolean enabled) {
        sharedPreferences.edit().putBoolean(ISPARKINGNOTIFICATION, enabled).apply();
    }
}
