/*
 * Logs analytics calls instead of sending them. A single lazily created instance takes user
 * identities, events with optional JSON properties, increments and people properties, and writes
 * each as an info line under the HTAnalytics tag. No state is kept between calls.
 */
package com.tordeno.streaks.streaks_android_htn.utils;

import android.content.Context;
import android.util.Log;

import com.tordeno.streaks.streaks_android_htn.models.HTUser;

import org.json.JSONObject;

/**
 * The app's analytics, one per process. No analytics service is served here, so each event and
 * property is written to the log.
 */
public class HTAnalytics {

    private static final String TAG = "HTAnalytics";
    private static HTAnalytics sharedInstance;

    private HTAnalytics() {
    }

    /**
     * Synchronized so that two threads calling at once on first use still share one instance; the
     * context is not kept.
     */
    public static synchronized HTAnalytics getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new HTAnalytics();
        }
        return sharedInstance;
    }

    public void identifyUser(HTUser user) {
        Log.i(TAG, "identify " + (user == null ? "nobody" : user.getID()));
    }

    public void trackProperty(String event, JSONObject properties) {
        Log.i(TAG, "track " + event + (properties == null ? "" : " " + properties));
    }

    public void incrementProperty(String property, double by) {
        Log.i(TAG, "increment " + property + " by " + by);
    }

    public void trackPeopleProperty(String property, Object value) {
        Log.i(TAG, "people " + property + " = " + value);
    }
}
