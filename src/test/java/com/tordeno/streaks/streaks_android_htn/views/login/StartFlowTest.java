/*
 * Covers starting the app. The launcher routes to the welcome, affiliate or tab screen depending
 * on the stored user, and the test moves on with follow to the next screen of a given class.
 * Sign-in and sign-up go through the welcome form, Facebook sign-in goes through its button, and a
 * restart is simulated by clearing the connector's user and re-running the application's onCreate.
 * Requests can be held and released to control when the launcher's background check answers.
 */
package com.tordeno.streaks.streaks_android_htn.views.login;

import android.widget.EditText;

import com.tordeno.streaks.streaks_android_htn.HTLauncherActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.utils.HTPreferences;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting the app: the launcher's routes, sign in, sign up and Facebook on the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends ServerTestSupport {

    /**
     * With no stored user the launcher's next screen is the welcome screen.
     */
    private HTWelcomeActivity launchToWelcome() {
        HTLauncherActivity launcher = Robolectric.buildActivity(HTLauncherActivity.class).setup().get();
        return follow(launcher, HTWelcomeActivity.class);
    }

    private static void type(HTWelcomeActivity welcome, int id, String text) {
        ((EditText) welcome.findViewById(id)).setText(text);
    }

    /**
     * The welcome form opens in sign-up mode, so signing in first switches modes.
     */
    private static void signInOn(HTWelcomeActivity welcome, String email, String password) {
        welcome.findViewById(R.id.welcomeSwitchModeButton).performClick();
        type(welcome, R.id.welcomeEmail, email);
        type(welcome, R.id.welcomePassword, password);
        welcome.findViewById(R.id.welcomeSubmitButton).performClick();
    }

    @Test
    public void signUpLandsOnTheTabsAndSurvivesARestart() {
        HTWelcomeActivity welcome = launchToWelcome();
        type(welcome, R.id.welcomeFirstName, "Eve");
        type(welcome, R.id.welcomeLastName, "Moss");
        type(welcome, R.id.welcomeEmail, "eve@example.com");
        type(welcome, R.id.welcomePassword, "pw1");
        type(welcome, R.id.welcomeZipcode, "37201");
        welcome.findViewById(R.id.welcomeSubmitButton).performClick();
        // The welcome screen may start the next activity or finish; the test requires that it
        // finished.
        await(() -> shadowOf(welcome).getNextStartedActivity() != null || welcome.isFinishing());
        assertTrue(welcome.isFinishing());

        // A restart: the application restores the archived user and the launcher re-checks it.
        NetworkConnector.getConnector().setUser(null);
        app().onCreate();
        // After the restart the user comes back from preferences with its username only; first
        // name and id arrive once the launcher's re-check has answered.
        assertEquals("eve@example.com", NetworkConnector.getConnector().getUser().getCredentialUsername());
        HTLauncherActivity launcher = Robolectric.buildActivity(HTLauncherActivity.class).setup().get();
        follow(launcher, HTTabActivity.class);
        await(() -> NetworkConnector.getConnector().getUser().getFirstName() != null
                && NetworkConnector.getConnector().getUser().getID() != null);
        assertEquals("Eve", NetworkConnector.getConnector().getUser().getFirstName());
    }

    @Test
    public void wrongPasswordStaysWithTheMessage() {
        HTWelcomeActivity welcome = launchToWelcome();
        signInOn(welcome, "ann@example.com", "nope");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please check your email address and password.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in keeps the welcome screen open and sets no user.
        assertTrue(!welcome.isFinishing());
        assertNull(NetworkConnector.getConnector().getUser());
    }

    @Test
    public void affiliatedUserSeesTheAffiliateWelcome() {
        HTWelcomeActivity welcome = launchToWelcome();
        signInOn(welcome, "dan@example.com", "secret");
        await(welcome::isFinishing);
        // This user belongs to an affiliate, so the welcome screen leads to the affiliate screen,
        // which shows the affiliate's name before continuing to the tabs.
        HTAffiliateWelcomeActivity affiliate = follow(welcome, HTAffiliateWelcomeActivity.class);
        assertEquals("Riverside Health", ((android.widget.TextView) affiliate.findViewById(R.id.affiliateName)).getText().toString());
        affiliate.findViewById(R.id.affiliateContinueButton).performClick();
        follow(affiliate, HTTabActivity.class);

        // Left the program since the launcher chose the screen: straight on to the tabs.
        NetworkConnector.getConnector().getUser().setAffiliate(null);
        follow(Robolectric.buildActivity(HTAffiliateWelcomeActivity.class).setup().get(), HTTabActivity.class);
    }

    @Test
    public void launchReCheckKeepsTheLoadedStreaks() {
        HTUser ben = signIn("ben@example.com", "secret");
        // The launcher's re-check updates the same user object: the stale first name is replaced,
        // and the commitments already loaded are kept.
        refresh(ben.getCommitments());
        ben.setFirstName("stale");
        HTLauncherActivity launcher = Robolectric.buildActivity(HTLauncherActivity.class).setup().get();
        follow(launcher, HTTabActivity.class);
        await(() -> "Ben".equals(NetworkConnector.getConnector().getUser().getFirstName()));
        assertSame(ben, NetworkConnector.getConnector().getUser());
        assertEquals(1, ben.getCommitments().getAllCached().size());
    }

    @Test
    public void facebookSignInCreatesTheAccount() {
        HTWelcomeActivity welcome = launchToWelcome();
        welcome.findViewById(R.id.welcomeFacebookButton).performClick();
        await(welcome::isFinishing);
        HTUser user = NetworkConnector.getConnector().getUser();
        // A Facebook account has no password, which String.valueOf shows as "null".
        assertEquals("null", String.valueOf(user.getCredentialPassword()));
        follow(welcome, HTTabActivity.class);
    }

    @Test
    public void failedBackgroundCheckReturnsToTheWelcome() throws Exception {
        // An archived user with an outdated password is restored by onCreate, so the launcher
        // takes the route for a stored user.
        HTUser stale = new HTUser(new org.json.JSONObject("{\"id\":1,\"first_name\":\"Ann\"}"));
        stale.setCredentialUsername("ann@example.com");
        stale.setCredentialPassword("changed");
        HTPreferences.archiveActiveUser(app(), stale);
        app().onCreate();

        // The check answers once the tabs are up, as the launcher opens them without waiting.
        holdRequests();
        HTLauncherActivity launcher = Robolectric.buildActivity(HTLauncherActivity.class).setup().get();
        HTTabActivity tabs = follow(launcher, HTTabActivity.class);
        releaseRequests();
        // When the held check fails, the tabs finish, the welcome screen follows, and the archived
        // user is removed.
        await(tabs::isFinishing);
        follow(tabs, HTWelcomeActivity.class);
        assertNull(HTPreferences.unarchiveActiveUser(app()));
    }
}
