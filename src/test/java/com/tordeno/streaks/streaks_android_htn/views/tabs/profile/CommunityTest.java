/*
 * Robolectric tests of the community feed, high fives and the user details screen, signed in
 * against the local server. The feed is found among the tab pager's pages and turned into "first
 * name: body" rows. Tests locate a row by its text, then click views taken from the adapter's
 * getView at that position. The server is read back afterwards to confirm each action. Who is
 * signed in decides which feed, profile and following list each test sees.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.profile;

import android.content.Intent;
import android.text.Html;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTActivity;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTWorldActivityAdapter;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community feed with high fives, and a user's details, with a second user who shares activity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends ServerTestSupport {

    /**
     * Paging to the activity tab creates its list asynchronously. The wait holds until the list
     * exists and has at least one row.
     */
    private ListView openFeed(HTTabActivity tabs) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(HTTabActivity.PAGE_ACTIVITY);
        await(() -> feedList(tabs) != null && feedList(tabs).getAdapter().getCount() > 0);
        return feedList(tabs);
    }

    private static ListView feedList(HTTabActivity tabs) {
        // Each pager page has its own android.R.id.list, so the feed is picked by its adapter
        // type. It returns null while the feed page is not yet created.
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = pager.getChildAt(i).findViewById(android.R.id.list);
            if (list instanceof ListView && ((ListView) list).getAdapter() instanceof HTWorldActivityAdapter) {
                return (ListView) list;
            }
        }
        return null;
    }

    /** The feed's rows as "name: body", and the position of the first row by that name. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        HTWorldActivityAdapter adapter = (HTWorldActivityAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCountForSection(0); i++) {
            HTActivity activity = (HTActivity) adapter.getItem(0, i);
            // Html.fromHtml strips the body's markup, so rows compare as plain text.
            rows.add(activity.getUser().getFirstName() + ": " + Html.fromHtml(activity.getBody()));
        }
        return rows;
    }

    private static int firstRowOf(ListView list, String prefix) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // The +1 turns an index within section 0 into a list position, one past the row ahead
            // of the section's items. Callers undo it with getItem(0, row - 1). A prefix with no
            // match throws an AssertionError naming it.
            if (rows.get(i).startsWith(prefix)) return i + 1;
        }
        throw new AssertionError(prefix);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsTheActivityOfPeopleWhoShareIt() {
        signIn("ann@example.com", "secret");
        ListView feed = openFeed(Robolectric.buildActivity(HTTabActivity.class).setup().get());
        List<String> rows = rows(feed);
        assertTrue(rows.contains("Cara: Cara Diaz checked in to Take the Stairs: day 2"));
        assertTrue(rows.contains("Ben: Ben Cole earned the First Step badge for Drink Water"));
        // Dan's activity must not appear, although other people's does.
        for (String row : rows) {
            assertFalse(row.startsWith("Dan"));
        }
    }

    @Test
    public void aHighFiveCountsOnceAndShowsAsGiven() {
        signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        ListView feed = openFeed(tabs);
        int row = firstRowOf(feed, "Cara: Cara Diaz checked in to Take the Stairs: day 2");
        // The button comes from a freshly bound view, but the click acts on the activity behind
        // that row.
        feed.getAdapter().getView(row, null, feed).findViewById(R.id.highFiveButton).performClick();

        // Binding the row again right after the click already shows the count and hides the
        // button.
        View bound = feed.getAdapter().getView(row, null, feed);
        assertEquals("1 High-Five Given", text(bound, R.id.highFiveCount));
        assertEquals(View.GONE, bound.findViewById(R.id.highFiveButton).getVisibility());
        // Ann's high five also earns her a badge, whose screen opens once the server answers.
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        HTAwardedBadgeActivity badge = follow(tabs, HTAwardedBadgeActivity.class);
        assertEquals("HIGH FIVER", text(badge.getWindow().getDecorView(), R.id.badgeName));

        HTModelCollection fresh = new HTModelCollection("activity", HTActivity.class);
        refresh(fresh);
        // The activity is looked up by id in a fresh server load, so count and given-state come
        // from the server, not the feed's copy.
        HTActivity onServer = (HTActivity) fresh.getObjectWithID(((HTActivity) ((HTWorldActivityAdapter) feed.getAdapter()).getItem(0, row - 1)).getID());
        assertEquals(1, onServer.getHighFiveCount());
        assertTrue(onServer.isHighFiveGiven());
    }

    @Test
    public void aRefusedHighFiveIsTakenBack() {
        signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        ListView feed = openFeed(tabs);
        int row = firstRowOf(feed, "Cara: Cara Diaz checked in to Take the Stairs: day 2");
        HTActivity cara = (HTActivity) ((HTWorldActivityAdapter) feed.getAdapter()).getItem(0, row - 1);
        final boolean[] given = new boolean[1];
        // The same activity as another copy gets a high five first, so the feed's copy is refused.
        new HTActivity(new org.json.JSONObject()) {{ setID(cara.getID()); }}.giveHighFiveWithListener(app(), (ok, a) -> given[0] = true);
        await(() -> given[0]);

        feed.getAdapter().getView(row, null, feed).findViewById(R.id.highFiveButton).performClick();
        // The feed's copy shows the high five as given until the refusal comes back, then drops
        // it.
        await(() -> !cara.isHighFiveGiven());
        assertEquals("0", text(feed.getAdapter().getView(row, null, feed), R.id.highFiveCount));
    }

    @Test
    public void aHighFiveOnAProfilesBadgeRow() {
        // Cara's first high five earns her the High Fiver badge, which has no start.
        HTUser me = signIn("cara@example.com", "secret");
        HTModelCollection feed = new HTModelCollection("activity", HTActivity.class);
        refresh(feed);
        HTActivity other = (HTActivity) feed.getAllCached().get(0);
        // Skips Cara's own activity, since she high-fives someone else's. If every row were hers,
        // the index would run past the end and throw.
        for (int i = 1; other.getUser().getID().equals(me.getID()); i++) {
            other = (HTActivity) feed.getAllCached().get(i);
        }
        final boolean[] given = new boolean[1];
        // given records whether the high five succeeded, so the wait needs a success.
        other.giveHighFiveWithListener(app(), (ok, a) -> given[0] = ok);
        await(() -> given[0]);

        signIn("ben@example.com", "secret");
        HTModelCollection found = new HTModelCollection("users/search?query=cara@example.com", HTUser.class);
        refresh(found);
        HTUserDetailsActivity cara = openDetails((HTUser) found.getAllCached().get(0));
        ListView list = (ListView) cara.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() > 0);
        // The first row of Cara's profile is the High Fiver badge, with no start.
        assertNull(((HTActivity) list.getAdapter().getItem(0)).getStart());
        list.getAdapter().getView(0, null, list).findViewById(R.id.highFiveButton).performClick();
        assertEquals("1 High-Five Given", text(list.getAdapter().getView(0, null, list), R.id.highFiveCount));
    }

    @Test
    public void followAndUnfollowFromADetailsScreen() {
        signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        ListView feed = openFeed(tabs);
        int row = firstRowOf(feed, "Cara:");
        feed.getAdapter().getView(row, null, feed).findViewById(R.id.userInfoContainer).performClick();
        HTUserDetailsActivity cara = follow(tabs, HTUserDetailsActivity.class);
        View follow = cara.findViewById(R.id.userDetailsFollowButton);
        // The button shows "FOLLOW" only once the profile has loaded whether Ann follows Cara.
        await(() -> "FOLLOW".equals(((TextView) follow).getText().toString()));

        follow.performClick();
        // The label flips at once on click, while the server catches up within the wait that
        // follows.
        assertEquals("FOLLOWING", ((TextView) follow).getText().toString());
        await(() -> followingOnServer().contains("Cara"));
        follow.performClick();
        assertEquals("FOLLOW", ((TextView) follow).getText().toString());
        await(() -> !followingOnServer().contains("Cara"));
        // After unfollowing, one followed user remains: the one Ann already followed.
        assertEquals(1, followingOnServer().size());
    }

    private HTUserDetailsActivity openBen() {
        signIn("ann@example.com", "secret");
        // The following list belongs to the signed-in user. Its first entry is the one the tests
        // use as Ben.
        HTModelCollection following = new HTModelCollection("users/" + com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector.getConnector().getUser().getID() + "/following", HTUser.class);
        refresh(following);
        return openDetails((HTUser) following.getAllCached().get(0));
    }

    private HTUserDetailsActivity openDetails(HTUser user) {
        return Robolectric.buildActivity(HTUserDetailsActivity.class,
                new Intent(app(), HTUserDetailsActivity.class).putExtra("user", user)).setup().get();
    }

    @Test
    public void statsRowsShowTheServersNumbers() {
        // Ben's second streak has no day yet: his average is 1.5 days, shown rounded up.
        commit(signIn("ben@example.com", "secret"), start("Take the Stairs"));
        HTUserDetailsActivity ben = openBen();
        ben.findViewById(R.id.userDetailsStatsTab).performClick();
        // The tabs swap the adapter of one ListView. The wait is for the stats adapter to be set.
        ListView list = (ListView) ben.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        ListAdapter stats = list.getAdapter();
        View longest = stats.getView(1, null, list);
        assertEquals("LONGEST STREAK", text(longest, R.id.statPrimaryText));
        assertEquals("Drink Water", text(longest, R.id.statSecondaryText));
        assertEquals("3", text(longest, R.id.statCountText));
        // Rows are read by position: row 1 is the longest streak, and rows 0, 3 and 6 hold other
        // counts from the server.
        assertEquals("2", text(stats.getView(3, null, list), R.id.statCountText));
        assertEquals("1", text(stats.getView(6, null, list), R.id.statCountText));
        assertEquals("0", text(stats.getView(0, null, list), R.id.statCountText));
    }

    @Test
    public void statsRowsReadZeroWithNoStreaks() {
        // Dan opens his own details, with no streaks.
        HTUserDetailsActivity dan = openDetails(signIn("dan@example.com", "secret"));
        dan.findViewById(R.id.userDetailsStatsTab).performClick();
        ListView list = (ListView) dan.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        View longest = list.getAdapter().getView(1, null, list);
        assertEquals("LONGEST STREAK", text(longest, R.id.statPrimaryText));
        assertEquals("0", text(longest, R.id.statCountText));
        assertEquals("SHORTEST STREAK", text(list.getAdapter().getView(2, null, list), R.id.statPrimaryText));
    }

    @Test
    public void badgesListTheBadgesEarned() {
        HTUserDetailsActivity ben = openBen();
        ben.findViewById(R.id.userDetailsBadgesTab).performClick();
        ListView list = (ListView) ben.findViewById(android.R.id.list);
        // The badges tab shows one row. The followers tab then reuses the same list with two rows,
        // Ann's in row 1.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("FIRST STEP", text(list.getAdapter().getView(0, null, list), R.id.badgeNameText));

        ben.findViewById(R.id.userDetailsFollowersTab).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ann Lee", text(list.getAdapter().getView(1, null, list), R.id.userNameText));
    }

    @Test
    public void theMenuOpensTheUsersOwnProfile() {
        signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        shadowOf(tabs).clickMenuItem(R.id.action_profile);
        HTUserDetailsActivity me = follow(tabs, HTUserDetailsActivity.class);
        assertEquals("Ann Lee", text(me.getWindow().getDecorView(), R.id.userDetailsName));
        // On the user's own profile the follow button is hidden.
        assertEquals(View.GONE, me.findViewById(R.id.userDetailsFollowButton).getVisibility());
    }
}
