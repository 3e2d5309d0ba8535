/**
 * Stand-in for Firebase Analytics (not available here): nothing is sent anywhere; each event is
 * written as one log line, tag "FA", text "<event name> {<key>=<value>, ...}" with keys sorted.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    /** Parameter names used in event bundles. */
    public static final class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** The parameters are formatted now, so later changes to the bundle do not change the logged line. */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        // The SDK drops events with invalid names; this logs any name.
        Map<String, Object> sorted = new TreeMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
        }
        Log.i(TAG, name + " " + sorted);
    }
}
