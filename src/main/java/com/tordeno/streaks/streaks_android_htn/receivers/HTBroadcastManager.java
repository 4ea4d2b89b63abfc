/*
 * Keeps one process-wide instance that sends broadcast intents through a stored context.
 * getInstance(Context) creates it, and the no-argument getInstance only returns what that call
 * stored. So the Context overload must run first, or callers get null when assertions are off.
 */
package com.tordeno.streaks.streaks_android_htn.receivers;

import android.content.Context;
import android.content.Intent;

public class HTBroadcastManager {

    private HTBroadcastManager(Context context)
    {
        mContext = context;
    }

    private Context mContext;

    public synchronized void setContext(Context context)
    {
        mContext = context.getApplicationContext();
    }

    private static HTBroadcastManager sInstance;

    public static HTBroadcastManager getInstance(Context context)
    {
        // Only the first caller's context is kept. Later contexts passed here are ignored, and
        // setContext is the only way to replace it.
        if (sInstance == null) sInstance = new HTBroadcastManager(context.getApplicationContext());
        return sInstance;
    }

    public static HTBroadcastManager getInstance()
    {
        assert(sInstance != null);
        return sInstance;
    }




    public void sendBroadcast(Intent intent)
    {
        mContext.sendBroadcast(intent);
    }
}
