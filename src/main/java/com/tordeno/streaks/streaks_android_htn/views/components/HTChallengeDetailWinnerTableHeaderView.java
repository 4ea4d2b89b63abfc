/*
 * Concrete header for a finished challenge with a winner: each constructor calls init after the
 * base constructor, which inflates the winner layout into this view and binds the shared fields by
 * id, so they are set before any setChallenge call.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.makeramen.roundedimageview.RoundedImageView;

public class HTChallengeDetailWinnerTableHeaderView extends HTChallengeDetailTableHeaderView {
    /**
     * initializers
     */

    public HTChallengeDetailWinnerTableHeaderView(Context context) {
        super(context);
        this.init();
    }

    public HTChallengeDetailWinnerTableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public HTChallengeDetailWinnerTableHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * actions
     */

    @Override
    protected void init() {
        // Passing this as the parent attaches the layout as children of this view, so the
        // findViewById calls below search the inflated content.
        inflate(getContext(), R.layout.container_challenge_detail_winner_table_header_view, this);

        tvTitle = (HTTextView)findViewById(R.id.challengeTitle);
        tvStatus = (HTTextView)findViewById(R.id.challengeStatus);
        tvHowToWin = (HTButton)findViewById(R.id.how_to_win);
        btnReboot = (HTButton)findViewById(R.id.challengeRebootButton);
        ivChallengeIcon = (ImageView)findViewById(R.id.challengeIcon);
        ivChallengeHeaderBackground = (ImageView)findViewById(R.id.challengeBackgroundImage);
        // The points banner and the accept and decline buttons are never bound here, so they stay
        // null and the base setChallenge skips them.
        ivWinnerProfileIcon = (RoundedImageView)findViewById(R.id.winnerImage);

    }

    /**
     * Only delegates, so this header behaves exactly as the base setChallenge.
     */
    @Override
    public void setChallenge(HTChallenge challenge) {
        super.setChallenge(challenge);
    }

}
