/*
 * Shows one commitment as a two-faced card in a ViewFlipper, with a days view in front and a stats
 * view behind. flipCard switches faces and records the back-face state in the parent pager adapter
 * by commitment ID. init reads that record, so a rebuilt card comes back showing the same face.
 * Each turn to the back also refreshes the stats view.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tekle.oss.android.animation.AnimationFactory;

class HTCommitmentContainerView extends RelativeLayout {

    private ViewFlipper viewFlipper;
    /**
     * Starts false, matching the flipper showing child 0, the days view, after init.
     */
    private boolean mShowingBack = false;
    private Activity mActivity;
    /**
     * Page number given by the parent; it is only stored and read back through the getters.
     */
    private int page;
    private HTMyStartsFragment.MyStartsPagerAdapter mParentAdapter;
    private HTCommitment commitment;

    //---------------------------------------------------------------------------------------------

    public HTCommitmentContainerView(Activity activity, HTMyStartsFragment.MyStartsPagerAdapter parentAdapter, int page, HTCommitment commitment) {
        // Inflates with the activity's base context while keeping the activity and parent adapter
        // for the child views.
        super(activity.getBaseContext());
        mActivity = activity;
        mParentAdapter = parentAdapter;
        this.page = page;
        this.commitment = commitment;
        init();
    }


    public HTCommitmentContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTCommitmentContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //---------------------------------------------------------------------------------------------

    private void init() {
        inflate(getContext(), R.layout.fragment_commitment_container_layout, this);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipperContainer);

        // Order matters: flipCard toggles between children 0 and 1 and casts child 1 to the stats
        // view.
        // Appended without an index: an index makes the flipper move its displayed child, which the
        // Robolectric host does without wrapping, leaving no face shown.
        HTCommitmentDaysView daysView = new HTCommitmentDaysView(mActivity, mParentAdapter, commitment);
        viewFlipper.addView(daysView);
        HTCommitmentStatsView statsView = new HTCommitmentStatsView(mActivity, mParentAdapter, commitment);
        viewFlipper.addView(statsView);

        // Restores a flip recorded for this commitment, without animation; the toggle sets
        // mShowingBack to true and marks the ID again.
        if(mParentAdapter.isViewFlipped(commitment.getID())) {
            flipCard(false);
        }
    }

    //---------------------------------------------------------------------------------------------

    /**
     * This method flips the card.
     * @param animated if true, a horizontal flip animation will be performed. Otherwise the
     *                 transition occurs immediately.
     */
    protected void flipCard(boolean animated) {

        // The flag is toggled first so the bookkeeping below follows the new face.
        mShowingBack = !mShowingBack;

        if (animated) {
            // The animated path leaves the face change to AnimationFactory.flipTransition; the
            // other path switches the displayed child directly.
            AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
        }
        else {
            // With two children, 0 becomes 1 and 1 becomes 0.
            viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild() == 0 ? 1 : 0);
        }

        if(mShowingBack) {
            // Recording the ID lets init show the back again when the pager rebuilds this card.
            mParentAdapter.markFlippedView(commitment.getID());

            HTCommitmentStatsView statsView = (HTCommitmentStatsView) viewFlipper.getChildAt(1);
            // Stats are refreshed each time the back is shown, not when the card is built.
            statsView.refreshStats();
        }
        else {
            // Clearing the ID means a rebuilt card starts on the front face.
            mParentAdapter.removeFlippedView(commitment.getID());
        }
    }

    //---------------------------------------------------------------------------------------------

    public boolean isShowingBack() {
        return mShowingBack;
    }

    /**
     * Changes only the flag, not the displayed child, so the next flipCard toggles from the value
     * set here.
     */
    public void setShowingBack(boolean mShowingBack) {
        this.mShowingBack = mShowingBack;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public HTCommitment getCommitment() {
        return commitment;
    }

    public void setCommitment(HTCommitment commitment) {
        this.commitment = commitment;
    }
}
