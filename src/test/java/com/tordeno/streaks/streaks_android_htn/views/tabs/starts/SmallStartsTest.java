/*
 * Tests the way from browsing small starts to a committed streak under Robolectric against the
 * test server. Activities are built one at a time: since none is really launched by another, a
 * test takes the intent an activity started from its shadow, builds the next activity from it and
 * hands results back with receiveResult. Network work is awaited by polling until the connector's
 * queue is empty, and saved values are checked again through a fresh sign-in and refresh of the
 * commitments. One test changes the JVM's default time zone, which the field and the @After method
 * put back.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing small starts, a start's details, committing to one and its reminder. */
@RunWith(RobolectricTestRunner.class)
public class SmallStartsTest extends ServerTestSupport {

    /**
     * JUnit makes a new instance for each test, so this holds the zone in force before that test
     * began.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide; without this, later tests in the same run would keep
        // GMT-05:00.
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Cast without a check, so a missing id or a view of another kind fails the test with an
     * exception.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the details screen straight from an intent that carries the start under the key start,
     * skipping the browse screen.
     */
    private HTSmallStartActivity openDetails(HTSmallStart start) {
        return Robolectric.buildActivity(HTSmallStartActivity.class,
                new Intent(app(), HTSmallStartActivity.class).putExtra("start", start)).setup().get();
    }

    /**
     * Refreshes the cache first, then fails the test unless exactly one commitment came back.
     */
    private static HTCommitment onlyCommitment(HTUser user) {
        refresh(user.getCommitments());
        assertEquals(1, user.getCommitments().getAllCached().size());
        return (HTCommitment) user.getCommitments().getAllCached().get(0);
    }

