/*
 * Shows the reverse side of one commitment's page: it inflates a stats layout, loads the start's
 * blurred image as the background, and wires three buttons. Close clears this commitment's flipped
 * mark in the parent pager adapter and flips the surrounding ViewFlipper back. Details and
 * progress open activities, passing the start or the commitment as an extra. refreshStats fills in
 * the personal best at once, and fills the average and leader counts when the start's metrics
 * fetch completes.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTTextView;
import com.tekle.oss.android.animation.AnimationFactory;

import org.json.JSONObject;

class HTCommitmentStatsView extends RelativeLayout {
    // OUTLETS
    private RelativeLayout btnDetails;
    private RelativeLayout btnProgress;
    private Button btnClose;
    private ImageView ivBackground;
    private HTTextView tvAverageDays;
    private HTTextView tvLeaderDays;
    private HTTextView tvPersonalBestDays;
    
    // VARIABLES
    private int page;
	private Activity mActivity;
	private HTMyStartsFragment.MyStartsPagerAdapter mParentAdapter;
	private HTCommitment commitment;

	public HTCommitmentStatsView(Activity activity, HTMyStartsFragment.MyStartsPagerAdapter parentAdapter,
			HTCommitment commitment) {
	    // The view is built on the activity's base context; mActivity is kept separately because
	    // the button handlers start activities from it.
	    super(activity.getBaseContext());

	    mActivity = activity;
	    mParentAdapter = parentAdapter;
	    this.commitment = commitment;

	    // init must run after the fields are assigned, because it reads commitment right away and
	    // its listeners use mParentAdapter and mActivity.
	    init();
	}

	public HTCommitmentStatsView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public HTCommitmentStatsView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	// Init
	private void init() {
	    inflate(getContext(), R.layout.fragment_commitment_stats_layout, this);

	    // Get outlets
	    btnDetails = (RelativeLayout)findViewById(R.id.detailsButton);
	    btnProgress = (RelativeLayout)findViewById(R.id.progressButton);

	    btnClose = (Button)findViewById(R.id.closeButton);
	    
	    ivBackground = (ImageView)findViewById(R.id.backgroundImageView);

	    tvPersonalBestDays = (HTTextView)findViewById(R.id.personalBestText);
	    tvLeaderDays = (HTTextView)findViewById(R.id.leaderDaysText);
	    tvAverageDays = (HTTextView)findViewById(R.id.averageDaysText);

	    // Actions
	    NetworkConnector connector = NetworkConnector.getConnector();
	    connector.loadRemoteImage(getContext(), commitment.getStart().getBlurredImageURL(), ivBackground, -1, true, 640, 1136, 4);

	    btnClose.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The mark is cleared before the flip, so the adapter stops reporting this
	            // commitment as flipped.
	            mParentAdapter.removeFlippedView(commitment.getID());
	            // This view must be a direct child of a ViewFlipper, or this cast fails.
	            AnimationFactory.flipTransition((ViewFlipper)getParent(), AnimationFactory.FlipDirection.RIGHT_LEFT);
	        }
	    });

	    btnDetails.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mActivity.startActivity(new Intent(mActivity, HTSmallStartActivity.class).putExtra("start", commitment.getStart()));
	        }
	    });

	    btnProgress.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mActivity.startActivity(new Intent(mActivity, HTProgressActivity.class).putExtra("commitment", commitment));
	        }
	    });
	}
	
	// Refresh stats
	protected void refreshStats() {
	    tvPersonalBestDays.setText(commitment.getPersonalBestDays());
	    commitment.getStart().fetchMetricsWithListener(new HTSmallStart.MetricsFetchListener() {
	        @Override
	        public void onCompletion(Error error, JSONObject metrics) {
	            Log.d("", metrics.toString());
	            // optDouble returns NaN for a missing key, and Math.round(NaN) gives 0. An average
	            // of 3.5, for example, rounds to 4 and is shown as "4".
	            tvAverageDays.setText(Integer.toString((int)Math.round(metrics.optDouble("average_series_length"))));
	            tvLeaderDays.setText(Integer.toString((int)Math.round(metrics.optDouble("max_series_length"))));
	        }
	    });
	}
}
