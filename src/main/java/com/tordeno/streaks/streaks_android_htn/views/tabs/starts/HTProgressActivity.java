/*
 * Shows a commitment's check-in history as a list of calendar months, with marker days at 7, 14,
 * 21, 28 and 35 days into the current streak. onCreate reads the commitment from the intent and
 * computes the marker dates first, because the month pass reads the "goal" marker. The month pass
 * then builds months from the check-ins, today and the goal, and hands months, check-in dates and
 * markers to HTProgressAdapter. The list is then scrolled to its last month.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCalendarMonth;
import com.tordeno.streaks.streaks_android_htn.models.HTCheckIn;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTProgressAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class HTProgressActivity extends HTBaseActivity {

    private HTCommitment _commitment;
    private ArrayList<HTCalendarMonth> _months;
    /**
     * One entry per check-in, in the order getCheckIns returns them.
     */
    private ArrayList<LocalDate> _checkInDateComponents;
    private DateTime _goalDate;
    /**
     * Maps a marker name ("week1" to "week4", "goal") to its calendar day. A marker is absent when
     * there are no check-ins or the streak has already reached it.
     */
    private HashMap<String, LocalDate> _extrasDateComponents;


    private Context mContext;
    private Activity mActivity;
    private ListView listView;
    private HTProgressAdapter adapterView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _commitment = getIntent().getExtras().getParcelable("commitment");
        _months = new ArrayList<>();
        _checkInDateComponents = new ArrayList<>();
        _extrasDateComponents = new HashMap<>();
        Log.d("", _commitment.toString());

        mActivity = this;
        mContext = this;

        listView = findViewById(R.id.listView);

        // first compute the months we'll need for the entire streak
        computeExtraDates();
        computeMonthsNeeded();

        adapterView = new HTProgressAdapter(mActivity, _months, _checkInDateComponents, _extrasDateComponents);
        listView.setAdapter(adapterView);

        // scroll to bottom
        scrollListViewToBottom();
    }

    private void scrollListViewToBottom() {
        // Posting defers the selection until the list has been laid out with its adapter; count -
        // 1 is the index of the last month.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapterView.getCount() - 1);
            }
        });
    }

    private void computeExtraDates() {

        extendExtrasToIncludeMarkerDaysFromBeginningOfStreak("week1", 7);
        extendExtrasToIncludeMarkerDaysFromBeginningOfStreak("week2", 14);
        extendExtrasToIncludeMarkerDaysFromBeginningOfStreak("week3", 21);
        extendExtrasToIncludeMarkerDaysFromBeginningOfStreak("week4", 28);

        extendExtrasToIncludeMarkerDaysFromBeginningOfStreak("goal", 35);
    }

    private void computeMonthsNeeded() {

        // Collect the check in dates, creating months when necessary
        for (HTCheckIn checkIn : _commitment.getCheckIns()) {
            LocalDate checkInDate = new LocalDate(checkIn.getCreatedAt());
            _checkInDateComponents.add(checkInDate);

            this.extendMonthsToIncludeDate(checkInDate);
        }

        // extend to include today's date. It may not have a checkin.
        this.extendMonthsToIncludeDate(new LocalDate());

        // now, extend to the goal date, which may or may not be included above.
        LocalDate goalDate = _extrasDateComponents.get("goal");
        if (goalDate != null) {
            this.extendMonthsToIncludeDate(goalDate);
        }
    }

    /**
     * Projects a marker forward from the last check-in by the marker's days minus that check-in's
     * series length. Example: a series length of 10 for "week2" (14) gives 4, so the marker lands
     * 4 days after the last check-in; a series of 14 or more leaves the marker out.
     */
    private void extendExtrasToIncludeMarkerDaysFromBeginningOfStreak(String marker, int days) {
        int size = _commitment.getCheckInsCount();

        if (size > 0) {
            HTCheckIn lastCheckIn = _commitment.getCheckIns().get(size - 1);

            LocalDate lastCheckInDate = new LocalDate(lastCheckIn.getCreatedAt());

            int remainingDays = days - lastCheckIn.getSeriesLength();

            if (remainingDays > 0) {
                LocalDate targetDate = lastCheckInDate.plusDays(remainingDays);

                _extrasDateComponents.put(marker, targetDate);
            }
        }
    }

    /**
     * An empty list gets the date's own month. Otherwise months after the last one are appended
     * until one contains the date or is no longer before it. Example: with March last, a date of
     * 10 May appends April and then May; a date in or before March adds nothing.
     */
    private void extendMonthsToIncludeDate(LocalDate date) {
        if (date == null) return;

        int size = _months.size();
        if (size == 0) {
            _months.add(HTCalendarMonth.monthForLocalDate(date));
        }
        else {
            HTCalendarMonth month = _months.get(size-1);

            while (!month.containsDay(date) && month.isBefore(date)) {
                month = month.getNextMonth();
                _months.add(month);
            }
        }
    }

    private LocalDate getMonthForDate(LocalDate date) {
        return new LocalDate(date.getYear(), date.getMonthOfYear(), 1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false shows no options menu; the home arrow is still handled below.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
}
