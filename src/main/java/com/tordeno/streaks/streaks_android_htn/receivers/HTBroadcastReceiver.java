/*
 * Declares a broadcast receiver whose onReceive ignores every intent, along with the app's package
 * name and the action string for a user-change broadcast.
 */
package com.tordeno.streaks.streaks_android_htn.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HTBroadcastReceiver extends BroadcastReceiver {
    public static final String PACKAGE_NAME = "com.tordeno.streaks.streaks_android_htn";
    public static String BROADCAST_USER_CHANGED = "com.tordeno.streaks.streaks_android_htn.USER_CHANGED";
    public HTBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
