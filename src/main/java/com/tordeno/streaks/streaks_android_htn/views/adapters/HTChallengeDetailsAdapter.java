/*
 * Lists a challenge's participants under a single "CONTENDERS" header for a PinnedHeaderListView.
 * The caller passes the participants already sorted, and getItemView binds each row by its
 * position in that list: the avatar loaded through NetworkConnector, the name, a status word and,
 * when showScoreboard is set, a scoreboard fed the participant's series length from the challenge
 * and the goal in days.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeScoreboardView;

import java.util.ArrayList;

/**
 * The contenders of a challenge in one section, in the order given. With the scoreboard each row
 * shows the participant's days against the goal; otherwise it shows the participant's status.
 */
public class HTChallengeDetailsAdapter extends SectionedBaseAdapter {

    private final HTChallenge challenge;
    /**
     * The caller's list itself, not a copy, so its order is the row order and later changes to it
     * reach the rows.
     */
    private final ArrayList<HTChallengeUser> participants;
    private final boolean showScoreboard;

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ParticipantViewHolder {
        ImageView ivProfile;
        TextView tvName;
        TextView tvStatus;
        HTChallengeScoreboardView vScoreboard;
    }

    public HTChallengeDetailsAdapter(Activity activity, HTChallenge challenge, ArrayList<HTChallengeUser> sortedParticipants, boolean showScoreboard) {
        super(activity);
        this.challenge = challenge;
        this.participants = sortedParticipants;
        this.showScoreboard = showScoreboard;
    }

    @Override
    public Object getItem(int section, int position) {
        // The section is ignored because there is only one.
        return participants.get(position);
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
        return participants.size();
    }

    /** The days a participant must reach: 35 for a habit, else the challenge's quantity. */
    private int getGoalDays() {
        // For example, a "first-to-habit" challenge shows 35 days as the goal whatever its
        // quantity, while any other type with a quantity of 30 shows 30.
        return challenge.getType().equalsIgnoreCase("first-to-habit") ? 35 : challenge.getQuantity();
    }

    private static String getStatusText(String status) {
        if (HTChallenge.CHALLENGE_STATUS_ACCEPTED.equalsIgnoreCase(status)) return "Accepted";
        if (HTChallenge.CHALLENGE_STATUS_INVITED.equalsIgnoreCase(status)) return "Invited";
        if (HTChallenge.CHALLENGE_STATUS_DECLINED.equalsIgnoreCase(status)) return "Declined";
        if (HTChallenge.CHALLENGE_STATUS_RESIGNED.equalsIgnoreCase(status)) return "Left the challenge";
        // An unknown or null status gives an empty label rather than the raw value.
        return "";
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ParticipantViewHolder holder;
        if (v == null) {
            v = _activity.getLayoutInflater().inflate(R.layout.list_item_challenge_participant, parent, false);
            holder = new ParticipantViewHolder();
            holder.ivProfile = (ImageView) v.findViewById(R.id.participantImage);
            holder.tvName = (TextView) v.findViewById(R.id.participantName);
            holder.tvStatus = (TextView) v.findViewById(R.id.participantStatus);
            holder.vScoreboard = (HTChallengeScoreboardView) v.findViewById(R.id.participantScoreboard);
            v.setTag(holder);
        } else {
            holder = (ParticipantViewHolder) v.getTag();
        }

        HTChallengeUser user = participants.get(position);
        // Runs on every bind, recycled row or not, so each row loads the current participant's
        // image, with default_avatar as the fallback.
        NetworkConnector.getConnector().loadRemoteImage(_context, user.getProfileImageURL(), holder.ivProfile, R.drawable.default_avatar, false);
        holder.tvName.setText(user.getFullName());
        holder.tvStatus.setText(getStatusText(user.getStatus()));
        // Both branches set the visibility, because a recycled row may arrive in either state.
        if (showScoreboard) {
            holder.vScoreboard.setVisibility(View.VISIBLE);
            holder.vScoreboard.setChallengeUser(user, challenge.getSeriesLengthForUser(user), getGoalDays());
        } else {
            holder.vScoreboard.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View v = convertView;
        // The header is reused whenever a view is passed in, and its text is set in both cases.
        if (v == null) {
            v = _activity.getLayoutInflater().inflate(R.layout.list_item_settings_header, parent, false);
        }
        ((TextView) v.findViewById(R.id.textSeparator)).setText("CONTENDERS");
        return v;
    }
}
