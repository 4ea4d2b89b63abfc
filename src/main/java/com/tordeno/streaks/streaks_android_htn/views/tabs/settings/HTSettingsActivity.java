/*
 * Shows the main settings list and acts on row taps. onCreate builds mSections as an ordered list
 * of section names. The same list goes to the adapter and is read again by the click listener,
 * which turns a tapped section index back into a name and then uses the row position within that
 * section. Taps open profile editing, notification settings, web pages in HTWebActivity, the
 * intro, or an unaffiliate flow. That flow asks for confirmation, then sends a POST request while
 * a blocking progress dialog is shown. Log Out hands the decision back to the caller through the
 * activity result.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.tordeno.streaks.streaks_android_htn.HTApplication;
import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTSettingsAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;
import com.tordeno.streaks.streaks_android_htn.views.intro.HTIntroActivity;
import com.tordeno.streaks.streaks_android_htn.views.login.HTWelcomeActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class HTSettingsActivity extends HTBaseActivity {

    // Declarations
    private HTBaseActivity mActivity;
    private Context mContext;
	private PinnedHeaderListView mListView;
	private HTSettingsAdapter adapterView;
    private ProgressDialog dialog;
    private ArrayList<String> mSections;

    // View Lifecycle Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_settings_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mActivity = this;
        mContext = mActivity.getBaseContext();

		mListView = (PinnedHeaderListView) findViewById(android.R.id.list);
        mSections = new ArrayList<String>();

		mSections.add("Account");
        mSections.add("Preferences");
		mSections.add("Support");
		mSections.add("Info");

        // Affiliate is inserted between Info and Log Out only for affiliated users, so section
        // indices shift. For example, Log Out is index 5 with an affiliate and index 4 without.
        // The click handler matches on names, so it works in both cases.
        if (NetworkConnector.getConnector().getUser().hasAffiliate()) {
            mSections.add("Affiliate");
        }

		mSections.add("Log Out");
		mSections.add("Footer");

        adapterView = new HTSettingsAdapter(mActivity, mSections);

		mListView.setAdapter(adapterView);
		mListView.setOnItemClickListener(itemClickListener);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superResult = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                superResult = super.onOptionsItemSelected(item);
        }
        return superResult;
    }

	// On select actions
	PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener() {
		
		@Override
		public void onSectionClick(AdapterView<?> adapter, View view, int section, long id) {
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int section, int position, long id) {
			// This relies on the adapter's section numbering matching the order of mSections,
			// because the index alone is used to look up the name.
			String sectionAtIndex = mSections.get(section);
			Intent intent;

			// Sections are told apart by a case-insensitive name comparison. Any renamed entry in
			// mSections must be renamed here too, or its taps fall through and do nothing.
			if (sectionAtIndex.equalsIgnoreCase("Account")) {
			
                if (position == 0) {
                    intent = new Intent(mContext, HTEditProfileActivity.class);
                    startActivity(intent);
                }

			} else if (sectionAtIndex.equalsIgnoreCase("Preferences")) {
				
				if (position == 0) {
					intent = new Intent(mContext, HTNotificationSettingsActivity.class);
		            startActivity(intent);
				}
				
			} else if (sectionAtIndex.equalsIgnoreCase("Support")) {

				// Website options
				
				if (position == 0) { // Privacy

		        	// The first argument becomes the action bar title in HTWebActivity, and the
		        	// second is the page it loads.
		        	showWebsite("PRIVACY", "http://wellness.example/index/privacy?ref=app");

				} else if (position == 1) { // Terms

		        	showWebsite("TERMS", "http://wellness.example/index/disclaimer?ref=app&device=android");

				} else if (position == 2) { // Feedback

		        	showWebsite("FEEDBACK", "http://streaks.wellness.example/feedback?ref=app");
				
				}
				
			} else if (sectionAtIndex.equalsIgnoreCase("Info")) {
			
				if (position == 0) { // About
					
					showWebsite("ABOUT WELLNESS", "http://www.wellness.example/about?ref=app");

				} else if (position == 1) { // Intro
					
					showIntro();
				}
				
			} else if (sectionAtIndex.equalsIgnoreCase("Affiliate")) {

                // Any row in the Affiliate section opens the confirmation dialog, because the
                // position is not checked.
                showUnaffiliateUserDialog();

            } else if (sectionAtIndex.equalsIgnoreCase("Log Out")) {
				
				if (position == 0) { // Log Out
					// Signing out does not happen here. The activity finishes with RESULT_OK and a
					// "logout" extra set to true, for the activity that started this one for a
					// result to handle.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("logout", true);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			} else if (sectionAtIndex.equalsIgnoreCase("Footer")) {
				
			}
		}
	};

	// Private Methods
	private void showWebsite(String headerTitle, String urlString) {
    	// Both extras must be set, because HTWebActivity reads the title and the URL from the
    	// intent extras in onCreate.
    	Intent intent = new Intent(mContext, HTWebActivity.class);
    	intent.putExtra(HTWebActivity.WEB_TITLE_EXTRA_KEY, headerTitle);
        intent.putExtra(HTWebActivity.WEB_URL_EXTRA_KEY, urlString);
        startActivity(intent);
	}

	public void showIntro() {
        Intent i = new Intent(this, HTIntroActivity.class);
        // Passes currentTab 1 as an extra and starts the intro for a result with request code 2.
        i.putExtra("currentTab", 1);
        startActivityForResult(i, 2);
	}
	
	/* Method to handle logging out */
	public void logout() {
		
		// The steps run in order: clear the app's authentication, end the Facebook login session,
		// open the welcome screen with a "logOut" extra, then finish this screen so it is not left
		// below the welcome screen.
		HTApplication myApp = (HTApplication)this.getApplication();
		myApp.unauthenticate(false);

        // Facebook logout
        LoginManager.getInstance().logOut();

		Intent intent = new Intent(this, HTWelcomeActivity.class);
		intent.putExtra("logOut", true);
		startActivity(intent);
		finish();
	}

    private void showUnaffiliateUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Are you sure?");
        // The prompt names the user's current affiliate, so it assumes the user has one. That
        // holds whenever the Affiliate section was added in onCreate.
        builder.setMessage("Leave the " + NetworkConnector.getConnector().getUser().getAffiliate().getName() + " affiliate program?");
        builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                unaffiliateUser();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void unaffiliateUser() {
        // The progress dialog is kept in a field so the request callbacks can dismiss it. Making
        // it non-cancelable stops the user from leaving it until one of those callbacks runs.
        dialog = new ProgressDialog(mActivity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Unaffiliating from " + NetworkConnector.getConnector().getUser().getAffiliate().getName() + "...");
        dialog.show();

        HTUser user = NetworkConnector.getConnector().getUser();
        // The resource path is built from the user's ID, so a user with ID 42 posts to
        // "users/42/unaffiliate". The request is sent with a null body and the identifier
        // "unaffiliateUser".
        String resource = "users/" + user.getID() + "/unaffiliate";

        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(resource, null, "POST", "unaffiliateUser", true, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> asyncTask, JSONObject results, String connectorResource) {
                // On success the screen only dismisses the dialog and shows a toast. The user and
                // the section list are left as they are, and the message asks the user to sign in
                // again.
                dialog.dismiss();
                Toast.makeText (mContext, "Thanks! You've been removed from the affiliate program. Sign in again " +
                        "to continue using Streaks without being a member of the program.", Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String connectorResource) {
                // On error the dialog is dismissed as well, so the screen is never stuck behind
                // it. A short toast then invites another try.
                dialog.dismiss();
                Toast.makeText(mContext,
                        "An Error Occurred. Please try leaving the affiliate program again.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without calling setResult, so no "logout" extra reaches the
        // caller this way.
        finish();
    }

}
