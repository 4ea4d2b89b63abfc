/*
 * A pager page that lists the starts of one section of HTBrowseSmallStartActivity, chosen by its
 * filter index. Its list is read once, when the view is built, and handed to an
 * HTSmallStartsAdapter. A tap either attaches the start to the activity's challenge and opens
 * friend picking with request code 4, or opens the start's own screen with request code 1, whose
 * result the activity forwards.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTSmallStartsAdapter;
import com.tordeno.streaks.streaks_android_htn.views.tabs.challenges.HTPickFriendsActivity;

import java.util.ArrayList;

public class HTBrowseSmallStartView extends RelativeLayout {

    private Context mContext;
    private ListView mListView;
    /**
     * Pager position of this page, used as the index into the activity's sorted sections.
     */
    private int filterIndex;
    private View mProgressView;
    private HTBrowseSmallStartActivity mActivity;

    //---------------------------------------------------------------------------------------------

    public HTBrowseSmallStartView(HTBrowseSmallStartActivity activity, int filterIndex) {
        // Inflates with the activity's base context but keeps the activity itself for reading data
        // and starting screens.
        super(activity.getBaseContext());
        mActivity = activity;
        // Must be set before init, which reads this page's list through it.
        this.filterIndex = filterIndex;
        init();
    }


    public HTBrowseSmallStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTBrowseSmallStartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //---------------------------------------------------------------------------------------------

    private void init() {
        inflate(getContext(), R.layout.fragment_browse_small_start_layout, this);

        mProgressView = findViewById(R.id.browse_start_progress);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list given to the adapter below, so the tapped row
                // maps to this start.
                HTSmallStart start = (HTSmallStart) getStarts().get(position);
                HTChallenge challenge = mActivity.challenge;

                // A challenge means the activity was opened to pick a start for it; otherwise the
                // start is simply opened.
                if(challenge != null) {
                    challenge.setStart(start);

                    Intent intent = new Intent(mActivity, HTPickFriendsActivity.class)
                               .putExtra("challenge", challenge);
                    mActivity.startActivityForResult(intent, 4);
                }
                else {
                    Intent intent = new Intent(mActivity, HTSmallStartActivity.class).putExtra("start",start);
                    mActivity.startActivityForResult(intent, 1);
                }
            }
        });
        mListView.setAdapter(new HTSmallStartsAdapter(mActivity, getStarts()));
    }

    //---------------------------------------------------------------------------------------------

    private ArrayList<HTModel> getStarts() {
        // Null when filterIndex matches no section.
        return mActivity.getSectionValue(filterIndex);
    }

}
