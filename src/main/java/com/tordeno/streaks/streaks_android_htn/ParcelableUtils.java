package com.tordeno.streaks.streaks_android_htn;

import android.os.Parcel;

/**
 * Null-safe parcel helpers shared by the models. Each read takes exactly what its write put.
 */
public class ParcelableUtils {

    public static void write(Parcel dest, String string) {
        // writeString marks a null itself, so readString gives the null back.
        dest.writeString(string);
    }

    public static String readString(Parcel source) {
        return source.readString();
    }

    public static void write(Parcel dest, boolean flag) {
        dest.writeInt(flag ? 1 : 0);
    }

    public static boolean readBoolean(Parcel source) {
        return source.readInt() != 0;
    }
}
