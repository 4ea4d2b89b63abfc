/*
 * Shows the affiliate of the user held by NetworkConnector: the logo container's background, the
 * name and its colour, the welcome text, and the large logo loaded remotely. Continuing, or having
 * no affiliate, starts HTTabActivity and finishes this screen.
 */
package com.tordeno.streaks.streaks_android_htn.views.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTAffiliate;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

/**
 * Welcomes a user of a sponsored program with the affiliate's logo, colours and text, then goes on
 * to the tabs.
 */
public class HTAffiliateWelcomeActivity extends HTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affiliate_welcome);
        getSupportActionBar().hide();

        HTAffiliate affiliate = NetworkConnector.getConnector().getUser().getAffiliate();
        if (affiliate == null) {
            // The user has left the program since the launcher chose this screen.
            continueButtonClicked(null);
            return;
        }
        findViewById(R.id.affiliateLogoContainer).setBackgroundColor(affiliate.getBackgroundColor());
        TextView name = (TextView) findViewById(R.id.affiliateName);
        name.setText(affiliate.getName());
        name.setTextColor(affiliate.getTextColor());
        ((TextView) findViewById(R.id.affiliateWelcomeText)).setText(affiliate.getWelcomeText());
        NetworkConnector.getConnector().loadRemoteImage(this, affiliate.getLargeLogoURL(),
                (ImageView) findViewById(R.id.affiliateLogo), true);
    }

    public void continueButtonClicked(View view) {
        Intent i = new Intent(this, HTTabActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT hands any result that this screen's caller waits for on to
        // HTTabActivity, since this activity finishes straight after.
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(i);
        // Finishing removes the welcome screen from the back stack, so Back from the tabs does not
        // return to it.
        finish();
    }
}
