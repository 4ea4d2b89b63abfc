/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.tordeno.streaks.streaks_android_htn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tordeno.streaks.streaks_android_htn.permission.C2D_MESSAGE";
    }
}
