package com.tordeno.streaks.streaks_android_htn.utils;

import android.content.Context;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Small static helpers shared by the models and views.
 */
public class Utilities {

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean containsIgnoreCase(String text, String query) {
        if (text == null || query == null) {
            return false;
        }
        return text.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static int getDensityPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The value of the static int field with that name in an R class, such as R.drawable; 0 when
     * there is none.
     */
    public static int getResId(String name, Class<?> resClass) {
        try {
            Field field = resClass.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
