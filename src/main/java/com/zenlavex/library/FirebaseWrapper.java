/*
 * Acts as a thin static front end to Firebase Analytics that logs screen views, category and name
 * events, and custom events whose parameters build up in one shared Bundle. init must run first to
 * create both the analytics instance and that bundle. logCustom sends whatever addToBundle has
 * collected and then empties it. The class also extends the messaging service, but received
 * messages are ignored.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseWrapper extends FirebaseMessagingService {
    private static FirebaseAnalytics mFirebaseAnalytics;
    private String TAG = "PUSH";
    /**
     * Shared across calls between addToBundle and logCustom. A value added under an existing name
     * replaces the earlier one until the next logCustom clears the bundle.
     */
    private static Bundle CustomBundle = null;

    public static void init(Activity activity) {
        CustomBundle = new Bundle();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    private static void logAppScreen(String log) {
        // Before init, screen and event logs are dropped without error.
        if (mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, log);
            mFirebaseAnalytics.logEvent("Log_Screen", params);
        }
    }

    private static void logAppEvent(String category, String name) {
        if (mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebaseAnalytics.logEvent("Log_Event", params);
        }
    }

    private static void logAppCustom(String eventname) {
        mFirebaseAnalytics.logEvent(eventname, CustomBundle);
        CustomBundle.clear();
    }

    public static void logScreen(String log) {
        logAppScreen(log);
    }

    public static void logEvent(String category, String name) {
        logAppEvent(category, name);
    }

    public static void addToBundle(String name, String value) {
        CustomBundle.putString(name, value);
    }

    public static void addToBundle(String name, int value) {
        CustomBundle.putInt(name, value);
    }

    public static void logCustom(String eventname) {
        logAppCustom(eventname);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }


}
