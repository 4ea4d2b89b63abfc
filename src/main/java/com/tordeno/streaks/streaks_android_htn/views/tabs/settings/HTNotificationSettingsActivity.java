/*
 * Builds the notification settings screen as a sectioned list. The first two sections each hold
 * one fixed row, and the third holds one row per commitment of the current user, labelled with the
 * name of that commitment's start. onCreate adds each section's header and then calls addRows for
 * the same section number, so the adapter receives header, rows, header, rows in section order.
 * The up button closes the screen.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTNotificationSettingsAdapter;

public class HTNotificationSettingsActivity extends HTBaseActivity {

    // Declarations
    private Activity mActivity;
    private Context mContext;
	private ListView mListView;
	private HTNotificationSettingsAdapter adapterView;

    // View Lifecycle Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mActivity = this;
        mContext = mActivity.getBaseContext();

        mListView = (ListView) findViewById(R.id.listView);

		adapterView = new HTNotificationSettingsAdapter(mActivity);
		
		// The loop bound of three must match the cases handled both here and in addRows, since
		// each section number selects its rows in both places.
		for (int nSection = 0; nSection < 3; nSection++) {
			
			String sectionName = "";
			int numberOfRows = 0;
			
			switch (nSection) {
			case 0:
				sectionName = "";
				numberOfRows = 1;
				break;
			case 1:
				sectionName = "";
				numberOfRows = 1;
				break;
			case 2:
				sectionName = "MY STREAKS";
				// The commitment count is read once here, and addRows then fetches indices 0 to
				// count minus 1 from the same user, so a count of zero adds only the header.
				numberOfRows = NetworkConnector.getConnector().getUser().getCommitments().getCount();
				break;
			default:
				break;
			}

			adapterView.addSectionHeaderItem(sectionName);
			addRows(nSection, numberOfRows);
		}
		
		mListView.setAdapter(adapterView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean superResult = true;
	    int id = item.getItemId();
	    switch (id) {
	        // The up arrow, enabled in onCreate, just finishes this activity and returns to
	        // whatever screen is below it.
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            superResult = super.onOptionsItemSelected(item);
	    }
	    return superResult;
    }

    // Private Methods
	private void addRows(int sectionNumber, int numberOfRows) {
		HTCommitment commitment;
		
		switch (sectionNumber) {
		case 0:
			adapterView.addItem("All Notifications");
			break;
		case 1:
            adapterView.addItem("High Fives");
			break;
		case 2:
			for (int n = 0; n < numberOfRows; n++) {
				// Each commitment is read by index and cast to HTCommitment. The row text is the
				// name of its start object, not of the commitment itself.
				commitment = (HTCommitment) NetworkConnector.getConnector().getUser().getCommitments().getObjectAtIndex(n);
				adapterView.addItem(commitment.getStart().getName());
			}
            break;
		default:
			break;
		}
	}
}
