/*
 * Stand-in for Firebase Instance ID (firebase-iid) FirebaseInstanceId, which Maven Central does not
 * serve. The token is made on the device and kept there, not fetched from a server.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * The instance id of the default Firebase app.
 */
public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /**
     * The push token of this device. It is made on the first call and kept in a preferences file
     * of its own, so every later call returns the same token.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
