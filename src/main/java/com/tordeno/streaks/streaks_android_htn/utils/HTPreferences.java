/*
 * Stores and restores the signed-in user and a push-registration flag in the private preferences
 * file named HTPreferences. archiveActiveUser writes the user's JSON, unarchiveActiveUser parses
 * it back and clearActiveUser removes it, so a sign-out should clear what a sign-in archived. Each
 * write uses commit, which finishes the write before returning.
 */
package com.tordeno.streaks.streaks_android_htn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordeno.streaks.streaks_android_htn.models.HTUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user and the push flag, kept in the app's private preferences. The user is stored
 * as HTUser.toJson(), which carries the credentials, so a restart can replay them.
 */
public class HTPreferences {

    private static final String PREFERENCES_NAME = "HTPreferences";
    private static final String KEY_ACTIVE_USER = "kDefaultsActiveUser";
    private static final String KEY_REGISTERED_FOR_PUSH = "kDefaultsRegisteredForPush";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void archiveActiveUser(Context context, HTUser user) {
        // commit blocks the calling thread until the write is done; its boolean success result is
        // not checked.
        getPreferences(context).edit().putString(KEY_ACTIVE_USER, user.toJson()).commit();
    }

    /**
     * Returns null when no user is stored.
     */
    public static HTUser unarchiveActiveUser(Context context) {
        String json = getPreferences(context).getString(KEY_ACTIVE_USER, null);
        if (json == null) {
            return null;
        }
        try {
            // A stored string that no longer parses as JSON yields null, the same as having no
            // user, and stays stored until it is cleared or overwritten.
            return new HTUser(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearActiveUser(Context context) {
        getPreferences(context).edit().remove(KEY_ACTIVE_USER).commit();
    }

    public static boolean isRegisteredForPush(Context context) {
        // Reads false until setRegisteredForPush has stored a value, and again after
        // clearRegisteredForPush.
        return getPreferences(context).getBoolean(KEY_REGISTERED_FOR_PUSH, false);
    }

    public static void setRegisteredForPush(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(KEY_REGISTERED_FOR_PUSH, flag).commit();
    }

    public static void clearRegisteredForPush(Context context) {
        getPreferences(context).edit().remove(KEY_REGISTERED_FOR_PUSH).commit();
    }
}
