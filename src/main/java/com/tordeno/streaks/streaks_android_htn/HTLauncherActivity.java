/*
 * Launch activity that picks the first screen from the user that HTApplication restored: the
 * welcome screen when there is no user, the affiliate welcome when the user has an affiliate,
 * otherwise the tabs. When a user exists it also sends that user's stored credentials again in the
 * background through HTApplication. All child screens are started for a result, and the launcher
 * finishes when a returned intent carries one of the expected back-press extras.
 */
package com.tordeno.streaks.streaks_android_htn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.views.login.HTAffiliateWelcomeActivity;
import com.tordeno.streaks.streaks_android_htn.views.login.HTWelcomeActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.json.JSONObject;

public class HTLauncherActivity extends HTBaseActivity {

    private Context mContext;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mActivity = this;
        mContext = mActivity.getBaseContext();

        // The Facebook SDK is initialised here, before any child screen that may offer Facebook
        // login is started.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // check user preferences to determine whether or not to show welcome screen
        HTUser user = NetworkConnector.getConnector().getUser();
        if (user == null) {
            showWelcome();

        } else {
            // Navigation happens before the background authentication, so the stored user's screen
            // opens without waiting for the network.
            if(user.hasAffiliate()) showAffiliateWelcome();
            else
                showTabs();

            // resubmit user authentication in the background, on call failure, the user will be automatically unauthenticated
            ((HTApplication)getApplication()).authenticateWithAuthUsernameAndToken(user.getCredentialUsername(), user.getCredentialPassword(), new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                }
            });
        }
    }

    //region navigation

    private void showWelcome(String isSignIn) {
        // The argument is used as the name of a boolean extra set to true; null adds no extra.
        Intent i = new Intent(this, HTWelcomeActivity.class);
        if (isSignIn != null) {
            i.putExtra(isSignIn, true);
        }
        // Every child screen uses request code 0, and onActivityResult does not check the code.
        startActivityForResult(i, 0);
    }

    private void showWelcome() {
        showWelcome(null);
    }

    private void showTabs() {
        Intent i = new Intent(this, HTTabActivity.class);
        // REORDER_TO_FRONT brings an existing tab activity in the task to the front instead of
        // creating a second one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, 0);
    }

    private void showAffiliateWelcome() {
        Intent i = new Intent(this, HTAffiliateWelcomeActivity.class);
        i.putExtra("isSignIn", false);
        startActivityForResult(i, 0);
    }

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that finishes without a result intent leaves data null, so the launcher stays
        // open.
        if (data != null) {
            // A child screen asks the launcher to close with an extra named "onBackPressed" plus
            // Class.toString(), e.g. "onBackPressedclass
            // com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity".
            boolean shouldFinish = data.hasExtra("onBackPressed" + HTTabActivity.class.toString()) || data.hasExtra("onBackPressed" + HTWelcomeActivity.class.toString());
            if (shouldFinish) {
                finish();
            }
        }
    }
}
