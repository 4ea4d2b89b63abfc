package com.tordeno.streaks.streaks_android_htn.views.friends;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTFindFriendsBaseAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;

/**
 * A find-friends page: a search box over a list of people, a loading spinner, and an overlay
 * with a message and an optional button that takes the list's place. Subclasses inflate
 * fragment_find_friends_layout into this view, then call init(), and build their adapter in
 * queryAdapterView() when their data is ready. The follow buttons follow the user's following
 * list as it loads and changes.
 */
public abstract class HTFindFriendsBaseView extends RelativeLayout {

    protected Context mContext;
    protected HTBaseActivity mActivity;
    protected View mOverlayButton;
    protected PinnedHeaderListView mListView;
    protected HTFindFriendsBaseAdapter adapterView;

    private EditText mSearchText;
    private View mOverlayLayout;
    private TextView mOverlayText;
    private View mProgressView;

    private HTBroadcastReceiver followingChangedReceiver = new HTBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapterView != null) {
                adapterView.notifyDataSetChanged();
            }
        }
    };

    public HTFindFriendsBaseView(HTBaseActivity activity, int tag) {
        super(activity.getBaseContext());
        mActivity = activity;
        mContext = getContext();
        setTag(tag);
    }

    public HTFindFriendsBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public HTFindFriendsBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /** Binds the inflated layout; typing in the search box updates the list for the query. */
    protected void init() {
        mSearchText = (EditText) findViewById(R.id.searchText);
        mListView = (PinnedHeaderListView) findViewById(android.R.id.list);
        mOverlayLayout = findViewById(R.id.overlayLayout);
        mOverlayText = (TextView) findViewById(R.id.overlayText);
        mOverlayButton = findViewById(R.id.overlayButton);
        mProgressView = findViewById(R.id.progress);

        mSearchText.setHint(getSearchPromptText());
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateForSearchQuery(getSearchQuery());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(followingChangedReceiver,
                new IntentFilter(HTModelCollection.getCollectionNotificationName("following")));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(followingChangedReceiver);
        super.onDetachedFromWindow();
    }

    public abstract String getSearchPromptText();

    /** Builds the adapter from the data loaded and sets it on mListView. */
    protected abstract void queryAdapterView();

    protected void updateForSearchQuery(String query) {
    }

    public String getSearchQuery() {
        return mSearchText.getText().toString();
    }

    /** Shows the message in place of the list, with a button when a title is given. */
    public void setOverlayViewText(String message, String buttonTitle) {
        mProgressView.setVisibility(GONE);
        mOverlayText.setText(message);
        if (buttonTitle != null) {
            ((TextView) mOverlayButton).setText(buttonTitle);
            mOverlayButton.setVisibility(VISIBLE);
        } else {
            mOverlayButton.setVisibility(GONE);
        }
        mOverlayLayout.setVisibility(VISIBLE);
    }

    public void tableDataLoading() {
        mOverlayLayout.setVisibility(GONE);
        mProgressView.setVisibility(VISIBLE);
    }

    public void tableDataReady() {
        mProgressView.setVisibility(GONE);
        mOverlayLayout.setVisibility(GONE);
        queryAdapterView();
    }
}
