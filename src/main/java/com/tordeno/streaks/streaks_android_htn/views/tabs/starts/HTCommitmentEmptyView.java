/*
 * Empty-state card whose button opens HTBrowseSmallStartActivity for a result with request code 1,
 * so the result returns to the activity passed into the constructor.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.tordeno.streaks.streaks_android_htn.R;

class HTCommitmentEmptyView extends RelativeLayout {

    private Activity mActivity;
    private int page;
    private RelativeLayout btnAddStart;

    /**
     * Only this constructor sets mActivity, which the button's click handler needs; page is stored
     * alongside it.
     */
    public HTCommitmentEmptyView(Activity activity, int page) {
        super(activity.getBaseContext());
        mActivity = activity;
        this.page = page;
        init();
    }

    public HTCommitmentEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTCommitmentEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.fragment_empty_commitment_layout, this);
        btnAddStart = (RelativeLayout)findViewById(R.id.newStartButton);

        btnAddStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is what the hosting activity receives in its onActivityResult for
                // this browse screen.
                mActivity.startActivityForResult(new Intent(mActivity, HTBrowseSmallStartActivity.class), 1);
            }
        });
    }

}
