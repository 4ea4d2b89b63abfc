/*
 * Base for the friend-finding list adapters. It supplies the header view, the follow toggle and
 * the follow button styling. Subclasses supply the items, counts, row views, header text and
 * getUserForRow. The header view asks getHeaderTextForSection for its text, and the follow toggle
 * asks getUserForRow for the row's user. Both hooks must be overridden for those features to show
 * anything. The holder and view fields are overwritten by every bind, so they refer only to the
 * row being bound right now.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

public class HTFindFriendsBaseAdapter extends SectionedBaseAdapter {

	public HTFindFriendsBaseAdapter(Activity activity) {
		super(activity);

        // This activity's layout inflater builds the header views.
        this._activity = activity;
	}

    /**
     * Caches the child views of one find-friends row; subclasses store it as the row's tag.
     */
    protected class ContactViewHolder {
        ImageView ivProfile;
        HTTextView tvUserName;
        HTTextView tvUserLocation;
        HTButton btnFollow;
    }

    protected class SeparatorViewHolder {
        HTTextView tvHeader;
    }

    /**
     * Holds the holder for the view being bound at the moment; each bind replaces it.
     */
    protected ContactViewHolder contactViewHolder;
    protected SeparatorViewHolder separatorViewHolder;

    /**
     * Holds the last row and header views bound; they are reassigned on every bind call.
     */
    View vContactItem = null;
    View vSeparatorItem = null;

    // Do not call.
    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    // Do not call.
    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    // Do not call.
    @Override
    public int getSectionCount() {
        // With zero sections, an adapter that keeps this default shows nothing.
        return 0;
    }

    // Do not call.
    @Override
    public int getCountForSection(int section) {
        return 0;
    }

    // Do not call.
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        return null;
    }

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		this.vSeparatorItem = convertView;
        if (vSeparatorItem == null) {
            separatorViewHolder = new SeparatorViewHolder();
            // Inflating against the parent without attaching gives the header the parent's layout
            // params.
            vSeparatorItem = _activity.getLayoutInflater().inflate(R.layout.list_header_layout, parent, false);
            separatorViewHolder.tvHeader = (HTTextView) vSeparatorItem.findViewById(R.id.textSeparator);
            vSeparatorItem.setTag(separatorViewHolder);
        } else {
            separatorViewHolder = (SeparatorViewHolder) vSeparatorItem.getTag();
        }
		String headerText = this.getHeaderTextForSection(section);
        // A null or empty title hides the header text.
        if (headerText != null && headerText.length() > 0) {
            separatorViewHolder.tvHeader.setText(headerText.toUpperCase());
            separatorViewHolder.tvHeader.setVisibility( View.VISIBLE);
        }
        else {
            separatorViewHolder.tvHeader.setVisibility( View.GONE);
        }
		return vSeparatorItem;
	}

    /**
     * Returns null by default, so headers stay hidden unless a subclass supplies text.
     */
    protected String getHeaderTextForSection(int section) {
        return null;
    }

    /**
     * Looks up the row's user and the signed-in user from NetworkConnector and flips the follow
     * state between them. Calling notifyDataSetChanged rebinds the rows, so the button picks up
     * the new state through setFollowButtonSelected.
     */
    protected void toggleFollowingButtonClicked(int section, int position) {
        HTUser user = getUserForRow(section, position);
        HTUser currentUser = NetworkConnector.getConnector().getUser();

        if (currentUser.isFollowingUser(user)) {
            currentUser.stopFollowing(user);
        }

        else {
            currentUser.startFollowing(user);
        }

        notifyDataSetChanged();
    }

    /**
     * Subclasses return the user shown at this row; the null default means there is nothing to
     * toggle.
     */
    public HTUser getUserForRow(int section, int position) {
        return null;
    }

    /**
     * Keeps the selected state and the label in step, so the two never disagree on a reused
     * button.
     */
    protected void setFollowButtonSelected(HTButton followButton, boolean isFollowing) {
        followButton.setSelected(isFollowing);

        if(isFollowing) {
            followButton.setText("FOLLOWING");
        }
        else {
            followButton.setText("FOLLOW");
        }
    }

}
