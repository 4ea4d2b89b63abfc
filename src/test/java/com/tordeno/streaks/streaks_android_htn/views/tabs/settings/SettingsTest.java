/*
 * Robolectric tests that run each settings row through its screen and check what reached the local
 * server. After a switch is toggled, a test waits for the network queue to drain, then signs in
 * again to read the stored value. Log-out is followed from the settings result back through the
 * tab activity to the welcome screen. The last tests cover the web pages and the first-launch
 * intro.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.kyleduo.switchbutton.SwitchButton;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.utils.HTPreferences;
import com.tordeno.streaks.streaks_android_htn.views.intro.HTIntroActivity;
import com.tordeno.streaks.streaks_android_htn.views.login.HTWelcomeActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings rows, each through its screen against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestSupport {

    private HTSettingsActivity openSettings(HTTabActivity tabs) {
        // Opens settings from the tab menu and follows the started intent.
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        return follow(tabs, HTSettingsActivity.class);
    }

    private static ListView list(HTSettingsActivity settings) {
        return (ListView) settings.findViewById(android.R.id.list);
    }

    @Test
    public void shareSwitchReachesTheServer() {
        signIn("ann@example.com", "secret");
        HTSettingsActivity settings = Robolectric.buildActivity(HTSettingsActivity.class).setup().get();
        // Row 4 of the settings list holds the share-activity switch. Toggling it turns sharing
        // off for Ann.
        View row = list(settings).getAdapter().getView(4, null, list(settings));
        ((SwitchButton) row.findViewById(R.id.switchNotification)).toggle();
        // An empty action queue means the change has been sent. A new sign-in then reads the
        // server's value.
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        assertFalse(signIn("ann@example.com", "secret").isShareActivity());
    }

    @Test
    public void streakNotificationSwitchReachesTheServer() {
        HTUser ann = signIn("ann@example.com", "secret");
        commit(ann, start("Drink Water"));

        HTNotificationSettingsActivity screen = Robolectric.buildActivity(HTNotificationSettingsActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Row 5 of the notification settings is the switch for the one commitment just made.
        View row = list.getAdapter().getView(5, null, list);
        ((SwitchButton) row.findViewById(R.id.switchNotification)).toggle();
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);

        HTUser again = signIn("ann@example.com", "secret");
        refresh(again.getCommitments());
        assertFalse(((HTCommitment) again.getCommitments().getAllCached().get(0)).isNotificationsEnabled());
    }

    @Test
    public void editProfileChangesTheNameAndEmailHereAndOnTheServer() {
        signIn("ann@example.com", "secret");
        HTSettingsActivity settings = Robolectric.buildActivity(HTSettingsActivity.class).setup().get();
        shadowOf(list(settings)).performItemClick(1);
        HTEditProfileActivity edit = follow(settings, HTEditProfileActivity.class);
        ((EditText) edit.findViewById(R.id.profileFirstName)).setText("Annie");
        ((EditText) edit.findViewById(R.id.profileEmail)).setText("annie@example.com");
        edit.findViewById(R.id.profileSaveButton).performClick();
        // Saving finishes the edit screen once the server has accepted the change.
        await(edit::isFinishing);
        HTUser user = NetworkConnector.getConnector().getUser();
        assertEquals("Annie", user.getFirstName());
        // The session goes on with the new address.
        assertTrue(refresh(user.getCommitments()));
        // Both the saved credential and the saved first name are updated in the archived user.
        assertEquals("annie@example.com", HTPreferences.unarchiveActiveUser(app()).getCredentialUsername());
        assertEquals("Annie", HTPreferences.unarchiveActiveUser(app()).getFirstName());
        // Clearing the user makes the next sign-in a real one with the new email.
        NetworkConnector.getConnector().setUser(null);
        assertEquals("Annie", signIn("annie@example.com", "secret").getFirstName());
    }

    @Test
    public void leaveTheAffiliateProgram() {
        signIn("dan@example.com", "secret");
        HTSettingsActivity settings = Robolectric.buildActivity(HTSettingsActivity.class).setup().get();
        // Row 13 leaves the affiliate program. A confirmation dialog asks first, and its positive
        // button sends the request.
        shadowOf(list(settings)).performItemClick(13);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thanks! You've been removed"));
        NetworkConnector.getConnector().setUser(null);
        assertFalse(signIn("dan@example.com", "secret").hasAffiliate());
    }

    @Test
    public void logOutLandsOnTheWelcomeWithNoArchivedUser() {
        signIn("ann@example.com", "secret");
        ActivityController<HTTabActivity> controller = Robolectric.buildActivity(HTTabActivity.class).setup();
        HTTabActivity tabs = controller.get();
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
        HTSettingsActivity settings = Robolectric.buildActivity(HTSettingsActivity.class, request.intent).setup().get();
        ListView list = list(settings);
        // The second-to-last row logs out, which finishes settings with a result.
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 2);
        assertTrue(settings.isFinishing());

        // The result is handed back to the tab activity by hand. Idling the main looper then runs
        // whatever the tab activity posts in response.
        shadowOf(tabs).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        HTWelcomeActivity welcome = follow(tabs, HTWelcomeActivity.class);
        // Before it, only the settings screen: no second welcome.
        assertEquals(HTSettingsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // The welcome screen is told it comes from a log-out, and no user is left in memory or in
        // preferences.
        assertTrue(welcome.getIntent().getBooleanExtra("logOut", false));
        assertNull(NetworkConnector.getConnector().getUser());
        assertNull(HTPreferences.unarchiveActiveUser(app()));
        assertTrue(tabs.isFinishing());
        // Tears down the tab activity, which has finished.
        controller.pause().stop().destroy();
    }

    @Test
    public void webRowOpensThePageWithItsTitle() {
        signIn("ann@example.com", "secret");
        HTSettingsActivity settings = Robolectric.buildActivity(HTSettingsActivity.class).setup().get();
        // Row 7 opens the terms page in the web screen.
        shadowOf(list(settings)).performItemClick(7);
        HTWebActivity web = follow(settings, HTWebActivity.class);
        assertEquals("TERMS", web.getSupportActionBar().getTitle());
        assertEquals("http://wellness.example/index/disclaimer?ref=app&device=android",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void introShowsOnTheFirstLaunchAndReturnsItsExtra() {
        // Resetting the first-launch flag before the tab activity starts makes it open the intro.
        HTUser.setHasPerformedFirstLaunch(false, app());
        signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        HTIntroActivity intro = follow(tabs, HTIntroActivity.class);
        intro.findViewById(R.id.introDismissButton).performClick();
        // Dismissing the intro returns the "firstTimeIntroDismissed" extra and sets the
        // first-launch flag.
        assertTrue(shadowOf(intro).getResultIntent().hasExtra("firstTimeIntroDismissed"));
        assertTrue(HTUser.hasPerformedFirstLaunch(app()));
    }
}
