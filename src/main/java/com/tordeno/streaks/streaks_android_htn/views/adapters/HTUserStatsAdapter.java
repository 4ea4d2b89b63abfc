/*
 * Shows a fixed list of seven user statistics read from one JSONObject, one row per key. getCount
 * and getItem walk the keys list in order. getView takes the value for a row index, picks a label
 * and a number by that same index, and reuses inflated rows through a view holder kept in the
 * row's tag. Streak rows read a nested object for a series length and a start name, and the
 * average row rounds up. The other rows print a whole number, and every row falls back to "0" when
 * its value has another shape.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class HTUserStatsAdapter extends HTBaseAdapter {
    private JSONObject _stats;
    private Activity _activity;
    /**
     * Rewritten on every getView call to the holder of the row being bound, so it carries nothing
     * from one row to the next.
     */
    private StatsViewHolder statViewHolder;
    /**
     * Caches the three text views of one inflated row so a reused row skips the findViewById
     * lookups.
     */
    private class StatsViewHolder {
        HTTextView tvPrimary;
        HTTextView tvSecondary;
        HTTextView tvStatCount;
    }
    View vStatItem = null;
    private static final int NUM_ROWS = 7;

    /**
     * The position of each key is the row index: getItem(i) reads keys.get(i) and getView's switch
     * labels row i, so this order must match the cases. For example, row 3 reads
     * "average_series_length" under "AVERAGE STREAK LENGTH".
     */
    List<String> keys = Arrays.asList("habits_achieved",
            "longest_streak",
            "shortest_streak",
            "average_series_length",
            "total_high_fives",
            "total_high_fives_given",
            "total_badges");

    public HTUserStatsAdapter(Activity activity, JSONObject stats) {
        super(activity);
        _activity = activity;
        _stats = stats;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        vStatItem = view;
        // A null view means there is no row to recycle, so a new one is inflated and its holder is
        // stored in the tag for later reuse.
        if (vStatItem == null) {
            statViewHolder = new StatsViewHolder();
            // Passing the parent with false lets the layout take the parent's layout params while
            // leaving it to the list to attach the row.
            vStatItem = _activity.getLayoutInflater().inflate(R.layout.list_item_user_stats, viewGroup, false);
            statViewHolder.tvPrimary = (HTTextView)vStatItem.findViewById(R.id.statPrimaryText);
            statViewHolder.tvSecondary = (HTTextView)vStatItem.findViewById(R.id.statSecondaryText);
            statViewHolder.tvStatCount = (HTTextView)vStatItem.findViewById(R.id.statCountText);
            vStatItem.setTag(statViewHolder);
        } else {
            statViewHolder = (StatsViewHolder) vStatItem.getTag();
        }

        // A key missing from _stats reads as JSON null, so the row shows its label and "0" like a
        // null value instead of keeping a reused view's contents.
        Object statItem = (getItem(i) != null) ? getItem(i) : JSONObject.NULL;

        if (statItem != null) {

            Object value = statItem;
            Log.d("", value.getClass().toString());
            Object valueNum = null;
            Object valueJSON = null;
            Object valueStart = null;
            // Routes the value by class name. A JSONObject (the streak rows) fills valueJSON and
            // valueStart, and an Integer fills valueNum. Any other type leaves both null, so the
            // row shows "0"; only the average also takes a fractional number.
            if (value.getClass().toString().equalsIgnoreCase(JSONObject.class.toString())) {
                valueJSON = value;
            }
            if (value.getClass().toString().equalsIgnoreCase(Integer.class.toString())) {
                valueNum = value;
            }
            if (value.getClass().toString().equalsIgnoreCase(JSONObject.class.toString())) {
                // opt returns null when the object has no "start", which leaves the secondary line
                // empty for that streak.
                valueStart = ((JSONObject) valueJSON).opt("start");
            }

            switch (i) {
                case 0:
                    statViewHolder.tvPrimary.setText("HEALTHY HABITS\nACHIEVED");
                    statViewHolder.tvSecondary.setText("");
                    statViewHolder.tvSecondary.setVisibility(View.GONE);
                    if (valueNum != null) {
                        // valueNum is set only when the value's class is Integer, so this cast
                        // matches the value.
                        statViewHolder.tvStatCount.setText(Integer.toString((Integer) valueNum));
                    } else {
                        statViewHolder.tvStatCount.setText("0");
                    }
                    break;
                case 1:
                    statViewHolder.tvPrimary.setText("LONGEST STREAK");
                    // Set back to VISIBLE because a reused view may come from a row that hid it
                    // with GONE, and emptied so it never keeps another row's start.
                    statViewHolder.tvSecondary.setVisibility(View.VISIBLE);
                    statViewHolder.tvSecondary.setText("");
                    if (valueStart != null) {
                        // The start object is wrapped in HTSmallStart only to show its name under
                        // the streak label.
                        HTSmallStart sm = new HTSmallStart((JSONObject)valueStart);
                        statViewHolder.tvSecondary.setText(sm.getName());
                    }
                    if (valueJSON != null) {
                        // optInt gives 0 when "series_length" is absent or cannot be read as a
                        // number, so {"series_length": 12} shows "12" and {} shows "0".
                        statViewHolder.tvStatCount.setText(Integer.toString(((JSONObject) valueJSON).optInt("series_length")));
                    } else {
                        statViewHolder.tvStatCount.setText("0");
                    }
                    break;
                case 2:
                    statViewHolder.tvPrimary.setText("SHORTEST STREAK");
                    statViewHolder.tvSecondary.setVisibility(View.VISIBLE);
                    statViewHolder.tvSecondary.setText("");
                    if (valueStart != null) {
                        HTSmallStart sm = new HTSmallStart((JSONObject)valueStart);
                        statViewHolder.tvSecondary.setText(sm.getName());
                    }
                    if (valueJSON != null) {
                        statViewHolder.tvStatCount.setText(Integer.toString(((JSONObject) valueJSON).optInt("series_length")));
                    } else {
                        statViewHolder.tvStatCount.setText("0");
                    }
                    break;
                case 3:
                    statViewHolder.tvPrimary.setText("AVERAGE STREAK\nLENGTH");
                    statViewHolder.tvSecondary.setText("");
                    statViewHolder.tvSecondary.setVisibility(View.GONE);
                    // Unlike the other count rows, this one accepts any Number and rounds up: 4.2
                    // shows "5", 4.0 shows "4", and an Integer 3 shows "3".
                    if (value instanceof Number)
                        statViewHolder.tvStatCount.setText(Integer.toString((int)Math.ceil(((Number) value).doubleValue())));
                    else
                        statViewHolder.tvStatCount.setText("0");
                    break;
                case 4:
                    statViewHolder.tvPrimary.setText("TOTAL HIGH FIVES\nRECEIVED");
                    statViewHolder.tvSecondary.setText("");
                    statViewHolder.tvSecondary.setVisibility(View.GONE);
                    if (valueNum != null)
                        statViewHolder.tvStatCount.setText(Integer.toString((Integer)valueNum));
                    else
                        statViewHolder.tvStatCount.setText("0");
                    break;
                case 5:
                    statViewHolder.tvPrimary.setText("TOTAL HIGH FIVES\nGIVEN");
                    statViewHolder.tvSecondary.setText("");
                    statViewHolder.tvSecondary.setVisibility(View.GONE);
                    if (valueNum != null)
                        statViewHolder.tvStatCount.setText(Integer.toString((Integer)valueNum));
                    else
                        statViewHolder.tvStatCount.setText("0");
                    break;
                case 6:
                    statViewHolder.tvPrimary.setText("TOTAL BADGES\nACHIEVED");
                    statViewHolder.tvSecondary.setText("");
                    statViewHolder.tvSecondary.setVisibility(View.GONE);
                    if (valueNum != null)
                        statViewHolder.tvStatCount.setText(Integer.toString((Integer)valueNum));
                    else
                        statViewHolder.tvStatCount.setText("0");
                    break;
            }
        }
        return vStatItem;
    }

    @Override
    public int getCount() {
        // Always seven rows, one per key, even when _stats lacks some of them; a missing key's row
        // shows its label with "0".
        return keys.size();
    }

    @Override
    public Object getItem(int i) {
        // opt returns null for a key _stats does not hold, which getView turns into
        // JSONObject.NULL before choosing what to show.
        return _stats.opt(keys.get(i));
    }
}
