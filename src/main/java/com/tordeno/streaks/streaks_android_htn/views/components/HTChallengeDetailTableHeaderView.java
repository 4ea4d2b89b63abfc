/*
 * Fills a challenge detail header from an HTChallenge. setChallenge sets the title, icon and
 * points banner, and loads the blurred header background once per view. It also loads the winner's
 * avatar when a user ended the challenge, then picks one status line and whether the accept and
 * decline buttons show. The view fields are not assigned in this class; a subclass's init must
 * inflate a layout and bind them before setChallenge runs. Fields a subclass leaves unbound stay
 * null, so the banner and the button-hiding steps are checked first.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.makeramen.roundedimageview.RoundedImageView;

public class HTChallengeDetailTableHeaderView extends RelativeLayout {
    /**
     * protected variables
     */

    protected Context mContext;

    protected HTTextView tvTitle;
    protected HTTextView tvStatus;
    protected HTButton tvHowToWin;
    protected HTButton btnReboot;
    protected HTChallengePointsBanner vChallengePointsBanner;
    protected ImageView ivChallengeIcon;
    protected ImageView ivChallengeHeaderBackground;
    protected RoundedImageView ivWinnerProfileIcon;
    protected HTButton btnDecline;
    protected HTButton btnAccept;

    /**
     * Set by the first setChallenge so the blurred background is requested once per view, even if
     * a later call passes a challenge with another start.
     */
    boolean _loadedImage;

    /**
     * initializers
     */

    public HTChallengeDetailTableHeaderView(Context context) {
        super(context);
        mContext = context;
    }

    public HTChallengeDetailTableHeaderView (Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public HTChallengeDetailTableHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * actions
     */

    protected void init() {

    }

    public void setChallenge(HTChallenge challenge) {
        String startName = challenge.getStart().getName();
        // The start name goes on a second line: a title "Run" with start "Yoga" gives "Run with"
        // above "Yoga".
        String title = challenge.getTitle() + " with\n" + startName;

        tvTitle.setText(title);
        ivChallengeIcon.setImageDrawable(HTChallenge.getIconForChallenge(mContext, challenge));

        if (vChallengePointsBanner != null) {
            vChallengePointsBanner.setChallenge(challenge);
        }


        // Later calls skip the background load, so the header keeps the first start's image.
        if (!_loadedImage) {
            _loadedImage = true;

            NetworkConnector.getConnector().loadRemoteImage(mContext, challenge.getStart().getBlurredImageURL(), ivChallengeHeaderBackground, true);
        }

        if (challenge.hasEndedByUser()) {
            // default_avatar is passed as the placeholder for the winner image while it loads or
            // if it can't be loaded.
            NetworkConnector.getConnector().loadRemoteImage(mContext, challenge.getEndedBy().getProfileImageURL(), ivWinnerProfileIcon, R.drawable.default_avatar, false);
        }


        // Stays empty when no branch below matches, for example a plain current user whose status
        // is null or some other value, so the status text is cleared.
        String status = "";

        // Both buttons are hidden first and only the invited branch shows them again, so a header
        // reused for another challenge doesn't keep stale buttons; INVISIBLE keeps their layout
        // space.
        if (btnDecline != null) {
            btnDecline.setVisibility(INVISIBLE);
        }

        if (btnAccept != null) {
            btnAccept.setVisibility(INVISIBLE);
        }

        // An end date decides the status on its own, before any membership or check-in state is
        // read.
        if (challenge.getEndedAt() != null) {
            String endedDate = challenge.getEndedAt().toString("MMMM d, YYYY");
            if (challenge.hasEndedByUser()) {
                status = challenge.getEndedBy().getFirstName() + " won this challenge on " + endedDate;
            } else {
                status = "Expired on " + endedDate;
            }
        }
        else {
            HTChallengeUser challengeUser = challenge.getCurrentUser();
            HTUser user = NetworkConnector.getConnector().getUser();

            // Any subclass of HTChallengeUser counts as taking part whatever its status, while a
            // plain HTChallengeUser needs the status "accepted", compared without case.
            if (!challengeUser.getClass().equals(HTChallengeUser.class) || (challengeUser.getStatus() != null && challengeUser.getStatus().equalsIgnoreCase("accepted"))) {
                HTCommitment commitment = user.getCommitmentForStart(challenge.getStart());

                // Not started is tested before check-in, so a challenge that hasn't begun shows
                // its countdown even when a commitment exists.
                if (challenge.isNotStarted()) {

                    status = challenge.getStringTimeUntilStart();

                } else if (commitment != null && commitment.hasCheckedInToday()) {

                    status = "Done for today - check in again tomorrow!";

                } else {

                    status = challenge.getStringTimeLeftToCheckIn();

                }
            }
            else if (challengeUser.getStatus() != null && challengeUser.getStatus().equalsIgnoreCase("invited")) {
                status = "Accept your invitation to join this challenge!";

                btnDecline.setVisibility(VISIBLE);
                btnAccept.setVisibility(VISIBLE);
            }
            else if (challengeUser.getStatus() != null && challengeUser.getStatus().equalsIgnoreCase("resigned")) {
                status = "You have left this challenge.";
            }
        }
        tvStatus.setText(status);

    }

}
