/*
 * Lists the users of one model collection in a single section, each with a follow button. Rows are
 * read from the collection's cached list, and a button's state comes from whether the current
 * connector user follows that row's user. Taps go to toggleFollowingButtonClicked, and the header
 * view and title are handed to the base adapter.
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

public class HTProfileUsersAdapter extends HTFindFriendsBaseAdapter {
    private Activity _activity;
    private HTModelCollection _userCollection;

    public HTProfileUsersAdapter(Activity activity, HTModelCollection userCollection) {
        super(activity);
        _activity = activity;
        _userCollection = userCollection;
    }

    @Override
    public HTUser getUserForRow(int section, int position) {
        // The section argument is ignored. The position indexes the collection's cached list
        // directly.
        return (HTUser)_userCollection.getAllCached().get(position);
    }

    @Override
    public Object getItem(int section, int position) {
        return getUserForRow(section, position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public int getCountForSection(int section) {
        // The row count comes from getCount while rows are read from getAllCached, so both must
        // describe the same cached users or positions can run past the list.
        return _userCollection.getCount();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // vContactItem and contactViewHolder are not declared in this class, so they are inherited
        // fields. Within this call they hold only the row being bound.
        vContactItem = convertView;
        if (vContactItem == null) {
            contactViewHolder = new ContactViewHolder();
            // Passing the parent with attach set to false sizes the row from the list's layout
            // params while leaving the list to attach it.
            vContactItem = _activity.getLayoutInflater().inflate(R.layout.list_item_find_friends, parent, false);
            contactViewHolder.ivProfile = (ImageView)vContactItem.findViewById(R.id.profileImage);
            contactViewHolder.tvUserName = (HTTextView)vContactItem.findViewById(R.id.userNameText);
            contactViewHolder.tvUserLocation = (HTTextView)vContactItem.findViewById(R.id.cityText);
            contactViewHolder.btnFollow = (HTButton)vContactItem.findViewById(R.id.actionButton);
            contactViewHolder.btnFollow.setTag(position);
            vContactItem.setTag(contactViewHolder);
        } else {
            contactViewHolder = (ContactViewHolder)vContactItem.getTag();
        }

        final HTUser userItem = getUserForRow(section, position);
        HTUser current = NetworkConnector.getConnector().getUser();
        if (userItem != null) {
            NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(), userItem.getProfileImageURL(), contactViewHolder.ivProfile, R.drawable.default_avatar, false);
            contactViewHolder.tvUserName.setText(userItem.getFullName());
            contactViewHolder.tvUserLocation.setText(userItem.getDisplayLocation());
            // The follow state is read from the current connector user on each bind, so it follows
            // changes to that user's follow list after a redraw.
            this.setFollowButtonSelected(contactViewHolder.btnFollow, current.isFollowingUser(userItem));
            final int finalPosition = position;
            final int finalSection = section;
            // The listener is replaced on every bind and captures this row's section and position,
            // so a recycled row toggles the user it now shows.
            contactViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFollowingButtonClicked(finalSection, finalPosition);
                }
            });
        }//End if

        return vContactItem;
    }//End getItemView

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return super.getSectionHeaderView(section, convertView, parent);
    }

    @Override
    protected String getHeaderTextForSection(int section) {
        // This single section gets an empty title instead of null, and the base header view works
        // from that value.
        return "";
    }
}
