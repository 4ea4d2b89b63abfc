/*
 * Shows the profile of the HTUser passed in the "user" extra. One pinned-header list switches
 * between that user's activity, badges, followers and following, and stats fetched from the
 * server. A receiver registered in onCreate for four collection notifications redraws the current
 * adapter and the follow button; onDestroy unregisters it. The follow button reads and changes the
 * signed-in user held by NetworkConnector, and is hidden when the profile belongs to that user.
 * mSelectedTab records the tab shown, so a stats reply that arrives after another tab is picked is
 * dropped.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.profile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTProfileUsersAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTUserActivityAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTUserBadgesAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTUserStatsAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;

import org.json.JSONObject;

/**
 * A user's profile ("user" extra): name, place and picture, a follow button for anyone but
 * oneself, and the user's activity, badges, stats, followers and following.
 */
public class HTUserDetailsActivity extends HTBaseActivity {

    private HTUser mUser;
    private PinnedHeaderListView mListView;
    private Button mFollowButton;
    /**
     * This is the tab pressed last. It is null only until onCreate selects the activity tab, and
     * the stats callback compares against it.
     */
    private View mSelectedTab;

    // The user's lists fill in as their collections load.
    private HTBroadcastReceiver collectionChangedReceiver = new HTBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapters are only told to redraw here, never replaced. A null adapter, as on the
            // stats tab before its reply, fails the instanceof test and is skipped.
            ListAdapter adapter = mListView.getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
            // Loading followers or following can change whether the signed-in user follows this
            // one, so the button is recomputed on every notification.
            updateFollowButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUser = getIntent().getParcelableExtra("user");
        setTitle(mUser.getFullName());
        mListView = (PinnedHeaderListView) findViewById(android.R.id.list);
        mFollowButton = (Button) findViewById(R.id.userDetailsFollowButton);
        ((TextView) findViewById(R.id.userDetailsName)).setText(mUser.getFullName());
        ((TextView) findViewById(R.id.userDetailsLocation)).setText(mUser.getDisplayLocation());
        NetworkConnector.getConnector().loadRemoteImage(this, mUser.getProfileImageURL(),
                (ImageView) findViewById(R.id.userDetailsImage), R.drawable.default_avatar, false);

        IntentFilter filter = new IntentFilter();
        // HTModelCollection turns each collection name into a broadcast action, so a change to any
        // of these four reaches the receiver. Stats are not among them.
        for (String collection : new String[]{"activity", "activity/badges/v2", "followers", "following"}) {
            filter.addAction(HTModelCollection.getCollectionNotificationName(collection));
        }
        // The receiver is registered before the first tab is built, and it is paired with the
        // unregister in onDestroy.
        registerReceiver(collectionChangedReceiver, filter);

        updateFollowButton();
        // Opening on the activity tab also sets mSelectedTab before any stats reply can be checked
        // against it.
        listTabClicked(findViewById(R.id.userDetailsActivityTab));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(collectionChangedReceiver);
        super.onDestroy();
    }

    /**
     * IDs are compared ignoring case, so "A1" and "a1" count as the same user. The connector must
     * hold a signed-in user.
     */
    private boolean isMe() {
        return mUser.getID().equalsIgnoreCase(NetworkConnector.getConnector().getUser().getID());
    }

    private void updateFollowButton() {
        if (isMe()) {
            mFollowButton.setVisibility(View.GONE);
            return;
        }
        // The selected state drives the button's look, and the text matches it: FOLLOWING when
        // already followed, FOLLOW otherwise.
        boolean following = NetworkConnector.getConnector().getUser().isFollowingUser(mUser);
        mFollowButton.setSelected(following);
        mFollowButton.setText(following ? "FOLLOWING" : "FOLLOW");
    }

    public void followButtonClicked(View view) {
        HTUser me = NetworkConnector.getConnector().getUser();
        // Toggles based on the signed-in user's current state, then redraws the button at once
        // from that user's state rather than waiting for a broadcast.
        if (me.isFollowingUser(mUser)) {
            me.stopFollowing(mUser);
        } else {
            me.startFollowing(mUser);
        }
        updateFollowButton();
    }

    /** Shows the list of the tab pressed. */
    public void listTabClicked(View tab) {
        // Only one tab stays selected, because the previous one is cleared first. It is null on
        // the first call, from onCreate.
        if (mSelectedTab != null) {
            mSelectedTab.setSelected(false);
        }
        mSelectedTab = tab;
        tab.setSelected(true);

        int id = tab.getId();
        // Each tab gets a new adapter over the matching collection of mUser.
        if (id == R.id.userDetailsActivityTab) {
            mListView.setAdapter(new HTUserActivityAdapter(this, mUser.getActivity()));
        } else if (id == R.id.userDetailsBadgesTab) {
            mListView.setAdapter(new HTUserBadgesAdapter(this, mUser.getBadges()));
        } else if (id == R.id.userDetailsFollowersTab) {
            mListView.setAdapter(new HTProfileUsersAdapter(this, mUser.getFollowers()));
        } else if (id == R.id.userDetailsFollowingTab) {
            mListView.setAdapter(new HTProfileUsersAdapter(this, mUser.getFollowing()));
        } else if (id == R.id.userDetailsStatsTab) {
            // Stats have no collection on the user. The list is emptied, and it is filled from a
            // GET of stats/users/<id> when the reply comes.
            mListView.setAdapter(null);
            NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("stats/users/" + mUser.getID(), null, "GET", "userStats", true, new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                    // Drops the reply if another tab was picked while the request was out, so the
                    // reply can't overwrite that tab's list.
                    if (mSelectedTab.getId() == R.id.userDetailsStatsTab) {
                        mListView.setAdapter(new HTUserStatsAdapter(HTUserDetailsActivity.this, values));
                    }
                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    // The connector shows the error under the operation name "Stats", and the list
                    // stays empty.
                    NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Stats");
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