    @Test
    public void browseShowsEachCategoryAndItsStarts() {
        signIn("ann@example.com", "secret");
        HTBrowseSmallStartActivity browse = Robolectric.buildActivity(HTBrowseSmallStartActivity.class).setup().get();
        ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null);
        // Four category pages; section 0 holds five starts and section 1 two, the first of those
        // in Eat.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(5, browse.getSectionValue(0).size());
        assertEquals(2, browse.getSectionValue(1).size());
        assertEquals("Eat", ((HTSmallStart) browse.getSectionValue(1).get(0)).getCategory());
        ListView firstPage = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        // The row at position 1 is built directly by the adapter, with no view to reuse.
        View row = firstPage.getAdapter().getView(1, null, firstPage);
        assertEquals("DRINK WATER", ((TextView) row.findViewById(R.id.smallStartHeaderText)).getText().toString());
        assertEquals("2 Active Tennesseans", ((TextView) row.findViewById(R.id.tnCountText)).getText().toString());
    }

    @Test
    public void detailsFetchTheActiveCountWhenTheStartHasNone() {
        // Two other users commit to Breathe Deeply before Ann signs in last, so she is the user
        // viewing the details.
        HTSmallStart breathe = start("Breathe Deeply");
        commit(signIn("ben@example.com", "secret"), breathe);
        commit(signIn("cara@example.com", "secret"), breathe);
        signIn("ann@example.com", "secret");

        HTSmallStartActivity details = openDetails(breathe);
        assertEquals("BREATHE DEEPLY", text(details, R.id.smallStartHeaderText));
        // The count is filled in some time after opening, so the test waits for any text before
        // comparing it.
        await(() -> text(details, R.id.activeTNText).length() > 0);
        assertEquals("3 Active Tennesseans", text(details, R.id.activeTNText));
    }

    @Test
    public void commitFromTheAddActionGainsACardOnMyStarts() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTTabActivity tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        ViewPager myStarts = (ViewPager) tabs.findViewById(R.id.myStartsPager);
        // The pager holds one page before the streak is added, so the new card makes two further
        // down.
        await(() -> myStarts.getAdapter().getCount() == 1);

        shadowOf(tabs).clickMenuItem(R.id.action_add);
        // Robolectric records the started intent instead of launching it, so the browse screen is
        // built from that intent by hand.
        ShadowActivity.IntentForResult toBrowse = shadowOf(tabs).getNextStartedActivityForResult();
        HTBrowseSmallStartActivity browse = Robolectric.buildActivity(HTBrowseSmallStartActivity.class, toBrowse.intent).setup().get();
        ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null);
        ListView firstPage = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        // Row 1 of the first page is Drink Water, the start the earlier browse test reads there.
        shadowOf(firstPage).performItemClick(1);

        ShadowActivity.IntentForResult toDetails = shadowOf(browse).getNextStartedActivityForResult();
        HTSmallStartActivity details = Robolectric.buildActivity(HTSmallStartActivity.class, toDetails.intent).setup().get();
        details.findViewById(R.id.addStreakButton).performClick();
        // Waiting for the queue to empty lets the commit reach the server before Done closes the
        // screen.
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        shadowOf(details).clickMenuItem(R.id.action_done);

        // The details result handed to browse makes browse finish, and browse's own result is then
        // passed on to the tabs.
        shadowOf(browse).receiveResult(toDetails.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(browse.isFinishing());
        shadowOf(tabs).receiveResult(toBrowse.intent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
        await(() -> myStarts.getAdapter().getCount() == 2);
        // The new card becomes current at position 0 and shows the start's name in capitals.
        assertEquals(0, myStarts.getCurrentItem());
        assertEquals("DRINK WATER", ((TextView) tabs.findViewById(R.id.startNameText)).getText().toString());
        // The server copy, read through a fresh sign-in, has one commitment and it is to Drink
        // Water.
        assertEquals("Drink Water", onlyCommitment(signIn("ann@example.com", "secret")).getStart().getName());

        // The same start again finds its card and adds no second one.
        tabs.startActivityForResult(new Intent(tabs, HTBrowseSmallStartActivity.class), 1);
        // Browse's earlier result is sent again under request code 1, the code this
        // startActivityForResult call used.
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(browse).getResultIntent());
        assertEquals(2, myStarts.getAdapter().getCount());
    }

    @Test
    public void theNineteenthStreakIsRefused() {
        HTUser ann = signIn("ann@example.com", "secret");
        HTSmallStart water = start("Drink Water");
        // Eighteen commitments are made first, so the add on the details screen is the nineteenth.
        for (int i = 0; i < 18; i++) {
            commit(ann, water);
        }
        HTSmallStartActivity details = openDetails(start("Breathe Deeply"));
        details.findViewById(R.id.addStreakButton).performClick();
        assertEquals("Please remove a small start from ‘My Streaks’ before attempting to add another", ShadowToast.getTextOfLatestToast());
        // The cache still holds 18, so the refused streak was never added locally.
        assertEquals(18, ann.getCommitments().getAllCached().size());
    }

    @Test
    public void aStreakTheServerDidNotSaveIsTakenOutAgain() {
        HTUser ann = signIn("ann@example.com", "secret");
        // Refreshing first fills the cache from the server before the add.
        refresh(ann.getCommitments());
        HTSmallStartActivity details = openDetails(start("Drink Water"));
        // With the server stopped, the commit cannot be saved.
        server.stop();
        details.findViewById(R.id.addStreakButton).performClick();
        // The empty queue means the failed request has been handled before the cache is read, and
        // the streak is no longer in it.
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        assertEquals(0, ann.getCommitments().getAllCached().size());
    }

    @Test
    public void aNewReminderTimeIsSavedInUtc() {
        // GMT-05:00 is five hours behind UTC, so a local time converts by adding five hours.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        refresh(signIn("ann@example.com", "secret").getCommitments());
        HTSmallStartActivity details = openDetails(start("Drink Water"));
        details.findViewById(R.id.addStreakButton).performClick();
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        // A new streak's reminder starts at 4:00PM local time.
        assertEquals("4:00PM", text(details, R.id.notificationsTimeButton));

        details.findViewById(R.id.notificationsTimeButton).performClick();
        await(() -> true);
        DialogFragment picker = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        // The picker is set to 9:40, yet the button shows 9:30AM, so the chosen minutes land on a
        // half-hour step.
        dialog.updateTime(9, 40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("9:30AM", text(details, R.id.notificationsTimeButton));
        // The test leaves by back and then waits for the queue, so the new time is saved before it
        // is read.
        details.onBackPressed();
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);

        // 9:30 in GMT-05:00 plus five hours gives 14:30:00 UTC, the value stored.
        assertEquals("14:30:00", onlyCommitment(signIn("ann@example.com", "secret")).getNotificationsTime());
    }

    @Test
    public void theDeclinedPushPromptTurnsTheNewStreaksRemindersOff() {
        refresh(signIn("ann@example.com", "secret").getCommitments());
        HTSmallStartActivity details = openDetails(start("Drink Water"));
        details.findViewById(R.id.addStreakButton).performClick();
        await(() -> NetworkConnector.getConnector().getNumberOfQueuedActions() == 0);
        // The reminder switch is off on screen right after committing.
        assertFalse(((SwitchButton) details.findViewById(R.id.switchNotification)).isChecked());

        HTCommitment saved = onlyCommitment(signIn("ann@example.com", "secret"));
        // The saved commitment has reminders off on the server as well, not only in the switch.
        assertFalse(saved.isNotificationsEnabled());
    }
}
