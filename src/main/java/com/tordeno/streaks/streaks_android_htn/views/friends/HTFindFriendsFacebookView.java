/*
 * Shows the accounts the server returns for the user's Facebook friends, once the current Facebook
 * access token carries a granted friends permission. Without that permission, the overlay offers a
 * login. When the friend list comes back empty, the same overlay button offers an invite share
 * instead, and the button's tag decides which action a tap runs. fetchFriends sends the token to
 * the server and stores the users it gets; updateForSearchQuery filters them by name before the
 * adapter is built from the filtered list.
 */
package com.tordeno.streaks.streaks_android_htn.views.friends;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTFindFriendsFacebookAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------
// if authorized, lists Facebook friends who use Streaks
//-----------------------------------------------------------------
public class HTFindFriendsFacebookView extends HTFindFriendsBaseView {

    /**
     * Null until the first successful fetch; _usersFiltered is the part matching the current
     * query.
     */
    private ArrayList<HTUser> _users;
    private ArrayList<HTUser> _usersFiltered;
    /**
     * Tag values put on the overlay button to choose what its tap does.
     */
    private static final String ACTION_AUTH = "ACTION_AUTH";
    private static final String ACTION_SHARE = "ACTION_SHARE";

    private OnClickListener overlayActionButtonClicked = new OnClickListener() {
        public void onClick(View v) {
            // The tag is set together with the overlay text: in checkAndFetchFriends for login,
            // and in updateForSearchQuery for sharing.
            if (v.getTag().equals(ACTION_AUTH)) {
                // Asks for user_friends along with the profile permissions, then looks for the
                // friends with the token the login left.
                LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email", "user_location", "user_friends"));
                checkAndFetchFriends();
            }
            else if (v.getTag().equals(ACTION_SHARE)) {
                String link = "http://install-link.example/install";
                String title = "Get healthier with me! Try the Streaks for Small Starts app: ";

                shareItem(title, link);
            }
        }
    };

    public HTFindFriendsFacebookView(HTBaseActivity activity, int tag) {
        super(activity, tag);
        init();
    }

    public HTFindFriendsFacebookView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public HTFindFriendsFacebookView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    protected void init() {
        this.inflate(getContext(), R.layout.fragment_find_friends_layout, this);
        super.init();
        mOverlayButton.setOnClickListener(overlayActionButtonClicked);
        checkAndFetchFriends();
    }

    /**
     * Loads friends only when a token exists whose granted permissions include user_friends and
     * whose declined ones do not; otherwise it shows the login overlay.
     */
    private void checkAndFetchFriends() {
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();

        // Both flags start true, so a missing token falls into the login branch.
        boolean friendsDecline = true;
        boolean friendsNotRequested = true;

        if (facebookToken != null) {
            friendsDecline = facebookToken.getDeclinedPermissions().contains("user_friends");
            friendsNotRequested = !facebookToken.getPermissions().contains("user_friends");
        }

        if (friendsDecline || friendsNotRequested) {
            this.setOverlayViewText("You need to allow Streaks to access your Facebook friend list.", "Connect Facebook");
            mOverlayButton.setTag(ACTION_AUTH);

        } else {
            fetchFriends();
        }
    }

    /**
     * Builds one ACTION_SEND intent per app that accepts plain text, so the two mail packages get
     * a separate subject and a body with title and link on their own lines, while every other app
     * gets title and link as one line.
     */
    private void shareItem(String title, String link) {
        // Single-line text used by the first named package and by every app without a special
        // case.
        final String msg = title + " " + link;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // Lists every activity that accepts a plain-text send; when there are none, nothing is
        // shown.
        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                if ("com.twitter.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                else if ("com.google.android.gm".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    // This mail package gets CRLF between title and link; the next one gets a
                    // plain newline.
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, title + "\r\n" + link);
                }
                else if ("com.android.email".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
                }
                else {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                // Pinning the package makes each intent open only that app.
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
            // The first targeted intent becomes the chooser's main entry and the rest are added as
            // initial intents, so each app appears once with its own text.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            mActivity.startActivityForResult(chooserIntent, 0);
        }
    }

    @Override
    public String getSearchPromptText() {
        return "Search Facebook Friends";
    }

    protected void queryAdapterView() {
        adapterView = new HTFindFriendsFacebookAdapter(mActivity, _usersFiltered);
        mListView.setAdapter(adapterView);
    }

    public void fetchFriends() {
        this.tableDataLoading();

        // checkAndFetchFriends calls this only after finding a token with the friends permission.
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        JSONObject params = new JSONObject();

        try {
            params.put("facebook_token", facebookToken.getToken());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // The token goes under "facebook_token"; the answer's "aObjects" array holds one user
        // object per friend who has an account.
        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("users/social", params, "GET", "postFBToken", true, new NetworkConnectorListener() {
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                ArrayList<HTUser> results = new ArrayList<HTUser>();
                JSONArray array = values.optJSONArray("aObjects");
                for (int ii = 0; ii < array.length(); ii++) {
                    JSONObject obj = (JSONObject)array.opt(ii);
                    HTUser localUser = new HTUser(obj);
                    results.add(localUser);
                }

                // The whole list is replaced, so a refetch drops users from an earlier fetch.
                _users = results;
                updateForSearchQuery(getSearchQuery());
            }

            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                // Ends the loading state after a short error toast; _users keeps its previous
                // value.
                tableDataReady();
            }
        });
    }

    protected void updateForSearchQuery(String query) {
        if (_users != null) { //if the data has loaded
            // An empty result shows the invite overlay, switches the button to sharing and leaves
            // the table unready.
            if (_users.size() == 0) {
                this.setOverlayViewText("None of your Facebook friends are using Streaks yet. Invite them!", "Invite Friends");
                mOverlayButton.setTag(ACTION_SHARE);
            }
            else {
                // A shallow copy filtered backwards by case-insensitive full-name match, so
                // removals skip no entry and _users stays whole.
                _usersFiltered = (ArrayList<HTUser>)_users.clone();
                if (query.length() > 0) {
                    for (int ii = _usersFiltered.size() -1; ii >= 0; ii--) {
                        HTUser u = _usersFiltered.get(ii);
                        if (! Utilities.containsIgnoreCase(u.getFullName(), query)) {
                            _usersFiltered.remove(ii);
                        }
                    }
                }
                tableDataReady();
            }
        }
    }
}
