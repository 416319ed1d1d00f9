/*
 * Wraps a preferences file whose name the caller chooses, storing only string values under any key
 * the caller passes. The public constants are names for callers to use as keys or file names. Two
 * instances opened on the same file name read and write the same data.
 */
package com.dramevia.gps.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

public class MainPrefs {
    private static final String TAG = "MainPrefs";
    public static final String IS_LOGGED_IN = "is_logged_in";
    public static final String KEY_IMEI = "imei";
    public static final String SERVER_1 = "Server 1";
    public static final String COMPANY_NAME = "company_name";
    public static final String COMPLAINT_KEY = "complaint_key";
    public static final String EMAIL_ID = "email_id";
    public static final String CONTACT_NO = "contact_no";
    public static final String SERVER_KEY = "SERVER_KEY";
    public static final String LOGO = "logo";
    public static final String APP_FIRST_TIME = "app_first_time";
    public static final String FN_SETTINGS = "fn_settings";
    public static final String FN_OBJECTS = "fn_objects";
    public static final String  LAST_NOTIFICATION_PREF="last_notification_pref";
    public static final String MAIN_PREFS = "main_pref";
    public static final String NOTIFICATION_PREFS = "notification_pref";
    private SharedPreferences sharedPreferences;
    /**
     * One editor is created per instance and reused by every write. Each setData applies at once,
     * so writes are not batched across calls.
     */
    private final SharedPreferences.Editor editor;

    public MainPrefs(Context context, String fileName) {
        this.sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
    }

    public void setData(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public String getData(String key) {
        // A missing key reads as an empty string, never null.
        return sharedPreferences.getString(key, "");
    }


    public void clearAll() {
        // Clears the whole file given to the constructor, not only the keys named in the
        // constants.
        this.editor.clear().apply();
    }
}
