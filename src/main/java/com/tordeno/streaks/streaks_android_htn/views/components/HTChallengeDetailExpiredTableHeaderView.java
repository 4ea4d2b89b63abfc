package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;

/**
 * View class for presenting Challenge Details for an expired
 * Challenge Header Details in the TableView header.
 *
 */
public class HTChallengeDetailExpiredTableHeaderView extends HTChallengeDetailTableHeaderView {

    /**
     * Default constructor with context
     * @param context
     *          Context of Application, Activity calling the constructor
     */
    public HTChallengeDetailExpiredTableHeaderView(Context context) {
        // Every constructor calls init after super, so the layout is inflated and the fields are
        // bound however the view is created.
        super(context);
        init();
    }

    /**
     * Constructor with context and attributes
     * @param context
     *          Context of Application, Activity calling the constructor
     * @param attrs
     *          Attributes from caller
     */
    public HTChallengeDetailExpiredTableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor with context, attributes and style
     * @param context
     *          Context of Application, Activity calling the constructor
     * @param attrs
     *          Attributes from caller
     * @param defStyle
     *          Style for this component
     */
    public HTChallengeDetailExpiredTableHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the expired layout into this view and binds the inherited fields. Each cast must
     * match the view type in the layout or a ClassCastException follows; an id absent from the
     * layout leaves its field null.
     */
    @Override
    protected void init() {
        inflate(getContext(), R.layout.container_challenge_detail_expired_table_header_view, this);
        tvTitle = (HTTextView) findViewById(R.id.challengeTitle);
        tvStatus = (HTTextView) findViewById(R.id.challengeStatus);
        tvHowToWin = (HTButton) findViewById(R.id.how_to_win);
        ivChallengeIcon = (ImageView) findViewById(R.id.challengeIcon);
        ivChallengeHeaderBackground = (ImageView) findViewById(R.id.challengeBackgroundImage);
        vChallengePointsBanner = (HTChallengePointsBanner) findViewById(R.id.challengeBanner);
        // Unlike the normal and invite headers, this one binds the reboot button.
        btnReboot = (HTButton) findViewById(R.id.challengeRebootButton);
    }

    /**
     * Sets the challenge that will populated the various details
     * cells of this header view.  This function is mainly used to
     * set text controls and images in the view.
     * @param challenge
     *          HTChallenge object whose data is to be set
     */
    @Override
    public void setChallenge(HTChallenge challenge) {
        // Delegates entirely; the expired look comes from the layout and the fields bound in init.
        super.setChallenge(challenge);
    }
}
