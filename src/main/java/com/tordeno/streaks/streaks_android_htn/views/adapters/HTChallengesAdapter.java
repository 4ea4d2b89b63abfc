/*
 * Shows challenges in sections, one inner list per section, through the SectionedBaseAdapter
 * callbacks for counts, items, rows and headers. Section and position index straight into the
 * nested list given to the constructor. The order of the outer list therefore decides which header
 * text each section gets. Rows and headers are inflated once and then reused through a holder kept
 * in the view's tag. Each row bind fills the icon, the title, the start's name and a status line
 * worked out from the challenge's end, invitation and start state.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;

import java.util.ArrayList;

public class HTChallengesAdapter extends SectionedBaseAdapter {

    public static final String SECTION_INVITATIONS = "Invitations";
    public static final String SECTION_CHALLENGES = "Challenges";
    public static final String SECTION_PAST_CHALLENGES = "Past Challenges";

	/**
	 * Caches the header's TextView so that a reused header view skips findViewById.
	 */
	public static class SeparatorHolder {
		public TextView textView;
	}
	/**
	 * Caches a row's child views and is stored as the row's tag.
	 */
	public static class ChallengeViewHolder {
        ImageView ivChallengeIcon;
        HTTextView tvChallengeType, tvStartName, tvChallengeStatus;
	}
	
	/**
	 * Outer index is the section and inner index is the position. The caller's list is kept by
	 * reference, not copied.
	 */
	private ArrayList<ArrayList<HTChallenge>> challengesBySection;
	private LayoutInflater mInflater;
    private static final int VIEW_TYPE_DEFAULT = 0;

	public HTChallengesAdapter(Activity context, ArrayList<ArrayList<HTChallenge>> challenges) {
		super(context);
		// Uses the context that the superclass constructor stored.
		mInflater = (LayoutInflater) _context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.challengesBySection = challenges;
	}
	
	@Override
	public Object getItem(int section, int position) {
        // An out-of-range section or position throws IndexOutOfBoundsException from ArrayList.
        ArrayList<HTChallenge> challenges = challengesBySection.get(section);
        return challenges.get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return challengesBySection.size();
	}

	@Override
	public int getCountForSection(int section) {
        ArrayList<HTChallenge> challenges = challengesBySection.get(section);
        return challenges.size();
    }
	
    @Override 
    public int getItemViewType(int section, int position) {
        // All rows use the one challenge layout.
        return VIEW_TYPE_DEFAULT;
    }

    @Override 
    public int getItemViewTypeCount() {
        return 2;
    }

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		View v = convertView;
        ChallengeViewHolder holder = null;

        // Inflates only when there is no recycled view to reuse.
        if(v == null) {
			v = mInflater.inflate(R.layout.list_item_challenges, null);
			holder = new ChallengeViewHolder();
            holder.ivChallengeIcon = (ImageView)v.findViewById(R.id.challengeIcon);
			holder.tvChallengeType = (HTTextView) v.findViewById(R.id.challengeType);
			holder.tvStartName = (HTTextView) v.findViewById(R.id.startName);
            holder.tvChallengeStatus = (HTTextView) v.findViewById(R.id.challengeStatus);
			v.setTag(holder);
		}

        else {
            holder = (ChallengeViewHolder) v.getTag();
        }

        // Get the challenge.
        HTChallenge challenge = (HTChallenge) this.getItem(section, position);
        // The icon may be null for some challenges.
        Drawable icon = HTChallenge.getIconForChallenge(_context, challenge);

        // Change icon.
        if (icon != null) {
            holder.ivChallengeIcon.setImageDrawable(icon);
        } else {
            // Clearing the image stops a recycled row from keeping the previous challenge's icon.
            holder.ivChallengeIcon.setImageDrawable(null);
        }

        // Change UI.
        String challengeStatus;
        holder.tvChallengeType.setText(challenge.getTitle());
        holder.tvStartName.setText(challenge.getStart().getName());

        // Checks run from first to last. Ended by a user gives "Completed" with the winner's first
        // name. Any other end gives "Expired". Then come an "invited" status (case-insensitive),
        // not started, and finally active. For example, a challenge with an end time whose status
        // is "invited" still shows "Expired", because the end checks come first.
        if(challenge.getEndedAt() != null && challenge.hasEndedByUser()) {
            challengeStatus = "Completed. " +
                    challenge.getEndedBy().getFirstName() +
                    " won!";
        }

        else if (challenge.getEndedAt() != null) {
            challengeStatus = "Expired. View to restart!";
        }

        else if (challenge.getCurrentUserStatus().equalsIgnoreCase("invited")) {
            challengeStatus = "Pending invitation";
        }

        else if (challenge.isNotStarted()) {
            challengeStatus = challenge.getStringTimeUntilStart();
        }

        else {
            challengeStatus = "Active";
        }

        holder.tvChallengeStatus.setText(challengeStatus);

		return v;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {

		View v = convertView;
		SeparatorHolder separatorHolder = null;
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item_settings_header, null);
			separatorHolder = new SeparatorHolder();
			separatorHolder.textView = (TextView) v.findViewById(R.id.textSeparator);
			v.setTag(separatorHolder);
		} else {
				separatorHolder = (SeparatorHolder) v.getTag();
		}

        String headerText = this.getHeaderTextForSection(section);
        // A null header text hides the TextView, so a section with no title takes no header text
        // space.
        if (headerText != null) {
            separatorHolder.textView.setText(headerText.toUpperCase());
            separatorHolder.textView.setVisibility(View.VISIBLE);
        }
        else {
            separatorHolder.textView.setVisibility(View.GONE);
        }

		return v;
		
	}

    /**
     * Picks the title for each section; the header view uppercases it. Sizes [1, 3, 2] give
     * "Pending Challenges", "Active Challenges" and "Past Challenges". Sizes [0, 3, 2] give null,
     * null and "Past Challenges". Any section past index 2 gets null.
     */
    protected String getHeaderTextForSection(int section) {
        String headerText = null;

        if (challengesBySection.get(section).size() == 0) {
            headerText = null;
        }

        // Only show section headers if there are other sections non empty.
        else if (challengesBySection.get(0).size() == 0 && section == 1) {
            headerText = null;
        }

        else if(section == 0) {
            headerText = "Pending Challenges";
        }

        else if (section == 1) {
            headerText = "Active Challenges";
        }

        else if (section == 2) {
            headerText = "Past Challenges";
        }

        return headerText;
    }

}
