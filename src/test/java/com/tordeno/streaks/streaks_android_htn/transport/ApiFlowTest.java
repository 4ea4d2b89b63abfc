/*
 * Runs the app's models and network layer against a local test server. Each test signs in through
 * the ServerTestSupport helpers and starts asynchronous work through the shared NetworkConnector
 * or a model method. It then polls with await until a listener fills a one-element array or the
 * connector's state changes. The connector's current user is state that every test relies on:
 * sign-in sets it and a failed authentication clears it. The server's clock is moved with
 * advanceDays, so check-in results depend on the order of those calls.
 */
package com.tordeno.streaks.streaks_android_htn.transport;

import android.os.AsyncTask;

import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTCheckIn;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollectionPaginatingFetcher;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.utils.HTPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's models and transport against the local API server. */
@RunWith(RobolectricTestRunner.class)
public class ApiFlowTest extends ServerTestSupport {

    @Test
    public void signUpKeepsCredentialsForTheNextLaunch() throws Exception {
        // The first name has a non-ASCII letter, so reading it back after a second sign-in also
        // checks that the text survives the round trip.
        app().createAccountWithAttributes(new JSONObject()
                .put("email_address", "eve@example.com").put("password", "pw1").put("first_name", "Łucja").put("zipcode", "37201"));
        // Account creation returns nothing, so the test waits until the connector holds a user.
        await(() -> NetworkConnector.getConnector().getUser() != null);
        assertNotNull(NetworkConnector.getConnector().getUser().getID());

        // The user saved in preferences must carry the username and password used at sign-up,
        // since they are the only credentials the second sign-in gets.
        HTUser restored = HTPreferences.unarchiveActiveUser(app());
        HTUser again = signIn(restored.getCredentialUsername(), restored.getCredentialPassword());
        assertEquals("Łucja", again.getFirstName());
    }

