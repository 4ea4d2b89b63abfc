package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter for User Badges list view
 */
public class HTUserBadgesAdapter extends HTBaseAdapter {
    // helper class for each cell view
    private class BadgeViewHolder {
        /**
         * Holds the views of one badge row so they are found once per inflated view.
         */
        ImageView ivBadge;
        HTTextView tvBadgeName;
        HTTextView tvBadgeDate;
        HTTextView tvBadgeDescription;
    }

    private BadgeViewHolder badgeViewHolder;
    private Activity _activity;
    View vBadgeItem = null;
    private HTModelCollection _badgeCollection;

    /**
     * Inherit from base adapter
     * @param activity - Parent activity
     * @param collection - HTModelCollection of activities to display
     */
    public HTUserBadgesAdapter(Activity activity, HTModelCollection collection) {
        super(activity);

        _activity = activity;
        _badgeCollection = collection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        vBadgeItem = convertView;

        // No view passed in - Create one
        if (vBadgeItem == null) {
            badgeViewHolder = new BadgeViewHolder();
            vBadgeItem = _activity.getLayoutInflater().inflate(R.layout.list_item_user_badges, parent, false);

            // Initialize reference to UI elements
            badgeViewHolder.ivBadge = (ImageView) vBadgeItem.findViewById(R.id.badgeImage);
            badgeViewHolder.tvBadgeName = (HTTextView) vBadgeItem.findViewById(R.id.badgeNameText);
            badgeViewHolder.tvBadgeDate = (HTTextView) vBadgeItem.findViewById(R.id.badgeDateText);
            badgeViewHolder.tvBadgeDescription = (HTTextView) vBadgeItem.findViewById(R.id.badgeDescriptionText);

            vBadgeItem.setTag(badgeViewHolder);

        } else {
            badgeViewHolder = (BadgeViewHolder) vBadgeItem.getTag();
        }

        // Use position to get current activity of item
        HTActivity current_activity = (HTActivity) getItem(position);

        // Each item must be an HTActivity with a non-null badge, since its icon and name are read
        // without checks.
        if (current_activity != null) {
            // Badge data exists, assign cell view as necessary
            // Load remote image using URL from API
            NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(), current_activity.getBadge().getIconURL(),
                    badgeViewHolder.ivBadge, true);

            // Assign rest of cell controls
            badgeViewHolder.tvBadgeName.setText(current_activity.getBadge().getName().toUpperCase());
            DateTimeFormatter f = DateTimeFormat.forPattern("MMM d");
            // "MMM d" prints, for example, "Mar 12", which is shown as "MAR 12".
            badgeViewHolder.tvBadgeDate.setText(f.print(current_activity.getCreatedAt()).toUpperCase());

            // Show the related start name if present, otherwise leave description empty
            if (current_activity.getStart() != null && current_activity.getStart().getName() != null) {
                // The start name is parsed as HTML, so entities in it render as characters.
                badgeViewHolder.tvBadgeDescription.setText(Html.fromHtml(current_activity.getStart().getName()));
            } else {
                badgeViewHolder.tvBadgeDescription.setText("");
            }
        }

        // Completed initialization of cell row
        return vBadgeItem;
    }

    @Override
    public int getCount() {
        // A null collection shows as an empty list. getItem does not check for null, so it is only
        // reached when the count is above 0.
        return (_badgeCollection != null) ? _badgeCollection.getCount() : 0;
    }

    @Override
    public HTModel getItem(int i) {
        return _badgeCollection.getObjectAtIndex(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

}
