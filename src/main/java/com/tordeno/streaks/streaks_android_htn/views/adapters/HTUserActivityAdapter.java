package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;
import com.tordeno.streaks.streaks_android_htn.views.tabs.profile.HTAwardedBadgeActivity;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter for User Activity list view
 */
public class HTUserActivityAdapter extends HTBaseAdapter {
    // helper class for each cell view
    private class ActivityViewHolder {
        HTTextView tvActivityDate;
        HTTextView tvActivityDescription;
        ImageView ivHighFive;
        ImageButton btnHighFive;
        HTTextView tvHighFiveCount;
    }

    private ActivityViewHolder activityViewHolder;
    private Activity _activity;
    private HTModelCollection _activityCollection;

    View vActivityItem = null;

    /**
     * Inherit from base adapter
     * @param activity - Parent activity
     * @param collection - HTModelCollection of activities to display
     */
    public HTUserActivityAdapter(Activity activity, HTModelCollection collection) {
        super(activity);

        _activity = activity;
        _activityCollection = collection;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        vActivityItem = convertView;

        // No view passed in - Create one
        if (vActivityItem == null) {
            activityViewHolder = new ActivityViewHolder();
            vActivityItem = _activity.getLayoutInflater().inflate(R.layout.list_item_user_activity, parent, false);

            // Initialize reference to UI elements
            activityViewHolder.tvActivityDate = (HTTextView) vActivityItem.findViewById(R.id.activityDateText);
            activityViewHolder.tvActivityDescription = (HTTextView) vActivityItem.findViewById(R.id.activityDescriptionText);
            activityViewHolder.tvHighFiveCount = (HTTextView) vActivityItem.findViewById(R.id.highFiveCount);
            activityViewHolder.ivHighFive = (ImageView) vActivityItem.findViewById(R.id.highFiveImage);

            activityViewHolder.btnHighFive = (ImageButton) vActivityItem.findViewById(R.id.highFiveButton);
            // The button's tag is only set when the view is first inflated. Clicks use the
            // position captured in the listener set below.
            activityViewHolder.btnHighFive.setTag(Integer.valueOf(position));

            vActivityItem.setTag(activityViewHolder);

        } else {
            activityViewHolder = (ActivityViewHolder) vActivityItem.getTag();
        }

        // Use position to get current activity of item
        HTActivity current_activity = (HTActivity) getItem(position);

        if (current_activity != null) {
            // Activity data exists, assign cell view as necessary
            HTUser user = current_activity.getUser();
            // Needs both the activity's user and the connector's current user, with ids. Ids are
            // compared case-insensitively.
            boolean isCurrentUser = user.getID().equalsIgnoreCase(NetworkConnector.getConnector().getUser().getID());

            // Assign rest of cell controls
            DateTimeFormatter f = DateTimeFormat.forPattern("MMM d");
            // "MMM d" prints, for example, "Jan 5", which is shown as "JAN 5".
            activityViewHolder.tvActivityDate.setText(f.print(current_activity.getCreatedAt()).toUpperCase());
            // The body is parsed as HTML, so markup and entities in it are rendered rather than
            // shown literally.
            activityViewHolder.tvActivityDescription.setText(Html.fromHtml(current_activity.getBody()));
            // The listener is replaced on every bind, so a recycled row always acts on its current
            // position.
            activityViewHolder.btnHighFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { highFiveButtonClicked(position); }
            });

            // Retrieve number of high fives given on this activity
            int nHighFiveCount = current_activity.getHighFiveCount();
            String sHighFiveText = Integer.toString(nHighFiveCount);

            // Display button to give high five if current activity is NOT created by current user and high five is NOT given
            if (!current_activity.isHighFiveGiven() && !isCurrentUser) {
                activityViewHolder.btnHighFive.setVisibility(View.VISIBLE);
                activityViewHolder.tvHighFiveCount.setTextColor(Color.parseColor("#6F7179"));
                activityViewHolder.ivHighFive.setImageResource(R.drawable.icon_highfive);

            } else {
                // Current activity is created by user OR user already gave high-five to activity;
                // Do not display button for clicking high-five event
                activityViewHolder.btnHighFive.setVisibility(View.INVISIBLE);

                // Set appropriate pluralization of high five text
                if (nHighFiveCount == 1) {
                    sHighFiveText += " High-Five Given";
                } else {
                    sHighFiveText += " High-Fives Given";
                }

                // The user's own activity keeps the plain grey icon. A high-five given by the user
                // shows the green "given" icon.
                if (isCurrentUser) {
                    activityViewHolder.tvHighFiveCount.setTextColor(Color.parseColor("#6F7179"));
                    activityViewHolder.ivHighFive.setImageResource(R.drawable.icon_highfive);
                } else {
                    activityViewHolder.tvHighFiveCount.setTextColor(_activity.getResources().getColor(R.color.ht_green));
                    activityViewHolder.ivHighFive.setImageResource(R.drawable.icon_highfive_given);
                }
            }

            // Assign high five text to UI label
            activityViewHolder.tvHighFiveCount.setText(sHighFiveText);
        }

        // Completed initialization of cell row
        return vActivityItem;
    }

    @Override
    public int getCount() {
        return _activityCollection.getCount();
    }

    @Override
    public HTModel getItem(int i) {
        return _activityCollection.getObjectAtIndex(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Task to execute when high five button of certain activity at index is clicked
     * @param nIndex: (int) Index of activity that user gives high-five to
     */
    private void highFiveButtonClicked(int nIndex) {
        // The item is fetched again by index at click time, so this reads the collection as it is
        // when clicked.
        final HTActivity activity = (HTActivity) getItem(nIndex);
        Log.d("", activity.getID());

        Log.d("", activity.getStart() != null ? activity.getStart().getName() : activity.getBody());

        // Make sure current activity is not created by user and user did NOT give high five already
        if (activity.getUser().getID().equalsIgnoreCase(NetworkConnector.getConnector().getUser().getID())
                || activity.isHighFiveGiven()) {
            // Either current user created activity OR activity already high-fived,
            // Either way, this is not user-clickable task
            return;
        }

        // Update high five count
        int nHighFiveCount = activity.getHighFiveCount() + 1;
        activity.setHighFiveCount(nHighFiveCount);
        activity.setHighFiveGiven(true);
        // Update data used for adapter
        notifyDataSetChanged();

        // Try to give high five
        activity.giveHighFiveWithListener(_activity.getBaseContext(), new HTActivity.OnSuccessListener() {
            @Override
            public void onCompletion(boolean success, HTActivity awardedBadge) {
                // Retrieved awarded badge
                if (awardedBadge != null) {
                    // Badge is awarded, open badge activity
                    Intent awardedBadgeIntent = new Intent(_activity, HTAwardedBadgeActivity.class);
                    // A returned badge opens its screen whether or not success is true.
                    awardedBadgeIntent.putExtra("activity", awardedBadge);
                    _activity.startActivity(awardedBadgeIntent);
                }

                // On failure the earlier increment and flag are undone, so 3 -> 4 goes back to 3.
                if (!success) {
                    // Failed to upload high five
                    // Reinstate previous value of high five button and count
                    activity.setHighFiveGiven(false);
                    int nHighFiveCount = activity.getHighFiveCount() - 1;
                    activity.setHighFiveCount(nHighFiveCount);
                    // Update data used for adapter
                    notifyDataSetChanged();
                }
            }
        });
    }

}
