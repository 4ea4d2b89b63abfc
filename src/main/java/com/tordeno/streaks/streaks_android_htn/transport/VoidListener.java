package com.tordeno.streaks.streaks_android_htn.transport;

/**
 * A callback with no result.
 */
public interface VoidListener {
    void onCompletion();
}
