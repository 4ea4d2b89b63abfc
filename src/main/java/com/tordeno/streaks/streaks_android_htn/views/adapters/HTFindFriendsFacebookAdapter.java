/*
 * Shows one section of users, each row with a follow button. Every lookup reads one list by
 * position and ignores the section index. Each row bind inflates or reuses the view and then loads
 * the profile image with a default avatar. It then sets the name and location and sets the button
 * from the signed-in user's follow state. A click sends the section and position to the base
 * toggle, which flips the follow and refreshes the list. The header text is fixed.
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

import java.util.ArrayList;

public class HTFindFriendsFacebookAdapter extends HTFindFriendsBaseAdapter {

    /**
     * Kept by reference from the constructor. Its size is the row count.
     */
    private ArrayList<HTUser> _usersFiltered;
    private Activity _activity;

	public HTFindFriendsFacebookAdapter(Activity activity, ArrayList<HTUser> usersFiltered) {
		super(activity);

        _activity = activity;
        _usersFiltered = usersFiltered;
	}

    @Override
    public HTUser getUserForRow(int section, int position) {
        // The section is ignored. A position outside the list throws IndexOutOfBoundsException.
        return _usersFiltered.get(position);
    }

	@Override
	public Object getItem(int section, int position) {
        return this.getUserForRow(section, position);
	}

	@Override
	public long getItemId(int section, int position) {
		// The position serves as the row id.
		return position;
	}

	@Override
	public int getSectionCount() {
        // Always exactly one section.
        return 1;
    }

	@Override
	public int getCountForSection(int section) {
        return _usersFiltered.size();
    }

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when there is one, otherwise inflates a new one.
        vContactItem = convertView;

        if (vContactItem == null) {
            contactViewHolder = new ContactViewHolder();
            vContactItem =_activity.getLayoutInflater().inflate(R.layout.list_item_find_friends, parent, false );
            contactViewHolder.ivProfile =  (ImageView) vContactItem.findViewById(R.id.profileImage);
            contactViewHolder.tvUserName =  (HTTextView) vContactItem.findViewById(R.id.userNameText);
            contactViewHolder.tvUserLocation =  (HTTextView) vContactItem.findViewById(R.id.cityText);
            contactViewHolder.btnFollow =  (HTButton) vContactItem.findViewById(R.id.actionButton);
            contactViewHolder.btnFollow.setTag(Integer.valueOf(position));
            vContactItem.setTag(contactViewHolder);
        } else {
            contactViewHolder = (ContactViewHolder) vContactItem.getTag();
        }

		HTUser userObject = getUserForRow(section, position);
        HTUser user = NetworkConnector.getConnector().getUser();

        // A null entry leaves the row as it was inflated or recycled.
        if(userObject != null) {

			// Shows the default avatar until the remote profile image arrives.
			NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
							      									   userObject.getProfileImageURL(),
							      									   contactViewHolder.ivProfile,
							      									   R.drawable.default_avatar,
							      									   false);

            contactViewHolder.tvUserName.setText(userObject.getFullName());
            contactViewHolder.tvUserLocation.setText(userObject.getDisplayLocation());

            // The button reflects whether the signed-in user follows this user right now.
            setFollowButtonSelected(contactViewHolder.btnFollow, user.isFollowingUser(userObject));

            // A final copy is captured for the listener. The listener is replaced on every bind,
            // so a reused row acts on its current position.
            final int finalPosition = position, finalSection = section;
            contactViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    toggleFollowingButtonClicked(finalSection, finalPosition);
                }
            });
        }

        return vContactItem;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return super.getSectionHeaderView(section, convertView, parent);
	}

    @Override
    protected String getHeaderTextForSection(int section) {
        // The same text for every section. It is non-empty, so the header is always visible.
        return "Your Facebook friends using Streaks";
    }
}
