/*
 * Shows one row per calendar month, with a header of the month name and year and a calendar grid.
 * Every row's grid gets the same check-in date list and extras map that were passed to the
 * constructor, together with its own month. The holder and current row view are kept in fields
 * that are overwritten on each getView call.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCalendarMonth;
import com.tordeno.streaks.streaks_android_htn.views.components.HTCalendarView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDate;

public class HTProgressAdapter extends HTBaseAdapter {

    private ArrayList<HTCalendarMonth> _months;
    private Activity _activity;
    /**
     * This field and vProgressItem hold only the row currently being bound. They are rewritten on
     * every getView call and mean nothing between calls.
     */
    private ProgressViewHolder progressViewHolder;
    private ArrayList<LocalDate> _checkInDates;
    private HashMap<String,LocalDate> _extrasDates;

    private final int VIEW_TYPE_SMALL_START_ITEM = 0;


    View vProgressItem = null;

    public HTProgressAdapter(Activity activity, ArrayList<HTCalendarMonth> months, ArrayList<LocalDate> checkInDates, HashMap<String,LocalDate> extrasDates) {
        super(activity);
        _activity = activity;
        _months = months;
        _checkInDates = checkInDates;
        _extrasDates = extrasDates;
    }
    @Override
    public int getCount() {
        return _months.size();
    }

    @Override
    public HTCalendarMonth getItem(int position) {
        return _months.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ProgressViewHolder {
        HTTextView tvMonthHeader;
        HTCalendarView vCalendar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        vProgressItem = convertView;
        if( vProgressItem == null) {
            progressViewHolder = new ProgressViewHolder();
            // A fresh row is inflated against the parent without attaching it, and its header and
            // calendar views are cached in the tag holder for recycling.
            vProgressItem = _activity.getLayoutInflater().inflate(R.layout.list_item_progress, parent, false);
            progressViewHolder.tvMonthHeader = (HTTextView)vProgressItem.findViewById(R.id.calendarHeaderText);
            progressViewHolder.vCalendar = (HTCalendarView)vProgressItem.findViewById(R.id.calendarView);
            vProgressItem.setTag(progressViewHolder);
        } else {
            progressViewHolder = (ProgressViewHolder)vProgressItem.getTag();
        }

        HTCalendarMonth calendarMonthItem = this.getItem(position);
        if(calendarMonthItem != null) {
            // Each month's grid gets the shared check-in and extras collections, so all months
            // read the same date data and the month decides which dates fall in its grid.
            progressViewHolder.vCalendar.setGridCellAdapterToCalendar(calendarMonthItem,_checkInDates,_extrasDates);
            // The header joins the month name and year with a space and is shown uppercased.
            String header = calendarMonthItem.getName() + " " + calendarMonthItem.getYear();
            progressViewHolder.tvMonthHeader.setText(header.toUpperCase());
        }
        return vProgressItem;
    }//End getView
}//End HTProgressAdapter
