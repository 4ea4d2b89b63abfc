/*
 * Wraps a TimePickerDialog that opens at the hour and minute stored in its arguments by
 * newInstance. It follows the device's 12- or 24-hour setting and reports the chosen time straight
 * to the host activity.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

/**
 * Picks a reminder time; the chosen time goes to the host activity, which must be a
 * TimePickerDialog.OnTimeSetListener.
 */
public class HTTimePickerFragment extends DialogFragment {

    private static final String ARG_HOUR = "hourOfDay";
    private static final String ARG_MINUTE = "minute";

    /**
     * The start time is stored in the arguments, which are kept when the fragment is re-created,
     * and onCreateDialog reads it from there.
     */
    public static HTTimePickerFragment newInstance(int hourOfDay, int minute) {
        HTTimePickerFragment fragment = new HTTimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity is cast to the listener, so a host that does not implement it throws
        // ClassCastException when the dialog is built.
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getActivity(),
                getArguments().getInt(ARG_HOUR), getArguments().getInt(ARG_MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }
}
