// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): gives this install's
// push token. The token is a random UUID made on first use and kept in the SharedPreferences file
// "com.google.firebase.iid.FirebaseInstanceId" of the app (com.dramevia.gps.Application.getApp()),
// so every call returns the same token. getInstanceId's Task fails when there is no application yet.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramevia.gps.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Context context = Application.getApp();
        if (context == null) {
            return Tasks.forException(new IllegalStateException("No application to keep the token in"));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
