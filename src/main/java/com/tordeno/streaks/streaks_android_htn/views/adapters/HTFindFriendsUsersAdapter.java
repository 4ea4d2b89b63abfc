/*
 * Shows one section of users, backed either by search results or by a community collection.
 * Whenever the search list is non-null, it supplies the rows, the count and the header, and the
 * community is ignored. Otherwise everything comes from the community's cached models. Rows are
 * bound like the other friend lists: profile image with a default avatar, name, location and a
 * follow button that calls the base toggle.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.ArrayList;

public class HTFindFriendsUsersAdapter extends HTFindFriendsBaseAdapter {

    /**
     * A non-null list switches the adapter to search mode. An empty non-null list gives zero rows
     * rather than falling back to the community.
     */
    private ArrayList<HTUser> _peopleInSearch;
    /**
     * Rows index getAllCached() while the count comes from getCount(). The two must agree, or
     * binding goes out of range.
     */
    private HTModelCollection _peopleInCommunity;
	private Activity _activity;

	public HTFindFriendsUsersAdapter(Activity activity, ArrayList<HTUser> peopleInSearch, HTModelCollection peopleInCommunity) {
		super(activity);

		this._activity = activity;
        _peopleInSearch = peopleInSearch;
        _peopleInCommunity = peopleInCommunity;
	}

    @Override
    public HTUser getUserForRow(int section, int position) {
        if (_peopleInSearch != null) {
            return _peopleInSearch.get(position);
        }

        // Cached community models must be HTUser instances for this cast to succeed.
        return (HTUser) _peopleInCommunity.getAllCached().get(position);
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
        return 1;
    }

	@Override
	public int getCountForSection(int section) {
        // For example, a search list of 3 gives 3 rows, whatever the community holds.
        return _peopleInSearch != null ? _peopleInSearch.size() : _peopleInCommunity.getCount();
    }

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when there is one. Each bind overwrites the shared holder field.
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

        if(userObject != null) {

			// Shows the default avatar until the remote profile image loads.
			NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
						      								userObject.getProfileImageURL(),
							      							contactViewHolder.ivProfile,
								      						R.drawable.default_avatar,
									      					false);

            contactViewHolder.tvUserName.setText(userObject.getFullName());
            contactViewHolder.tvUserLocation.setText(userObject.getDisplayLocation());

            // The button state is read again on every bind, so it follows any change made by the
            // toggle.
            setFollowButtonSelected(contactViewHolder.btnFollow, user.isFollowingUser(userObject));

            // The listener is replaced on every bind, so a reused row toggles the user at its
            // current position.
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
        // The header follows the same mode switch as the rows and the count.
        return _peopleInSearch != null ? "Search Results" : "In Your Community";
	}
}
