/*
 * Stores login state in one private preferences file: the session cookie, email, password, site
 * code, FCM token and an integer under "j". Cookies are kept as one string of the form "k=v,
 * k2=v2", which putCookie_var(Map) builds and getCookie_var splits back into a map. Reads fall
 * back to placeholder values when a key was never written, and clearAll wipes all of them at once.
 */
package com.dramevia.gps.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class LoginSettings {
    private final SharedPreferences sharedPreferences;
    private final String LOGIN_COOKIE = "login_cookie";
    private final String EMAIL = "email";
    private final String PSWD = "pswd";
    private String SHARED_PREF_FILE_NAME = "trackme2_login_pref";
    private final String SITECODE = "sitecode";
    private static final String FCM_TOKEN = "fcm_token";

    public LoginSettings(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);

    }

    /**
     * Stores the string exactly as given, so it must already use the ", " and "=" layout that
     * getCookie_var splits on.
     */
    public void putCookie_var(String cookie) {
        sharedPreferences.edit().putString(LOGIN_COOKIE, cookie).apply();
    }

    /**
     * Keeps the cookies a login answer set, in the form getCookie_var reads: "k=v, k2=v2". Used by
     * LoginActivity and by the tasks that log in again when the session has expired.
     */
    public void putCookie_var(Map<String, String> cookies) {
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            // The separator goes before every entry except the first, so {a=1, b=2} becomes "a=1,
            // b=2" with no leading or trailing comma.
            if (cookie.length() > 0) {
                cookie.append(", ");
            }
            cookie.append(entry.getKey()).append("=").append(entry.getValue());
        }
        putCookie_var(cookie.toString());
    }

    public String isSetCookie() {
        // The default here is the same one getCookie_var parses, so an unset cookie reads as ",
        // not_set=not_set" in both places.
        return sharedPreferences.getString(LOGIN_COOKIE, ", not_set=not_set");
    }

    public Map<String, String> getCookie_var() {
        String cookieString = sharedPreferences.getString(LOGIN_COOKIE, ", not_set=not_set");
        Map<String, String> cookie_map = new HashMap<String, String>();
        // Worked example with the default: splitting gives "" and "not_set=not_set". The empty
        // piece has no "=", so keyValue[1] throws and the piece is skipped, which leaves the map
        // {not_set=not_set}.
        String[] cookie_array = cookieString.split(", ");
        for (String cookie_map_value : cookie_array) {
            try {
                // A limit of 2 splits only at the first "=", so "a=b=c" gives key "a" and value
                // "b=c".
                String[] keyValue = cookie_map_value.split("=", 2);
                cookie_map.put(keyValue[0], keyValue[1]);

            } catch (Exception e) {
                // entries without a "key=value" pair are skipped
            }

        }
        return cookie_map;
    }

    public String getEMAIL() {
        return sharedPreferences.getString(EMAIL, "not_set");
    }

    public void setEMAIL(String email) {

        sharedPreferences.edit().putString(EMAIL, email).apply();
    }

    public String getEmailForNotification() {
        return sharedPreferences.getString(EMAIL, "not_set").replace("@", "_at_");

    }

    public String getPSWD() {
        return sharedPreferences.getString(PSWD, "not_set");
    }

    public void setPSWD(String pswd) {
        sharedPreferences.edit().putString(PSWD, pswd).apply();
    }

    public int getJ() {
        return sharedPreferences.getInt("j", 0);
    }

    public void setJ(int j) {
        sharedPreferences.edit().putInt("j", j).apply();
    }

    public void clearAll() {
        // Removes every key in this file, including the cookie, credentials, site code and FCM
        // token.
        sharedPreferences.edit().clear().apply();
    }

    public String getSITECODE() {
        return sharedPreferences.getString(SITECODE, "not_set");
    }

    public void setSITECODE(String sitecode) {
        sharedPreferences.edit().putString(SITECODE, sitecode).apply();
    }
    public String getFCMToken() {
        return sharedPreferences.getString(FCM_TOKEN, "No Token");
    }
    public void setFCMToken(String token) {
        sharedPreferences.edit().putString(FCM_TOKEN, token).apply();
    }
}
