/*
 * Robolectric tests that drive the challenge screens against the local server with Ann and Ben as
 * the two participants. The helpers at the top create a challenge the way the confirm screen posts
 * it. They then reload it as a given user and open it in the details activity, whose status line
 * most tests read. Sign-in order matters throughout, because the challenge is fetched as whoever
 * signed in last and its current-user status is that person's. The later tests build challenges
 * from hand-written JSON to check sorting, series counting and section splitting without the
 * server.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.challenges;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTChallengeDetailsAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTChallengesAdapter;
import com.tordeno.streaks.streaks_android_htn.views.adapters.PinnedHeaderListView;
import com.tordeno.streaks.streaks_android_htn.views.components.HTChallengeScoreboardView;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.starts.HTBrowseSmallStartActivity;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The challenges page, a challenge's details and the new-challenge flow, with two people taking part. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest extends ServerTestSupport {

    /** A challenge made and posted the way the confirm screen does it. */
    private HTChallenge createChallenge(HTUser creator, String startName, DateTime startedAt, String... others) {
        // The creator is always the first participant. Each id in others becomes a participant
        // that carries only an id.
        HTChallenge challenge = new HTChallenge();
        challenge.setType("first-to-x");
        challenge.setTitle("First to 7 days");
        challenge.setQuantity(7);
        challenge.setPointValue(2100);
        challenge.setStartedAt(startedAt);
        challenge.setStart(start(startName));
        ArrayList<HTChallengeUser> participants = new ArrayList<>();
        participants.add(new HTChallengeUser(creator));
        for (String id : others) {
            HTChallengeUser other = new HTChallengeUser();
            other.setID(id);
            participants.add(other);
        }
        challenge.setParticipants(participants);
        challenge.setParent(creator.getChallenges());
        challenge.setCreator(creator);
        // A one-element array lets the save callback, a lambda, record its answer. The wait ends
        // once any answer arrives, so the method returns whether or not the save succeeded.
        final Boolean[] saved = new Boolean[1];
        challenge.save(success -> saved[0] = success);
        await(() -> saved[0] != null);
        return challenge;
    }

    /** The id of a user the signed-in user can find. */
    private static String idOf(String email) {
        // The search runs as the signed-in user. When nothing is found, get(0) throws and the
        // calling test fails.
        HTModelCollection found = new HTModelCollection("users/search?query=" + email, HTUser.class);
        refresh(found);
        return found.getAllCached().get(0).getID();
    }

    /**
     * Reloads the user's challenge collection first, so a challenge created since the last load
     * can be found by id.
     */
    private HTChallenge fetched(HTUser user, String id) {
        refresh(user.getChallenges());
        return (HTChallenge) user.getChallenges().getObjectWithID(id);
    }

    private HTChallengeDetailsActivity openDetails(HTChallenge challenge) {
        // Hands the challenge to the details screen through the "challenge" extra and runs it
        // through setup, so its views exist on return.
        return Robolectric.buildActivity(HTChallengeDetailsActivity.class,
                new Intent(app(), HTChallengeDetailsActivity.class).putExtra("challenge", challenge)).setup().get();
    }

    private static String status(HTChallengeDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.challengeStatus)).getText().toString();
    }

    private HTChallenge invitationFromBenToAnn() {
        // Ann signs in first only so her id is known. Ben then creates the challenge, started an
        // hour ago, with Ann invited. Signing in as Ann again before fetching makes the returned
        // copy carry Ann's status, which is the invitation.
        HTUser ann = signIn("ann@example.com", "secret");
        HTUser ben = signIn("ben@example.com", "secret");
        HTChallenge made = createChallenge(ben, "Drink Water", DateTime.now().minusHours(1), ann.getID());
        return fetched(signIn("ann@example.com", "secret"), made.getID());
    }

    @Test
    public void pageListsPendingActiveAndPastChallenges() {
        HTChallenge pending = invitationFromBenToAnn();
        HTUser ann = signIn("ann@example.com", "secret");
        String ben = pending.getCreator().getID();
        // The active challenge starts tomorrow and the past one started three days ago. Each has
        // Ben as the second participant, found through the creator of the invitation.
        HTChallenge active = createChallenge(ann, "Drink Water", DateTime.now().plusDays(1), ben);
        HTChallenge past = createChallenge(ann, "Take the Stairs", DateTime.now().minusDays(3), ben);

        ActivityController<HTTabActivity> controller = Robolectric.buildActivity(HTTabActivity.class).setup();
        HTTabActivity tabs = controller.get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(HTTabActivity.PAGE_CHALLENGES);
        // Waits until the challenges page has inflated before looking for its list.
        await(() -> tabs.findViewById(R.id.challengeType) != null);
        PinnedHeaderListView list = (PinnedHeaderListView) tabs.findViewById(android.R.id.list);
        // Six rows hold one challenge in each of three sections. Row 5 is read below as the past
        // challenge's row, and row 1 is clicked as the invitation, so each section's rows follow
        // one row ahead of its items.
        await(() -> ((HTChallengesAdapter) list.getAdapter()).getCount() == 6);
        HTChallengesAdapter adapter = (HTChallengesAdapter) list.getAdapter();
        assertEquals(pending.getID(), ((HTChallenge) adapter.getItem(0, 0)).getID());
        assertEquals(active.getID(), ((HTChallenge) adapter.getItem(1, 0)).getID());
        assertEquals(past.getID(), ((HTChallenge) adapter.getItem(2, 0)).getID());
        TextView pastStatus = (TextView) adapter.getView(5, null, list).findViewById(R.id.challengeStatus);
        assertEquals("Expired. View to restart!", pastStatus.getText().toString());

        shadowOf(list).performItemClick(1);
        // The tab activity is paused before the details screen runs and resumed after the accept.
        // The wait on section 0 then relies on the resume to bring the list up to date.
        controller.pause();
        HTChallengeDetailsActivity details = follow(tabs, HTChallengeDetailsActivity.class);
        assertEquals("Accept your invitation to join this challenge!", status(details));

        // Accepted there: back on the page, the challenge is among the active ones.
        details.findViewById(R.id.challengeAcceptButton).performClick();
        // The accept button leaves the layout once the server has taken the accept, which is the
        // signal used here.
        await(() -> details.findViewById(R.id.challengeAcceptButton) == null);
        controller.resume();
        await(() -> ((HTChallengesAdapter) list.getAdapter()).getCountForSection(0) == 0);
        // Section 1 now holds the accepted invitation together with the challenge that starts
        // tomorrow.
        assertEquals(2, ((HTChallengesAdapter) list.getAdapter()).getCountForSection(1));
    }

    @Test
    public void acceptAnInvitation() {
        HTChallengeDetailsActivity details = openDetails(invitationFromBenToAnn());
        details.findViewById(R.id.how_to_win).performClick();
        // The "How to Win" dialog opens without blocking, so the accept button can be clicked
        // right after it.
        assertEquals("How to Win", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        details.findViewById(R.id.challengeAcceptButton).performClick();
        await(() -> details.findViewById(R.id.challengeAcceptButton) == null);
        assertTrue(status(details).endsWith("left to check in today"));
    }

    @Test
    public void declineAnInvitation() {
        HTChallenge invitation = invitationFromBenToAnn();
        HTChallengeDetailsActivity details = openDetails(invitation);
        details.findViewById(R.id.challengeDeclineButton).performClick();
        await(() -> details.findViewById(R.id.challengeDeclineButton) == null);
        // The status is read from a fresh fetch made as Ann, not from the screen's copy, so this
        // checks what the server stored.
        assertEquals("declined", fetched(signIn("ann@example.com", "secret"), invitation.getID()).getCurrentUserStatus());
    }

    @Test
    public void leaveAnAcceptedChallenge() {
        HTUser ben = signIn("ben@example.com", "secret");
        // Ben created the challenge, so he takes part in it without an invitation and can leave at
        // once.
        HTChallenge made = createChallenge(ben, "Drink Water", DateTime.now().minusHours(1), idOf("ann@example.com"));
        HTChallengeDetailsActivity details = openDetails(fetched(ben, made.getID()));

        shadowOf(details).clickMenuItem(R.id.action_overflow);
        AlertDialog overflow = ShadowAlertDialog.getLatestAlertDialog();
        // The overflow menu opens a list dialog. Item 0 leads to a confirmation dialog, and its
        // positive button sends the resignation.
        shadowOf(overflow).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> status(details).equals("You have left this challenge."));
        assertEquals("resigned", fetched(signIn("ben@example.com", "secret"), made.getID()).getCurrentUserStatus());
    }

    @Test
    public void createThroughTypeStartFriendsAndConfirm() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(HTTabActivity.PAGE_CHALLENGES);
        // A wait whose condition is already true before the menu item is clicked.
        await(() -> true);
        shadowOf(tabs).clickMenuItem(R.id.action_new_challenge);

        HTChallengeTypesActivity types = follow(tabs, HTChallengeTypesActivity.class);
        ListView typeList = (ListView) types.findViewById(R.id.challengeTypesList);
        // The types list has four entries once loaded. Item 0 is the challenge type used here.
        await(() -> typeList.getAdapter().getCount() == 4);
        shadowOf(typeList).performItemClick(0);

        HTBrowseSmallStartActivity browse = follow(types, HTBrowseSmallStartActivity.class);
        ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null);
        // Row 1 of the first browse page's list is the start picked. The final check finds "Drink
        // Water" on Ben's invitation, so that row is Drink Water.
        shadowOf((ListView) pager.getChildAt(0).findViewById(android.R.id.list)).performItemClick(1);

        HTPickFriendsActivity pick = follow(browse, HTPickFriendsActivity.class);
        PinnedHeaderListView friends = (PinnedHeaderListView) pick.findViewById(android.R.id.list);
        // The friend list reaches three rows. Row 2's action button selects the friend who, as the
        // checks on Ben's side show, is Ben.
        await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
        friends.getAdapter().getView(2, null, friends).findViewById(R.id.actionButton).performClick();
        shadowOf(pick).clickMenuItem(R.id.action_next);

        HTChallengeDetailsActivity confirm = follow(pick, HTChallengeDetailsActivity.class);
        assertEquals("Confirm Challenge", confirm.getTitle().toString());
        confirm.findViewById(R.id.challengeStartButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        Intent back = shadowOf(confirm).getNextStartedActivity();
        // The intent started after confirming carries "openToChallenges" as the string "true", not
        // as a boolean.
        assertEquals("true", back.getStringExtra("openToChallenges"));

        HTUser ben = signIn("ben@example.com", "secret");
        refresh(ben.getChallenges());
        // Ben's first cached challenge is taken to be the new one. He has no other challenge in
        // this test.
        HTChallenge invitation = (HTChallenge) ben.getChallenges().getAllCached().get(0);
        assertEquals("Drink Water", invitation.getStart().getName());
        assertEquals("invited", invitation.getCurrentUserStatus());
        assertEquals(ann.getID(), invitation.getCreator().getID());
    }

    @Test
    public void restartAnExpiredChallenge() {
        HTUser ann = signIn("ann@example.com", "secret");
        // Started three days ago, the challenge shows as expired when opened.
        HTChallenge made = createChallenge(ann, "Take the Stairs", DateTime.now().minusDays(3), idOf("ben@example.com"));
        HTChallengeDetailsActivity expired = openDetails(fetched(ann, made.getID()));
        assertTrue(status(expired).startsWith("Expired on "));

        expired.findViewById(R.id.challengeRebootButton).performClick();
        // The restart button starts a confirm screen for a result. The wait watches for that
        // request before it is followed.
        await(() -> shadowOf(expired).peekNextStartedActivityForResult() != null);
        HTChallengeDetailsActivity confirm = follow(expired, HTChallengeDetailsActivity.class);
        assertEquals("Confirm Challenge", confirm.getTitle().toString());
        confirm.findViewById(R.id.challengeStartButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        refresh(ann.getChallenges());
        // The restart posts a second challenge and leaves the expired one in place. The new one is
        // second in Ann's list, with Ben at participant index 1, invited again.
        assertEquals(2, ann.getChallenges().getAllCached().size());
        HTChallenge again = (HTChallenge) ann.getChallenges().getAllCached().get(1);
        assertEquals("Take the Stairs", again.getStart().getName());
        assertTrue(again.isNotStarted());
        assertEquals("invited", again.getParticipants().get(1).getStatus());
    }

    @Test
    public void headerSaysDoneForTodayAfterTodaysCheckIn() {
        HTUser ann = signIn("ann@example.com", "secret");
        // Ann commits to Drink Water and checks in before the challenge exists. The status then
        // reads done for today, so a check-in made earlier on the same day counts for a challenge
        // on that start.
        HTCommitment commitment = commit(ann, start("Drink Water"));
        checkIn(commitment, false);
        HTChallenge made = createChallenge(ann, "Drink Water", DateTime.now().minusHours(1), idOf("ben@example.com"));

        HTChallengeDetailsActivity details = openDetails(fetched(ann, made.getID()));
        assertEquals("Done for today - check in again tomorrow!", status(details));
    }

    private static HTChallenge challengeFromJson(String participants, long startedAt) throws Exception {
        // Timestamps are in seconds, matching the division by 1000 at every call site. ended_at of
        // 0 sets no end, and creator 9 ties the creator to the participant with id 9 in the tests
        // below.
        return new HTChallenge(new JSONObject("{\"id\":7,\"type\":\"first-to-x\",\"quantity\":7,\"started_at\":" + startedAt
                + ",\"ended_at\":0,\"start\":{\"id\":3,\"name\":\"Drink Water\",\"description\":\"d\",\"image_url\":\"/img/DrinkWater_640x320.jpg\"},"
                + "\"creator\":{\"id\":9},\"participants\":[" + participants + "]}"));
    }

    private static String participant(int id, String status, int series, long checkedInAt) {
        // A positive series adds one check-in with id 100 + id at checkedInAt and that
        // series_length. For example, participant(10, "accepted", 3, t) holds check-in 110. A
        // series of 0 gives an empty check_ins list.
        return "{\"id\":" + id + ",\"first_name\":\"P" + id + "\",\"pivot\":{\"status\":\"" + status + "\"},\"check_ins\":["
                + (series > 0 ? "{\"id\":" + (100 + id) + ",\"created_at\":" + checkedInAt + ",\"series_length\":" + series + "}" : "") + "]}";
    }

    @Test
    public void participantsSortByStatusAndSeriesWithTheCreatorFirstBeforeTheStart() throws Exception {
        HTUser ann = signIn("ann@example.com", "secret");
        long now = System.currentTimeMillis() / 1000;
        // Ann is accepted with series 1, 8 has resigned with series 5, 9 is the creator and
        // accepted with no check-in, and 10 is accepted with series 3.
        String people = participant(Integer.parseInt(ann.getID()), "accepted", 1, now) + "," + participant(8, "resigned", 5, now)
                + "," + participant(9, "accepted", 0, now) + "," + participant(10, "accepted", 3, now);

        HTChallengeDetailsActivity started = openDetails(challengeFromJson(people, now - 86400 * 4));
        // Four days after the start, accepted participants sort by series (10 with 3, Ann with 1,
        // 9 with 0). The resigned 8 sorts last despite the longest series.
        assertEquals(Arrays.asList("10", ann.getID(), "9", "8"), rowIds(started));

        HTChallengeDetailsActivity notStarted = openDetails(challengeFromJson(people, now + 86400));
        // Before the start, the creator, 9, leads the list instead.
        assertEquals("9", rowIds(notStarted).get(0));
    }

    @Test
    public void scoreboardBarAndCountStayInTheirRow() throws Exception {
        // A started_at of 0 puts the start far in the past. A single accepted participant with
        // series 3 is drawn against a goal of 7.
        HTChallenge challenge = challengeFromJson(participant(10, "accepted", 3, System.currentTimeMillis() / 1000), 0);
        HTChallengeScoreboardView scoreboard = new HTChallengeScoreboardView(app());
        scoreboard.setChallengeUser(challenge.getParticipants().get(0), 3, 7);
        // The first text drawn is taken as the count. Its position must fall inside the 600 by 80
        // area the view was drawn at.
        float[] count = drawnText(scoreboard, 600, 80).get(0);
        assertTrue(count[0] < 600 && count[1] < 80);
    }

    private static java.util.List<String> rowIds(HTChallengeDetailsActivity details) {
        PinnedHeaderListView list = (PinnedHeaderListView) details.findViewById(android.R.id.list);
        // The details list has header views, so its adapter is a HeaderViewListAdapter and the
        // sectioned adapter is unwrapped from it. Section 0 holds the participants as HTUser
        // objects.
        HTChallengeDetailsAdapter adapter = (HTChallengeDetailsAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        java.util.List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCountForSection(0); i++) {
            ids.add(((HTUser) adapter.getItem(0, i)).getID());
        }
        return ids;
    }

    @Test
    public void seriesInAChallengeCountsOnlyItsDays() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The start lies 4 × 86400 + 3600 = 349200 seconds before the check-ins, which fall at
        // now. Participant 3 is invited and has no check-in.
        HTChallenge challenge = challengeFromJson(participant(1, "accepted", 9, now) + "," + participant(2, "accepted", 2, now)
                + "," + participant(3, "invited", 0, now), now - 86400 * 4 - 3600);
        // The check-in 4 days and 1 hour after the start lies on day 5.
        assertEquals(5, challenge.getSeriesLengthForUser(challenge.getParticipants().get(0)));
        // A series of 2 stays 2 because it does not exceed the challenge's days so far.
        assertEquals(2, challenge.getSeriesLengthForUser(challenge.getParticipants().get(1)));
        // No check-ins give a series of 0.
        assertEquals(0, challenge.getSeriesLengthForUser(challenge.getParticipants().get(2)));
    }

    @Test
    public void sectionsSplitInvitationsActiveAndPast() throws Exception {
        HTUser ann = signIn("ann@example.com", "secret");
        String me = ann.getID();
        long now = System.currentTimeMillis() / 1000;
        ArrayList<HTModel> all = new ArrayList<>();
        // Each challenge has only the signed-in user as participant, so its current-user status is
        // the one set here.
        all.add(challengeFromJson(participant(Integer.parseInt(me), "invited", 0, now), now));
        all.add(challengeFromJson(participant(Integer.parseInt(me), "accepted", 0, now), now));
        all.add(challengeFromJson(participant(Integer.parseInt(me), "declined", 0, now), now));
        HTChallenge ended = challengeFromJson(participant(Integer.parseInt(me), "accepted", 0, now), now);
        // Setting an end date on an accepted challenge moves it to the past section, the same as a
        // decline.
        ended.setEndedAt(DateTime.now());
        all.add(ended);

        ArrayList<ArrayList<HTChallenge>> sections = HTChallengesFragment.splitIntoSections(all);
        // Invited goes to section 0, accepted to section 1, and declined and ended both go to
        // section 2.
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(sections.get(0).size(), sections.get(1).size(), sections.get(2).size()));
        assertEquals("invited", sections.get(0).get(0).getCurrentUserStatus());
        // Section 2 keeps input order: the declined challenge first, then the ended one with its
        // end date.
        assertNotNull(sections.get(2).get(1).getEndedAt());
    }
}
