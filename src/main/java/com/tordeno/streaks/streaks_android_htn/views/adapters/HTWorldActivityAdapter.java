/*
 * Feeds a sectioned list of activity items from an HTModelCollection, in one section when the
 * collection has items and in none when it is empty. Each row is one of three view types: plain,
 * badge achievement or challenge achievement. getItemView inflates the layout for that type with a
 * holder in its tag, then setActivity fills the shared user, date, body and high-five views, plus
 * the achievement icon, background and challenger avatars where the type has them. Clicks on the
 * user block, a challenger avatar or the high-five button are bound per row to a section and
 * position and looked up again through getItem when they fire. A high-five updates the item and
 * list before the server answers and rolls back if it fails.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;
import com.tordeno.streaks.streaks_android_htn.views.components.HTButton;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;
import com.tordeno.streaks.streaks_android_htn.views.tabs.profile.HTAwardedBadgeActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.profile.HTUserDetailsActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import java.net.URL;

import org.joda.time.format.DateTimeFormat;

public class HTWorldActivityAdapter extends SectionedBaseAdapter {

    /**
     * getItemView casts a reused view's tag to the holder class of its type, so each of these
     * values keeps its own layout and holder class, and getItemViewTypeCount returns one slot per
     * value.
     */
    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_ACHIEVEMENT = 1;
    private static final int VIEW_TYPE_ACHIEVEMENT_CHALLENGE = 2;
    private Activity _activity;
    private HTModelCollection _activityCollection;

    public static class SeparatorHolder {
        public TextView textView;
    }


    /**
     * Holds the views every row layout has; the achievement holders extend it so
     * initializeCommonViews and setActivity can fill all three kinds through this type.
     */
    private class ActivityViewHolder {
        ImageView ivProfile;
        HTTextView tvUserName;
        HTTextView tvActivityDate;
        HTTextView tvUserLocation;
        HTTextView tvActivityDescription;
        HTTextView tvHighFiveCount;
        ImageView ivHighFive;
        HTButton btnHighFive;
        View vUserInfoContainer;
    }

    private class ActivityAchievementViewHolder extends ActivityViewHolder {
        ImageView ivAchievementIcon;
        ImageView ivAchievementBackgroundImage;
        ImageView ivAchievementCompetitorTemplate;
    }

    /**
     * Adds the container that setActivity clears and refills with one avatar per challenge
     * participant.
     */
    private class ActivityAchievementChallengeViewHolder extends ActivityAchievementViewHolder {
        LinearLayout vAchievementCompetitorLayout;
    }

    public HTWorldActivityAdapter(Activity activity, HTModelCollection activityCollection) {
        super(activity);
        _activity = activity;
        _activityCollection = activityCollection;
    }

    @Override
    public Object getItem(int section, int position) {
     // The section index is ignored: there is at most one section, so the position indexes the
     // collection directly.
     return _activityCollection.getObjectAtIndex(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getSectionCount() {
        // An empty collection gives no section at all, so no header view is asked for.
        return _activityCollection.getCount() > 0?1:0;
    }

    @Override
    public int getCountForSection(int section) {
        return _activityCollection.getCount();
    }

    @Override
    public int getItemViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int section, int position) {
        // A challenge wins over a badge when an item has both. An item that asks for an
        // achievement cell but has neither falls back to the plain row, as does a null item.
        HTActivity activityItem = (HTActivity)getItem(section, position);
        if (activityItem != null && activityItem.requiresAchievementCell()) {
            if (activityItem.hasChallenge())
                return VIEW_TYPE_ACHIEVEMENT_CHALLENGE;
            if (activityItem.hasBadge())
                return VIEW_TYPE_ACHIEVEMENT;
        }
        return VIEW_TYPE_DEFAULT;
    }

    @Override
    public View getItemView(int section, int position, View view, ViewGroup viewGroup) {
        ActivityViewHolder activityViewHolder;
        ActivityAchievementViewHolder achievementViewHolder;
        ActivityAchievementChallengeViewHolder achievementChallengeViewHolder;
        final int viewType = getItemViewType(section, position);
        View achievementView;
        if (viewType == VIEW_TYPE_ACHIEVEMENT) {
            achievementView = view;
            if (achievementView == null) {
                achievementViewHolder = new ActivityAchievementViewHolder();
                achievementView = _activity.getLayoutInflater().inflate(R.layout.list_item_world_achievement_activity, viewGroup, false);
                initializeCommonViews(achievementViewHolder, achievementView);
                // These position tags are written only when the row is inflated, so a recycled row
                // keeps the position it was first built for. The click handlers use the section
                // and position captured in setActivity instead.
                achievementViewHolder.btnHighFive.setTag(position);
                achievementViewHolder.vUserInfoContainer.setTag(position);
                achievementViewHolder.ivAchievementIcon = (ImageView)achievementView.findViewById(R.id.achievementIcon);
                achievementViewHolder.ivAchievementBackgroundImage = (ImageView)achievementView.findViewById(R.id.achievementBackgroundImage);
                achievementView.setTag(achievementViewHolder);
            } else {
                achievementViewHolder = (ActivityAchievementViewHolder)achievementView.getTag();
            }

            HTActivity activityItem = (HTActivity) getItem(section, position);
            // Binding runs on both the new and the reused path, so each view setActivity touches
            // is set again for every item shown.
            setActivity(activityItem, achievementViewHolder, section, position);

        } else if (viewType == VIEW_TYPE_ACHIEVEMENT_CHALLENGE) {
            achievementView = view;
            if (achievementView == null) {

                achievementChallengeViewHolder = new ActivityAchievementChallengeViewHolder();
                // This layout also has the competitor container, which only the challenge holder
                // looks up.
                achievementView = _activity.getLayoutInflater().inflate(R.layout.list_item_world_achievement_challenge_activity, viewGroup, false);
                initializeCommonViews(achievementChallengeViewHolder, achievementView);
                achievementChallengeViewHolder.btnHighFive.setTag(position);
                achievementChallengeViewHolder.vUserInfoContainer.setTag(position);
                achievementChallengeViewHolder.ivAchievementIcon = (ImageView)achievementView.findViewById(R.id.achievementIcon);
                achievementChallengeViewHolder.ivAchievementBackgroundImage = (ImageView)achievementView.findViewById(R.id.achievementBackgroundImage);
                achievementChallengeViewHolder.vAchievementCompetitorLayout = (LinearLayout)achievementView.findViewById(R.id.achievementCompetitorContainer);
                achievementView.setTag(achievementChallengeViewHolder);
            } else {
                achievementChallengeViewHolder = (ActivityAchievementChallengeViewHolder)achievementView.getTag();
            }

            HTActivity activityItem = (HTActivity) getItem(section, position);
            setActivity(activityItem, achievementChallengeViewHolder, section, position);

        } else {
            achievementView = view;
            if (achievementView == null) {
                activityViewHolder = new ActivityViewHolder();
                achievementView = _activity.getLayoutInflater().inflate(R.layout.list_item_world_activity, viewGroup, false);
                initializeCommonViews(activityViewHolder, achievementView);
                activityViewHolder.btnHighFive.setTag(position);
                activityViewHolder.vUserInfoContainer.setTag(position);
                achievementView.setTag(activityViewHolder);
            } else {
                activityViewHolder = (ActivityViewHolder)achievementView.getTag();
            }

            HTActivity activityItem = (HTActivity) getItem(section, position);
            setActivity(activityItem, activityViewHolder, section, position);

        }

        return achievementView;
    }


    /**
     * Looks up the views shared by all three layouts; each getItemView branch calls it before
     * adding the views only its own layout has.
     */
    private void initializeCommonViews(ActivityViewHolder activityViewHolder, View achievementView) {
        activityViewHolder.ivProfile = (ImageView)achievementView.findViewById(R.id.profileImage);
        activityViewHolder.tvUserName = (HTTextView)achievementView.findViewById(R.id.userNameText);
        activityViewHolder.tvActivityDate = (HTTextView)achievementView.findViewById(R.id.activityDateText);
        activityViewHolder.tvUserLocation = (HTTextView)achievementView.findViewById(R.id.userLocationText);
        activityViewHolder.tvActivityDescription = (HTTextView) achievementView.findViewById(R.id.activityDescriptionText);
        activityViewHolder.tvHighFiveCount = (HTTextView)achievementView.findViewById(R.id.highFiveCount);
        activityViewHolder.ivHighFive = (ImageView)achievementView.findViewById(R.id.highFiveImage);
        activityViewHolder.btnHighFive = (HTButton)achievementView.findViewById(R.id.highFiveButton);
        activityViewHolder.vUserInfoContainer = achievementView.findViewById(R.id.userInfoContainer);
    }

    private void setActivity(HTActivity activityItem,
                             ActivityViewHolder activityViewHolder,
                             final int section,
                             final int position) {
        boolean userIsMe;
        // Recomputed from the same position, so the holder casts below match the class getItemView
        // built for this row.
        final int viewType = getItemViewType(section, position);
        if (activityItem != null) {

            HTUser user = activityItem.getUser();
            // Compares IDs, ignoring case, with the signed-in user held by NetworkConnector; a
            // match hides the high-five button on one's own items.
            userIsMe = user.getID().equalsIgnoreCase(NetworkConnector.getConnector().getUser().getID());
            NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
                    activityItem.getUser().getProfileImageURL(),
                    activityViewHolder.ivProfile,
                    R.drawable.default_avatar,
                    false);

            activityViewHolder.tvUserName.setText(activityItem.getUser().getFullName());
            // Formats the creation time as a short month and day, then upper-cases it, e.g. "MAR
            // 5".
            activityViewHolder.tvActivityDate.setText(DateTimeFormat.forPattern("MMM d").print(activityItem.getCreatedAt()).toUpperCase());
            activityViewHolder.tvUserLocation.setText(activityItem.getUser().getDisplayLocation());

            // The body is parsed as HTML so its markup shows as styled text.
            activityViewHolder.tvActivityDescription.setText(Html.fromHtml(activityItem.getBody()));
            // Listeners are set again on every bind so they capture this item's section and
            // position, replacing those of any item the recycled row showed before.
            activityViewHolder.btnHighFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    highFiveButtonClicked(section, position);

                }
            });

            activityViewHolder.vUserInfoContainer.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    userInfoViewClicked(section, position);
                }
            });


            // The label gets a suffix only when the button is hidden: 1 gives "1 High-Five Given"
            // and 3 gives "3 High-Fives Given". An item the user can still high-five shows just
            // "3".
            int highFivesCount = activityItem.getHighFiveCount();
            String highFivesString = Integer.toString(highFivesCount);
            if (activityItem.isHighFiveGiven() || userIsMe) {
                activityViewHolder.btnHighFive.setVisibility(View.GONE);
                if (highFivesCount == 1)
                    highFivesString += " High-Five Given";
                else
                    highFivesString += " High-Fives Given";
                // One's own items keep the grey text and plain icon; items the user already
                // high-fived turn green with the given icon.
                if (userIsMe) {
                    activityViewHolder.tvHighFiveCount.setTextColor(Color.parseColor("#6F7179"));
                    activityViewHolder.ivHighFive.setBackgroundResource(R.drawable.icon_highfive);
                } else {
                    activityViewHolder.tvHighFiveCount.setTextColor(_activity.getResources().getColor(R.color.ht_green));
                    activityViewHolder.ivHighFive.setBackgroundResource(R.drawable.icon_highfive_given);
                }
            } else {
                // Each view the other branch changes is reset here, so a recycled row does not
                // keep a green count or a hidden button.
                activityViewHolder.btnHighFive.setVisibility(View.VISIBLE);
                activityViewHolder.tvHighFiveCount.setTextColor(Color.parseColor("#6F7179"));
                activityViewHolder.ivHighFive.setBackgroundResource(R.drawable.icon_highfive);
            }
            activityViewHolder.tvHighFiveCount.setText(highFivesString);
            // Achievement cells: icon and blurred background image
            if (viewType == VIEW_TYPE_ACHIEVEMENT || viewType == VIEW_TYPE_ACHIEVEMENT_CHALLENGE) {
                ActivityAchievementViewHolder achievementViewHolder = (ActivityAchievementViewHolder) activityViewHolder;
                if (achievementViewHolder.ivAchievementIcon != null) {
                    // Challenge icon
                    if (activityItem.hasChallenge()) {
                        Drawable challengeIcon = HTChallenge.getIconForChallenge(_activity.getBaseContext(), activityItem.getChallenge());
                        if (challengeIcon != null)
                            achievementViewHolder.ivAchievementIcon.setImageDrawable(challengeIcon);
                    } else
                    // Badge icon
                    if (activityItem.hasBadge()) {

                        NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
                                activityItem.getBadge().getIconURL(),
                                achievementViewHolder.ivAchievementIcon,
                                true);
                    }
                }
                if (achievementViewHolder.ivAchievementBackgroundImage != null) {
                    URL backgroundImageURL = null;
                    // The challenge's start, when present, overrides the item's own start, so a
                    // challenge row shows the challenge image.
                    if (activityItem.hasStart()) {
                        backgroundImageURL = activityItem.getStart().getBlurredImageURL();
                    }
                    if (activityItem.hasChallenge() && activityItem.getChallenge().hasStart()) {
                        backgroundImageURL = activityItem.getChallenge().getStart().getBlurredImageURL();
                    }
                    if (backgroundImageURL != null) {
                        NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
                                backgroundImageURL,
                                achievementViewHolder.ivAchievementBackgroundImage,
                                -1,
                                true,
                                640,
                                1136,
                                4);
                    } else {
                        // With no start image at all, the row shows a bundled image in place of
                        // whatever the recycled view last held.
                        achievementViewHolder.ivAchievementBackgroundImage.setImageResource(R.drawable.beservingsmartallday_640x1136);

                    }
                }
            }
            if (viewType == VIEW_TYPE_ACHIEVEMENT_CHALLENGE) {
                ActivityAchievementChallengeViewHolder achievementChallengeViewHolder = (ActivityAchievementChallengeViewHolder) activityViewHolder;
                if (achievementChallengeViewHolder.vAchievementCompetitorLayout != null) {
                    // Clearing first stops avatars from a recycled row piling up; one avatar is
                    // then added per participant, in list order.
                    achievementChallengeViewHolder.vAchievementCompetitorLayout.removeAllViews();
                    int ii = 0;
                    for(HTChallengeUser challengeUser : activityItem.getChallenge().getParticipants()) {
                        // Copied into a final local so each click listener keeps its own
                        // participant index, which challengerInfoViewClicked uses to pick the same
                        // participant.
                        final int finalIndex = ii;
                        RoundedImageView riv = new RoundedImageView(_context);
                        // Each avatar is square, sized from the challenger dimension, with weight
                        // 0 and 3 dp side margins converted to pixels.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                (int)_activity.getResources().getDimension(R.dimen.activity_challenger_width),
                                (int)_activity.getResources().getDimension(R.dimen.activity_challenger_width), 0);
                        params.setMargins(Utilities.getDensityPixels(3, _context), 0, Utilities.getDensityPixels(3, _context), 0);
                        riv.setLayoutParams(params);
                        riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        riv.setCornerRadiusDimen(R.dimen.activity_challenger_radius);
                        riv.setBorderWidth(0.0F);
                        // The default avatar shows until loadRemoteImage replaces it, and is also
                        // the fallback passed to that call.
                        riv.setImageDrawable(_context.getResources().getDrawable(R.drawable.default_avatar));
                        riv.setClickable(true);
                        riv.setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                challengerInfoViewClicked(section, position, finalIndex);
                            }
                        });
                        achievementChallengeViewHolder.vAchievementCompetitorLayout.addView(riv);
                        NetworkConnector.getConnector().loadRemoteImage(_activity.getBaseContext(),
                                challengeUser.getProfileImageURL(),
                                riv,
                                R.drawable.default_avatar,
                                false);
                        ii++;
                    }

                }
            }
        }

    }




    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view = convertView;
        SeparatorHolder holder;
        if (view == null) {
            // Inflated with no parent; the header's text is set and then hidden, so no section
            // label is shown.
            view = _activity.getLayoutInflater().inflate(R.layout.list_item_settings_header, null);
            holder = new SeparatorHolder();
            holder.textView = (TextView)view.findViewById(R.id.textSeparator);
            view.setTag(holder);
        } else {
            holder = (SeparatorHolder)view.getTag();
        }

        String headerText = getHeaderTextForSection(section);
        holder.textView.setText(headerText);
        holder.textView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Returns an empty label for every section; being protected, it can be overridden to supply
     * real ones.
     */
    protected String getHeaderTextForSection(int section) {
        return "";
    }

    /**
     * Looks the item up again at click time and opens the user details screen with that user in
     * the "user" extra.
     */
    private void userInfoViewClicked(int section, int position) {
        HTActivity activity = (HTActivity) getItem(section, position);
        HTUser user = activity.getUser();
        _activity.startActivity(new Intent(_activity, HTUserDetailsActivity.class).putExtra("user", user));
    }

    private void challengerInfoViewClicked(int section, int position, int challengeIndex) {
        HTActivity activity = (HTActivity) getItem(section, position);
        // challengeIndex is the participant's place in the list setActivity walked, so it picks
        // the tapped avatar's user while that list is unchanged.
        HTUser user = activity.getChallenge().getParticipants().get(challengeIndex);
        _activity.startActivity(new Intent(_activity, HTUserDetailsActivity.class).putExtra("user", user));
    }

    private void highFiveButtonClicked(int section, int position) {
        HTActivity activity = (HTActivity) getItem(section, position);
        // Own items and items already high-fived do nothing here; setActivity also hides the
        // button for both.
        if (!activity.getUser().getID().equalsIgnoreCase(NetworkConnector.getConnector().getUser().getID())) {
            if (!activity.isHighFiveGiven()) {
                // The count and flag change before the request so the row redraws at once;
                // notifyDataSetChanged rebinds rows, and setActivity then hides the button.
                activity.setHighFiveCount(activity.getHighFiveCount() + 1);
                activity.setHighFiveGiven(true);
                notifyDataSetChanged();
                activity.giveHighFiveWithListener(_activity.getBaseContext(), new HTActivity.OnSuccessListener() {
                    @Override
                    public void onCompletion(boolean success, HTActivity badgeActivity) {
                        // A returned badge activity opens the awarded-badge screen whether or not
                        // success is true.
                        if (badgeActivity != null) {
                            _activity.startActivity(new Intent(_activity, HTAwardedBadgeActivity.class).putExtra("activity", badgeActivity));
                        }
                        if (!success) {
                            // A failed request undoes both changes; for example, a count raised
                            // from 4 to 5 goes back to 4 and the button shows again.
                            activity.setHighFiveGiven(false);
                            activity.setHighFiveCount(activity.getHighFiveCount() - 1);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
