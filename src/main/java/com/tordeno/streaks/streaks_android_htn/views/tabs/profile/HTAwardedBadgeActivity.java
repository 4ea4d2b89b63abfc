/*
 * Displays one badge taken from the HTActivity passed in the launching intent: its exclamation,
 * its name in upper case, its description and an icon fetched from the badge's URL. The up button
 * closes the screen.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTBadge;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;

/**
 * Shows a badge just earned: the "activity" extra carries it.
 */
public class HTAwardedBadgeActivity extends HTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awarded_badge);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Badge Earned");

        // The launching intent has to put an HTActivity under "activity", and that activity has to
        // hold a badge, because both are read with no null check.
        HTActivity activity = getIntent().getParcelableExtra("activity");
        HTBadge badge = activity.getBadge();
        ((TextView) findViewById(R.id.badgeExclamation)).setText(badge.getExclamation());
        ((TextView) findViewById(R.id.badgeName)).setText(badge.getName().toUpperCase());
        ((TextView) findViewById(R.id.badgeDescription)).setText(badge.getDescriptionText());
        // The icon comes from the badge's URL through the shared connector. Nothing is bundled, so
        // the icon depends on that URL.
        NetworkConnector.getConnector().loadRemoteImage(this, badge.getIconURL(),
                (ImageView) findViewById(R.id.badgeIcon), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate reports android.R.id.home, and finishing returns to the
        // screen below. Any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
