/*
 * Provides a plain support DialogFragment through a factory that sets no arguments.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.support.v4.app.DialogFragment;

/**
 * The app's support dialog fragment.
 */
public class HTDialogFragment extends DialogFragment {

    public static HTDialogFragment newInstance() {
        return new HTDialogFragment();
    }
}
