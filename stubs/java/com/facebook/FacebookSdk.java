package com.facebook;

import android.content.Context;

/**
 * STAND-IN for the Facebook SDK's FacebookSdk (a sign-in service that is not served here): only the
 * member the app calls. It keeps the application context, as the SDK does on initialisation.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
