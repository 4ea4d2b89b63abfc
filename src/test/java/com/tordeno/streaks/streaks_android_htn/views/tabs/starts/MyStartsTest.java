/*
 * Drives the My Starts tab end to end under Robolectric against the test server from
 * ServerTestSupport. Each test signs a user in, commits to seeded starts, builds HTTabActivity,
 * then clicks views or menu items and waits with await until the screen settles. The small helpers
 * read views from the whole window, so views inside the tab's fragments are reached from the
 * activity. Tests that read counters first advance the main looper clock so delayed updates have
 * run, and two tests hold requests to catch states that a quick answer would pass through. The
 * last test checks HTCalendarMonth alone with fixed dates.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTCalendarMonth;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTCalendarView;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;
import com.tordeno.streaks.streaks_android_htn.views.tabs.profile.HTAwardedBadgeActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My Starts page: the streak cards and what they do, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MyStartsTest extends ServerTestSupport {

    /**
     * Waits until a streak card's not-checked-in layout has been inflated, so callers can click it
     * straight away.
     */
    private HTTabActivity openMyStarts() {
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        await(() -> tabs.findViewById(R.id.commitment_nocheckin_layout) != null);
        return tabs;
    }

    /**
     * The decor view holds every view in the window, including those inside the tab fragments, so
     * one lookup serves the whole screen.
     */
    private static View screen(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Casts without checking: a missing id gives a NullPointerException and a view that is not a
     * TextView a ClassCastException, and either one fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void checkInShowsTheDayAndCount() {
        HTUser ann = signIn("ann@example.com", "secret");
        commit(ann, start("Drink Water"));
        HTTabActivity tabs = openMyStarts();

        // Holding requests lets the test see the in-between checking-in state, which an immediate
        // answer would move past before the assertions ran.
        holdRequests();
        tabs.findViewById(R.id.commitment_nocheckin_layout).performClick();
        // The pre-check has answered and the check-in is on its way: no prompt to tap again.
        sendHeldRequests();
        assertFalse(shown(screen(tabs), R.id.commitment_nocheckin_layout));
        assertTrue(shown(screen(tabs), R.id.commitment_checkingin_layout));
        // Once released, the check-in itself can complete and the card can reach its checked-in
        // layout.
        releaseRequests();
        await(() -> shown(screen(tabs), R.id.commitment_checkedin_layout));
        // Advancing the main looper by a second runs updates posted with a delay, so the counters
        // below read their final values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", text(screen(tabs), R.id.daysCompletedText));
        assertEquals("+10", text(screen(tabs), R.id.heartViewInner));
        assertTrue(text(screen(tabs), R.id.checkedInDay).length() > 0);
        // The cached commitment is checked as well, so the check-in is recorded in the model and
        // not only on screen.
        assertTrue(((HTCommitment) ann.getCommitments().getAllCached().get(0)).hasCheckedInToday());
    }

    @Test
    public void missedDayOffersAPatchThatKeepsTheStreak() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTCommitment commitment = commit(ann, start("Drink Water"));
        // Moving the server clock back two days, checking in and moving forward again leaves a
        // check-in two days ago and none yesterday, so today's tap meets a missed day.
        server.advanceDays(-2);
        checkIn(commitment, false);
        server.advanceDays(2);
        HTTabActivity tabs = openMyStarts();

        tabs.findViewById(R.id.commitment_nocheckin_layout).performClick();
        // The offer appears only after the tap's request has answered, so the dialog is awaited
        // rather than read at once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog patch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Patch?", shadowOf(patch).getTitle().toString());
        patch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shown(screen(tabs), R.id.commitment_checkedin_layout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 2 rather than 1 shows the streak carried on over the missed day instead of starting
        // again.
        assertEquals("2", text(screen(tabs), R.id.daysCompletedText));
    }

    @Test
    public void statsButtonFlipsToTheCommunityNumbers() {
        HTUser ann = signIn("ann@example.com", "secret");
        commit(ann, start("Drink Water"));
        HTTabActivity tabs = openMyStarts();

        // The flip to the second child happens at once on the click, while the numbers on that
        // side load afterwards and are awaited.
        tabs.findViewById(R.id.statsButton).performClick();
        ViewFlipper flipper = (ViewFlipper) tabs.findViewById(R.id.flipperContainer);
        assertEquals(1, flipper.getDisplayedChild());
        // Ben's seeded streak on Drink Water is three days; Ann's new one has none yet.
        await(() -> text(screen(tabs), R.id.leaderDaysText).equals("3"));
        assertEquals("2", text(screen(tabs), R.id.averageDaysText));
        assertEquals("0", text(screen(tabs), R.id.personalBestText));

        tabs.findViewById(R.id.closeButton).performClick();
        // Close flips the card back to its first child.
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void deleteRemovesTheCurrentCard() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTSmallStart water = start("Drink Water");
        // Held requests keep the first refresh from answering, so the pager is still empty when
        // delete is chosen.
        holdRequests();
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        // Before the first refresh has filled the pager there is nothing to delete.
        shadowOf(tabs).clickMenuItem(R.id.action_delete);
        // No dialog shows the delete was ignored instead of asking to remove a card that does not
        // exist.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        releaseRequests();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.myStartsPager);
        await(() -> pager.getAdapter().getCount() == 1);

        // A streak whose save never came back has no card, and the card added next follows it.
        ann.getCommitments().addItem(new HTCommitment());
        commit(ann, water);
        // No activity result is delivered in this test, so the new commitment is handed to each My
        // Starts fragment directly.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HTMyStartsFragment) ((HTMyStartsFragment) fragment).handleNewCommitment(water.getID());
        }
        shadowOf(tabs).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty queue means the delete has been sent before the server is asked again.
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        // A fresh sign-in and refresh read the streaks back from the server instead of from ann's
        // cache.
        HTUser again = signIn("ann@example.com", "secret");
        refresh(again.getCommitments());
        assertEquals(0, again.getCommitments().getAllCached().size());
        // The pager ends with one page, as it had right after the first refresh.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void progressShowsTheMonthsUpToTheGoal() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTCommitment commitment = commit(ann, start("Drink Water"));
        checkIn(commitment, false);
        HTTabActivity tabs = openMyStarts();

        tabs.findViewById(R.id.progressButton).performClick();
        HTProgressActivity progress = follow(tabs, HTProgressActivity.class);
        ListView list = (ListView) progress.findViewById(R.id.listView);
        HTCalendarMonth first = (HTCalendarMonth) list.getAdapter().getItem(0);
        HTCalendarMonth last = (HTCalendarMonth) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertTrue(first.containsDay(new LocalDate()));
        // The goal is 35 days in a row: 34 days after a first check-in today.
        assertTrue(last.containsDay(new LocalDate().plusDays(34)));
        // Row 0 is the month of today's check-in, built by the adapter with no view to reuse.
        View row = list.getAdapter().getView(0, null, list);
        // The header is the month name and year in capitals, for example DECEMBER 2025.
        assertEquals((first.getName() + " " + first.getYear()).toUpperCase(), text(row, R.id.calendarHeaderText));
        // Each day is drawn inside the calendar's own bounds, whatever the canvas.
        for (float[] day : drawnText(row.findViewById(R.id.calendarView), 700, 500)) {
            assertTrue(day[0] < 700 && day[1] < 500);
        }
        // Built with a style, the calendar draws its goal marker too.
        HTCalendarView styled = new HTCalendarView(progress, null, 0);
        HashMap<String, LocalDate> goal = new HashMap<>();
        goal.put("goal", new LocalDate());
        styled.setGridCellAdapterToCalendar(first, new ArrayList<LocalDate>(), goal);
        assertFalse(drawnText(styled, 700, 500).isEmpty());
    }

    @Test
    public void firstCheckInOpensTheBadgeItEarned() {
        HTUser ann = signIn("ann@example.com", "secret");
        commit(ann, start("Walk Ten Minutes"));
        HTTabActivity tabs = openMyStarts();

        tabs.findViewById(R.id.commitment_nocheckin_layout).performClick();
        await(() -> shown(screen(tabs), R.id.commitment_checkedin_layout));
        // Three seconds on the main looper let the delayed start of the badge screen happen before
        // it is followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        HTAwardedBadgeActivity badge = follow(tabs, HTAwardedBadgeActivity.class);
        // A first check-in on Walk Ten Minutes earns the badge shown here.
        assertEquals("FIRST STEP", text(screen(badge), R.id.badgeName));
        assertEquals("Way to go!", text(screen(badge), R.id.badgeExclamation));
    }

    @Test
    public void calendarMonthsStepAcrossTheYear() {
        // The 17th is mid-month, yet the month found starts on the 1st.
        HTCalendarMonth december = HTCalendarMonth.monthForLocalDate(new LocalDate(2025, 12, 17));
        assertEquals(12, december.getMonth());
        assertEquals(new LocalDate(2025, 12, 1), december.getFirstDate());
        assertTrue(december.containsDay(new LocalDate(2025, 12, 31)));
        // The same day a year earlier is outside, so containsDay compares the year as well.
        assertFalse(december.containsDay(new LocalDate(2024, 12, 31)));
        // isBefore is false for the 31st, a day inside the month, and true for 1 January 2026, the
        // first day after it.
        assertFalse(december.isBefore(new LocalDate(2025, 12, 31)));
        assertTrue(december.isBefore(new LocalDate(2026, 1, 1)));
        // Stepping on from December rolls both fields: month 12 to 1 and year 2025 to 2026.
        HTCalendarMonth january = december.getNextMonth();
        assertEquals(2026, january.getYear());
        assertEquals(1, january.getMonth());
    }
}
