/*
 * Lets the user pick people from two sections, recent and following, by tapping a button on each
 * row, and collects the picks as challenge participants. Selected users are kept in a map keyed by
 * user id, and each bind sets a row's button from that map. A tap toggles the entry and redraws
 * the list. getSelectedParticipants wraps every map value in a new HTChallengeUser, and a section
 * header is shown only when its list has entries.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTPickFriendsAdapter extends SectionedBaseAdapter {
    private static final int VIEW_TYPE_DEFAULT = 0;

    private ArrayList<HTModel> recent;
    private ArrayList<HTModel> following;
    /**
     * The map is keyed by user id, so a user listed in both recent and following counts as one
     * selection, and both rows show as selected.
     */
    private HashMap<String, HTModel> selected;
    private LayoutInflater mInflater;

    public HTPickFriendsAdapter(Activity activity, ArrayList<HTModel> recentParam, ArrayList<HTModel> followingParam) {
        super(activity);
        mInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        recent = recentParam;
        following = followingParam;

        selected = new HashMap<>();
    }

    @Override
    public Object getItem(int section, int position) {
        // Section 0 reads from recent and section 1 from following. Any other section yields null,
        // which getItemView skips.
        if (section == 0) {
            return recent.get(position);
        } else if (section == 1) {
            return following.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        // Every item reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public int getSectionCount() {
        return 2;
    }

    @Override
    public int getCountForSection(int section) {
        if (section == 0) {
            // Counts come straight from the lists passed to the constructor, so edits the caller
            // makes to those lists show up on the next redraw.
            return recent.size();
        } else if (section == 1) {
            return following.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int section, int position) {
        return VIEW_TYPE_DEFAULT;
    }

    @Override
    public int getItemViewTypeCount() {
        return 2;
    }

    protected class ContactViewHolder {
        ImageView ivProfile;
        HTTextView tvUserName;
        HTTextView tvUserLocation;
        HTButton btnFollow;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        final ContactViewHolder contactViewHolder;
        View vContactItem = convertView;

        if(vContactItem == null) {
            contactViewHolder = new ContactViewHolder();

            // The row is inflated without a parent, and its holder is kept in the tag so recycled
            // rows reuse the found child views.
            vContactItem = mInflater.inflate(R.layout.list_item_pick_friends, null);
            contactViewHolder.ivProfile = (ImageView) vContactItem.findViewById(R.id.profileImage);
            contactViewHolder.tvUserName = (HTTextView) vContactItem.findViewById(R.id.userNameText);
            contactViewHolder.tvUserLocation = (HTTextView) vContactItem.findViewById(R.id.cityText);
            contactViewHolder.btnFollow = (HTButton) vContactItem.findViewById(R.id.actionButton);
            contactViewHolder.btnFollow.setTag(position);

            vContactItem.setTag(contactViewHolder);
        } else {
            contactViewHolder = (ContactViewHolder)vContactItem.getTag();
        }

        // Items are cast to HTUser, so both lists must hold HTUser instances even though they are
        // typed as HTModel.
        HTUser userItem = (HTUser) getItem(section, position);
        if (userItem != null) {

            NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(), userItem.getProfileImageURL(), contactViewHolder.ivProfile, R.drawable.default_avatar, false);

            contactViewHolder.tvUserName.setText(userItem.getFullName());

            contactViewHolder.tvUserLocation.setText(userItem.getDisplayLocation());

            // The selected state is recomputed from the map on every bind, so a recycled row never
            // keeps the previous user's highlight.
            contactViewHolder.btnFollow.setSelected(selected.containsKey(userItem.getID()));
            final int finalPosition = position;
            final int finalSection = section;
            // The click listener is replaced on each bind and captures this row's section and
            // position, so a tap always toggles the user currently shown.
            contactViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFollowingButtonClicked(finalSection, finalPosition);
                }
            });
        }//End if

        return vContactItem;
    }//End getItemView

    public void toggleFollowingButtonClicked(int section, int position) {
        HTUser user = (HTUser) getItem(section, position);

        // The tap flips membership. An absent id is added with its user, a present one is removed,
        // and tapping the same row twice leaves the selection as it was.
        if (selected.containsKey(user.getID())) {
            selected.remove(user.getID());
        } else {
            selected.put(user.getID(), user);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View vSeparatorHolder = convertView;
        final SeparatorHolder separatorHolder;

        if (vSeparatorHolder == null) {
            vSeparatorHolder = mInflater.inflate(R.layout.list_item_settings_header, null);
            separatorHolder = new SeparatorHolder();
            separatorHolder.textView = (TextView)vSeparatorHolder.findViewById(R.id.textSeparator);
            vSeparatorHolder.setTag(separatorHolder);
        } else {
            separatorHolder = (SeparatorHolder)vSeparatorHolder.getTag();
        }

        String separatorTitle = getHeaderTextForSection(section);
        if (separatorTitle != null) {
            // The title is shown uppercased. A null title hides the text view, which happens when
            // that section's list is empty.
            separatorHolder.textView.setText(separatorTitle.toUpperCase());
            separatorHolder.textView.setVisibility(View.VISIBLE);
        } else {
            separatorHolder.textView.setVisibility(View.GONE);
        }
        return vSeparatorHolder;
    }

    protected String getHeaderTextForSection(int section) {
        if (section == 0) {
            if (recent.size() > 0) {
                return "Recent";
            }
        } else if (section == 1) {
            if (following.size() > 0) {
                return "Following";
            }
        }
        return null;
    }

    public ArrayList<HTChallengeUser> getSelectedParticipants() {
        ArrayList<HTChallengeUser> selectedUsers = new ArrayList<HTChallengeUser>();
        // Participants come out in the map's iteration order, not the order they were tapped. Each
        // one is a new HTChallengeUser built from the stored user.
        Iterator<Map.Entry<String, HTModel>> it = selected.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HTModel> pairs = it.next();
            HTUser u = (HTUser) pairs.getValue();
            HTChallengeUser challengeUser = new HTChallengeUser(u);
            selectedUsers.add(challengeUser);
        }
        return selectedUsers;
    }

    public static class SeparatorHolder {
        public TextView textView;
    }
}
