package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.ArrayList;

/**
 * Adapter for use in Small Starts list view. Uses view types for Small Start Item.
 */
public class HTSmallStartsAdapter extends HTBaseAdapter {
    // helper class for each cell view
    private class SmallStartViewHolder {
        ImageView ivBackground;
        HTTextView tvHeader;
        HTTextView tvSecondary;
        ImageView ivHabit;
        HTTextView tvTNCount;
    }

    /**
     * One holder field is shared by all rows. It is reassigned on each getView call, so it only
     * refers to the row being bound right now.
     */
    private SmallStartViewHolder smallStartViewHolder;
    private final int VIEW_TYPE_SMALL_START_ITEM = 0;
    private int nSortedViewEventCount;
    private Activity _activity;
    private ArrayList<HTModel> _starts;
    View vSmallStartItem = null;

    /**
     * Inherit from base adapter
     * @param activity - Parent activity
     * @param starts - User starts
     */
    public HTSmallStartsAdapter(Activity activity, ArrayList<HTModel> starts) {
        super(activity);

        _activity = activity;
        _starts = starts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is either null or a view this adapter inflated and tagged with a
        // SmallStartViewHolder, since there is only one view type.
        vSmallStartItem = convertView;
        int nPlayerCount;

        // No convert view provided - Create one
        if (vSmallStartItem == null) {
            smallStartViewHolder = new SmallStartViewHolder();
            // Passing parent with attachToRoot=false applies the layout params from the parent
            // without adding the view to it.
            vSmallStartItem = _activity.getLayoutInflater().inflate(R.layout.list_item_small_start, parent, false);

            // Initialize reference to UI elements
            smallStartViewHolder.ivBackground = (ImageView) vSmallStartItem.findViewById(R.id.backgroundImageView);
            smallStartViewHolder.ivHabit = (ImageView) vSmallStartItem.findViewById(R.id.habitImageView);
            smallStartViewHolder.tvHeader = (HTTextView) vSmallStartItem.findViewById(R.id.smallStartHeaderText);
            smallStartViewHolder.tvSecondary = (HTTextView) vSmallStartItem.findViewById(R.id.smallStartSecondaryText);
            smallStartViewHolder.tvTNCount = (HTTextView) vSmallStartItem.findViewById(R.id.tnCountText);

            vSmallStartItem.setTag(smallStartViewHolder);

        } else {
            smallStartViewHolder = (SmallStartViewHolder) vSmallStartItem.getTag();
        }

        // Use position to get current starts of item
        HTSmallStart current_start = (HTSmallStart) getItem(position);

        if (current_start != null) {
            // Start data exists, assign cell view as necessary
            // Load remote image using URL from API
            NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(), current_start.getImageURL(),
                    smallStartViewHolder.ivBackground, -1, true, 640, 320, 2);

            // Assign rest of cell controls
            smallStartViewHolder.tvHeader.setText(current_start.getName().toUpperCase());
            smallStartViewHolder.tvSecondary.setText(current_start.getSnippet());

            // Displayed count is the active count incremented by 1
            nPlayerCount = current_start.getActiveTennesseans() + 1;
            smallStartViewHolder.tvTNCount.setText(nPlayerCount + " Active Tennesseans");

            HTUser user = NetworkConnector.getConnector().getUser();

            // Determine if commitment for start has been completed
            boolean isCommitmentComplete = false;

            // Make sure user and current start exist
            if (user != null) {
                // getCommitmentForStart returns null when the user has no commitment for this
                // start. The badge then stays hidden.
                HTCommitment userCommitment = user.getCommitmentForStart(current_start);
                // Make sure current start is contained within user
                if (userCommitment != null) {
                    isCommitmentComplete = userCommitment.isCompleted();
                }
            }
            // Show habit image if commitment is completed
            if (isCommitmentComplete) {
                // Visibility is set in both branches so a recycled row does not keep the habit
                // image from a previous start.
                smallStartViewHolder.ivHabit.setVisibility(View.VISIBLE);
            } else {
                smallStartViewHolder.ivHabit.setVisibility(View.GONE);
            }
        }

        // Completed initialization of cell row
        return vSmallStartItem;
    }

    @Override
    public int getCount() {
        return _starts.size();
    }

    @Override
    public HTModel getItem(int i) {
        return _starts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }
}
