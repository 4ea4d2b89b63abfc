/*
 * Shows app users near the current user's zip code and, for search text of three or more
 * characters, the users a server search matches. The nearby list is an HTModelCollection refreshed
 * at construction when a zip code is set. Typing goes through updateForSearchQuery, which waits
 * 600 ms on a Timer before runQuery sends the request. Search results replace the nearby view
 * until the query drops below three characters, and the overlay button opens the profile editor so
 * a missing zip code can be entered.
 */
package com.tordeno.streaks.streaks_android_htn.views.friends;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTFindFriendsUsersAdapter;
import com.tordeno.streaks.streaks_android_htn.views.tabs.settings.HTEditProfileActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTFindFriendsUsersView extends HTFindFriendsBaseView {

    /**
     * Nearby users, loaded from the "users/nearby" path as HTUser objects.
     */
    private HTModelCollection _peopleInYourCommunity;
    /**
     * Results of the latest answered search; null while the nearby list is wanted.
     */
    private ArrayList<HTUser> _peopleInSearch;

    /**
     * Query whose results are on screen; null when none are, so any new query runs.
     */
    private String _lastQuery;

    private OnClickListener overlayActionButtonClicked = new OnClickListener() {
        public void onClick(View view) {
            // Leads to the profile editor, where the zip code the overlay asks for can be entered.
            Intent i = new Intent(mContext, HTEditProfileActivity.class);
            mActivity.startActivity(i);
        }
    };

    public HTFindFriendsUsersView(HTBaseActivity activity, int tag) {
        super(activity, tag);
        init();
    }

    public HTFindFriendsUsersView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public HTFindFriendsUsersView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    protected void init() {
        this.inflate(getContext(), R.layout.fragment_find_friends_layout, this);
        super.init();
        mOverlayButton.setOnClickListener(overlayActionButtonClicked);

        _peopleInYourCommunity = new HTModelCollection("users/nearby", HTUser.class);
        fetchCommunity();
    }

    //-----------------------------------------------------------------
    // Table Mode & Searching Methods
    //-----------------------------------------------------------------
    protected void queryAdapterView() {
        // Passes both lists; null search results mean the nearby list is wanted.
        adapterView = new HTFindFriendsUsersAdapter(mActivity, _peopleInSearch, _peopleInYourCommunity);
        mListView.setAdapter(adapterView);
    }

    private void fetchCommunity() {
        HTUser user = NetworkConnector.getConnector().getUser();
        // Nothing is fetched without a zip code.
        if (user.getZipcode().length() > 0) {
            // The loading state shows only when nothing is cached, so a refresh keeps earlier
            // results visible.
            if (_peopleInYourCommunity.getAllCached().size() == 0) {
                this.tableDataLoading();
            }
            _peopleInYourCommunity.refreshWithListener(new HTModelCollection.RefreshListener() {
                public void onCompletion(boolean success) {
                    // Called whether or not the refresh succeeded, ending the loading state either
                    // way.
                    tableDataReady();
                }
            });
        }
    }

    /**
     * The pending search timer, kept so that each keystroke can cancel the previous one.
     */
    private Timer _queryDebounceTimer;
    protected void clearQueryDebounceTimer() {
        if (_queryDebounceTimer != null) {
            _queryDebounceTimer.cancel();
            _queryDebounceTimer.purge();
            _queryDebounceTimer = null;
        }
    }

    @Override
    public String getSearchPromptText() {
        return "Search Streaks users";
    }

    @Override
    protected void updateForSearchQuery(String query) {
        // Compared ignoring case, so "Ann" after the results for "ann" reuses them.
        if (query.equalsIgnoreCase(_lastQuery)) { //If the current query is the same as the previous query
             return;
        }

        HTUser user = NetworkConnector.getConnector().getUser();

        // Cancels a pending search even when the new text is too short to search.
        clearQueryDebounceTimer();

        // Example: typing "an" and then "ann" schedules a search 600 ms after "ann"; typing "anna"
        // within that time cancels it and schedules another.
        if (query.length() > 2) {
            this.tableDataLoading();
            final Timer timer = new Timer();
            _queryDebounceTimer = timer;
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    // Runs on the Timer's thread; runQuery reads the query as it is then, not the
                    // one that scheduled it. Only this timer ends here, never a newer one.
                    runQuery();
                    timer.cancel();
                }
            }, 600);
        }
        else {
            // the search results are no longer shown
            _lastQuery = null;
            // if zip code is available
            if (user.getZipcode().length() > 0) {
                // Clearing the search results makes the adapter show the nearby list.
                _peopleInSearch = null;
                tableDataReady();
            }
            else {
                this.setOverlayViewText("Enter your zip code to see Streaks users near you!", "Edit Profile");
            }
        }
    }

    private void runQuery() {
        // Reads the query at run time, so the text sent is the latest even if it changed since
        // scheduling.
        final String query = getSearchQuery();
        if (query != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("query", query);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            NetworkConnector.getConnector().jsonArrayRequestWithIdentifierAndListener("users/search", params, "GET", "searchQuery", true, new NetworkConnectorListener() {
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject json, String identifier) {
                    // An answer to a query the user has since changed is dropped.
                    if (!query.equals(getSearchQuery())) { return; }
                    ArrayList<HTUser> results = new ArrayList<HTUser>();
                    JSONArray array = json.optJSONArray("aObjects");
                    for (int ii = 0; ii < array.length(); ii++) {
                        JSONObject obj = (JSONObject)array.opt(ii);
                        HTUser localUser = new HTUser(obj);
                        results.add(localUser);
                    }

                    // Remembered only after a successful answer, so after a failure the same text
                    // is searched again when it next arrives.
                    _lastQuery = query;
                    _peopleInSearch = results;
                    tableDataReady();
                }

                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                    tableDataReady();
                }
            });
        }
    }
}
