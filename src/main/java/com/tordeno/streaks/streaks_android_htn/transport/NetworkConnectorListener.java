package com.tordeno.streaks.streaks_android_htn.transport;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Hears the outcome of one request made through NetworkConnector, on the main thread.
 */
public interface NetworkConnectorListener {
    void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier);

    void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier);
}
