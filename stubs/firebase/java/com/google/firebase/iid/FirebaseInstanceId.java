/*
 * Stand-in for Firebase's instance ID (the push service can't be had): this install's push token.
 * The token is made once per install and kept in SharedPreferences until the push service (tests)
 * changes it with setToken; it then tells the app by starting the app's FirebaseInstanceIdService
 * with action com.google.firebase.INSTANCE_ID_EVENT. The application context is
 * ActivityThread.currentApplication(), as no context is passed in.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            setToken(token);
        }
        return token;
    }

    /** For the push service: gives this install a new token. */
    public void setToken(String token) {
        prefs().edit().putString("token", token).commit();
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }
}