    @Test
    public void requestsOnFullUrlsAndRawPaths() throws Exception {
        signIn("ann@example.com", "secret");
        // A full URL is used as it is, and a listener may cancel its requests from its own callback.
        final JSONObject[] me = new JSONObject[1];
        // The arguments are the full URL, no body, the GET method and the identifier "me" that the
        // callbacks receive back.
        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(server.baseUrl() + "users/me", null, "GET", "me", false, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                // The listener cancels its requests from inside its own success callback and only
                // then stores the values, so the await below passes only if the callback runs to
                // its end.
                NetworkConnector.getConnector().cancelAllRequestsWithListener(this);
                me[0] = values;
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
            }
        });
        await(() -> me[0] != null);
        assertEquals("Ann", me[0].getString("first_name"));

        // Unlike the full URL above, the path here has no base URL; the transaction reports its
        // result through its own listener rather than a NetworkConnectorListener.
        HTAPITransaction raw = HTAPITransaction.transactionForMethodOnPath("GET", "users/me");
        final Boolean[] done = new Boolean[1];
        raw.setAPITransactionListener(success -> done[0] = success);
        NetworkConnector.getConnector().queueAPITransaction(raw);
        await(() -> done[0] != null);
        assertTrue(done[0]);

        // An error with no string "error" and no HTTP response shows the error itself.
        JSONObject error = new JSONObject().put("error", true).put("message", "Not now");
        NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Request");
        // Here "error" holds a boolean, so the toast shows the whole object's string form and not
        // the message field.
        assertEquals(error.toString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordSignsOutWithTheServerMessage() {
        final JSONObject[] error = new JSONObject[1];
        // A failed authentication must reach the error callback with the server's message in
        // "error", and afterwards leave no current user and nothing archived in preferences.
        app().authenticateWithAuthUsernameAndToken("ann@example.com", "wrong", new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject e, String identifier) {
                error[0] = e;
            }
        });
        await(() -> error[0] != null);
        assertEquals("Please check your email address and password.", error[0].optString("error"));
        assertNull(NetworkConnector.getConnector().getUser());
        assertNull(HTPreferences.unarchiveActiveUser(app()));
    }

    @Test
    public void commitListAndDelete() {
        HTUser ann = signIn("ann@example.com", "secret");
        // The commitment has an id only once the server has saved it.
        HTCommitment commitment = commit(ann, start("Drink Water"));
        assertNotNull(commitment.getID());

        // Reading back through the user from a new sign-in after a refresh checks what the server
        // stored, including the start's name.
        HTUser fresh = signIn("ann@example.com", "secret");
        refresh(fresh.getCommitments());
        assertEquals(1, fresh.getCommitments().getAllCached().size());
        assertEquals("Drink Water", ((HTCommitment) fresh.getCommitments().getAllCached().get(0)).getStart().getName());

        // Removing the row queues a delete; waiting for the queue to drain makes sure the request
        // has finished before the list is refreshed.
        fresh.getCommitments().removeItemAtIndex(0);
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        refresh(fresh.getCommitments());
        assertEquals(0, fresh.getCommitments().getAllCached().size());
    }

    @Test
    public void checkInsCountDaysRunningStitchAndBreak() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTCommitment commitment = commit(ann, start("Drink Water"));
        // A copy of the streak loaded elsewhere before any of these check-ins.
        HTModelCollection elsewhere = new HTModelCollection("users/" + ann.getID() + "/commitments", HTCommitment.class);
        refresh(elsewhere);

        // As used here the checkIn helper returns an array: index 0 is the check-in, or an error
        // object when refused; index 1 is the broken-streak flag; index 2 is the activity.
        Object[] first = checkIn(commitment, false);
        assertEquals(1, ((HTCheckIn) first[0]).getSeriesLength());
        assertNotNull("the first check-in earns a badge", ((HTActivity) first[2]).getBadge());
        assertTrue("a second check-in the same day is refused", checkIn(commitment, false)[0] instanceof JSONObject);

        // One day later the series continues, so its length goes from 1 to 2.
        server.advanceDays(1);
        assertEquals(2, ((HTCheckIn) checkIn(commitment, false)[0]).getSeriesLength());

        // After a two-day gap the pre-check reports that the streak can be extended, and a
        // check-in that asks to extend it raises the series to 3.
        server.advanceDays(2);
        final Object[] offer = new Object[2];
        commitment.preCheckInWithListener(app(), (err, canExtend, cost, message) -> {
            offer[0] = canExtend;
            offer[1] = message;
        });
        await(() -> offer[0] != null);
        assertTrue((Boolean) offer[0]);
        assertEquals(3, ((HTCheckIn) checkIn(commitment, true)[0]).getSeriesLength());

        // A three-day gap with no extension starts a new series of 1 and sets the broken flag;
        // four check-ins were accepted, while the refused same-day one is not counted.
        server.advanceDays(3);
        Object[] broken = checkIn(commitment, false);
        assertEquals(1, ((HTCheckIn) broken[0]).getSeriesLength());
        assertTrue((Boolean) broken[1]);
        assertEquals(4, commitment.getCheckInsCount());

        server.advanceDays(3);
        // The copy loaded before any check-in can still check in, and after a further gap its
        // result also reports a broken streak.
        assertTrue((Boolean) checkIn((HTCommitment) elsewhere.getAllCached().get(0), false)[1]);
    }

    @Test
    public void collectionPagesAndFailedFetches() {
        signIn("ann@example.com", "secret");
        // With the paginating fetcher attached, the first fetchMore loads the five starts the
        // server has.
        HTModelCollection starts = new HTModelCollection("starts/all", HTSmallStart.class);
        HTModelCollectionPaginatingFetcher pages = new HTModelCollectionPaginatingFetcher();
        starts.setFetcher(pages);
        pages.fetchMore();
        await(() -> starts.getAllCached().size() == 5);
        // Fewer than a page came back, so there is no further page to ask for.
        pages.fetchMore();

        // A path that answers an object, not a list, fails the fetch rather than leaving it open.
        HTModelCollection notAList = new HTModelCollection("users/me", HTUser.class);
        // A path that returns a single object makes refresh report false.
        assertFalse(refresh(notAList));
        // The collection's own fetcher is a paginating fetcher, and its failure reaches the
        // refresh listener as false.
        final Boolean[] more = new Boolean[1];
        notAList.setRefreshListener(success -> more[0] = success);
        ((HTModelCollectionPaginatingFetcher) notAList.getFetcher()).fetchMore();
        await(() -> more[0] != null);
        assertFalse(more[0]);
    }

    @Test
    public void followThenUnfollow() {
        HTUser ann = signIn("ann@example.com", "secret");
        // The user's following list is refreshed first so the already-followed user can be taken
        // from it.
        refresh(ann.getFollowing());
        HTUser ben = (HTUser) ann.getFollowing().getAllCached().get(0);
        HTUser cara = findUser("cara@example.com");

        // Each follow change is checked on the server; after both, the local list holds only the
        // newly followed user.
        ann.startFollowing(cara);
        await(() -> followingOnServer().size() == 2);
        ann.stopFollowing(ben);
        await(() -> followingOnServer().size() == 1);
        assertEquals(cara.getID(), ann.getFollowing().getAllCached().get(0).getID());
    }

    /**
     * Finds a user by putting the email into the search query and taking the first result; it
     * throws if the search returns nobody.
     */
    private HTUser findUser(String email) {
        HTModelCollection search = new HTModelCollection("users/search?query=" + email, HTUser.class);
        refresh(search);
        return (HTUser) search.getAllCached().get(0);
    }

    @Test
    public void createAndAcceptAChallenge() {
        HTUser ann = signIn("ann@example.com", "secret");
        // A first-to-x challenge for 7 days worth 2100 points, on a named start, with both users
        // as participants and the creator's challenge list as parent.
        HTChallenge challenge = new HTChallenge();
        challenge.setType("first-to-x");
        challenge.setTitle("First to 7 days");
        challenge.setQuantity(7);
        challenge.setPointValue(2100);
        challenge.setStart(start("Walk Ten Minutes"));
        HTUser ben = findUser("ben@example.com");
        ArrayList<HTChallengeUser> participants = new ArrayList<>();
        participants.add(new HTChallengeUser(ann));
        participants.add(new HTChallengeUser(ben));
        challenge.setParticipants(participants);
        challenge.setParent(ann.getChallenges());
        challenge.setCreator(ann);
        final Boolean[] saved = new Boolean[1];
        challenge.save(success -> saved[0] = success);
        await(() -> saved[0] != null);
        assertNotNull(challenge.getID());
        // Saving leaves the creator's own status as accepted.
        assertEquals("accepted", challenge.getCurrentUserStatus());

        HTUser benSignedIn = signIn("ben@example.com", "secret");
        refresh(benSignedIn.getChallenges());
        // The invited user sees the same challenge by id with status "invited" until accepting it.
        HTChallenge invited = (HTChallenge) benSignedIn.getChallenges().getObjectWithID(challenge.getID());
        assertEquals("invited", invited.getCurrentUserStatus());
        final boolean[] done = new boolean[1];
        invited.setCurrentUserStatus("accepted", () -> done[0] = true);
        await(() -> done[0]);
        // Refreshing after the callback confirms that the acceptance was stored on the server and
        // is not just a local change.
        refresh(benSignedIn.getChallenges());
        assertEquals("accepted", ((HTChallenge) benSignedIn.getChallenges().getObjectWithID(challenge.getID())).getCurrentUserStatus());
    }

    @Test
    public void highFiveCountsOnceAndEarnsABadge() {
        signIn("ann@example.com", "secret");
        // The loop keeps the last feed item whose user is named Ben; if there is none, bens stays
        // null and the later call throws.
        HTModelCollection feed = new HTModelCollection("activity", HTActivity.class);
        refresh(feed);
        HTActivity bens = null;
        for (HTModel m : feed.getAllCached()) {
            if (((HTActivity) m).getUser().getFirstName().equals("Ben")) bens = (HTActivity) m;
        }
        final Object[] first = new Object[2];
        // The first high five succeeds and its returned activity carries the badge earned for it.
        bens.giveHighFiveWithListener(app(), (success, activity) -> {
            first[0] = success;
            first[1] = activity;
        });
        await(() -> first[0] != null);
        assertTrue((Boolean) first[0]);
        assertEquals("High Fiver", ((HTActivity) first[1]).getBadge().getName());

        final Boolean[] second = new Boolean[1];
        // A second high five on the same activity reports failure, and the refreshed count stays
        // at 1.
        bens.giveHighFiveWithListener(app(), (success, activity) -> second[0] = success);
        await(() -> second[0] != null);
        assertFalse(second[0]);
        refresh(feed);
        assertEquals(1, ((HTActivity) feed.getObjectWithID(bens.getID())).getHighFiveCount());
    }
}
