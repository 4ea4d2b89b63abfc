/*
 * Drives the friend-finding pages inside the tab activity against the local server. A fake
 * contacts provider supplies the address book, openPage signs in and selects a tab, and the row
 * helpers read the list through its adapter or from the views on screen. Tests type into search,
 * click row and overlay buttons, then await server state or list content. The contacts test must
 * register the provider before the page opens and must grant the permission before it sends the
 * permission result to the fragment.
 */
package com.tordeno.streaks.streaks_android_htn.views.friends;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.ServerTestSupport;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTFindFriendsBaseAdapter;
import com.tordeno.streaks.streaks_android_htn.views.tabs.HTTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FRIENDS, CONTACTS and FACEBOOK pages against the local server. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest extends ServerTestSupport {

    /** The phone's address book for these tests: two people on the server and one who is not. */
    public static class Contacts extends ContentProvider {
        /**
         * Each person is id, display name, phone and email; an empty string means that detail is
         * missing.
         */
        private static final String[][] PEOPLE = {
                {"1", "Ben at work", "615-555-0102", ""},
                {"2", "Cara", "", "cara@example.com"},
                {"3", "Zed Nobody", "(615) 555-9999", ""}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor uses the caller's projection, so these rows assume it lists the columns
            // in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] person : PEOPLE) {
                // A contacts query lists everybody, with a has-phone flag of "1" or "0"; a phone
                // or email query returns only the matching contact's value, taken from args[0].
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    cursor.addRow(new Object[]{person[0], person[1], person[2].isEmpty() ? "0" : "1", null});
                } else if (person[0].equals(args[0])) {
                    String value = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? person[2] : person[3];
                    // An empty value adds no row, so a contact without a phone or without an email
                    // yields an empty cursor for that kind.
                    if (!value.isEmpty()) cursor.addRow(new Object[]{value});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private HTTabActivity tabs;

    private HTFindFriendsBaseView openPage(int page) {
        signIn("ann@example.com", "secret");
        // The tab activity is built after sign-in, so its pages start with a current user.
        tabs = Robolectric.buildActivity(HTTabActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(page);
        // The condition already holds, so this call only gives pending work its chance to run
        // before the fragments are searched.
        await(() -> true);
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            // The fragment's "page" argument is relative to the friends tab, so the tab index is
            // shifted before the comparison.
            if (fragment instanceof HTFindFriendsFragment && fragment.getArguments().getInt("page") == page - HTTabActivity.PAGE_FRIENDS) {
                View view = fragment.getView();
                // The page view is either the fragment's root or the first child of that root.
                return (HTFindFriendsBaseView) (view instanceof HTFindFriendsBaseView ? view : ((android.view.ViewGroup) view).getChildAt(0));
            }
        }
        throw new AssertionError("page " + page);
    }

    private static ListView list(HTFindFriendsBaseView page) {
        return (ListView) page.findViewById(android.R.id.list);
    }

    /** Rows as their text: headers as they show, people by name. */
    private static List<String> rows(HTFindFriendsBaseView page) {
        List<String> rows = new ArrayList<>();
        ListView list = list(page);
        if (list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.textSeparator);
            if (text == null) text = (TextView) row.findViewById(R.id.userNameText);
            if (text.getVisibility() == View.VISIBLE) rows.add(text.getText().toString());
        }
        return rows;
    }

    /**
     * The button comes from a freshly built row, not the one on screen, and the method throws when
     * no row has that name.
     */
    private static View rowButton(HTFindFriendsBaseView page, String name) {
        ListView list = list(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.userNameText);
            if (text != null && text.getText().toString().equals(name)) return row.findViewById(R.id.actionButton);
        }
        throw new AssertionError(name);
    }

    /**
     * Reads only rows laid out on screen, unlike rowButton; it returns null when the row is not
     * showing.
     */
    private static String shownButtonText(HTFindFriendsBaseView page, String name) {
        ListView list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.userNameText);
            if (text != null && text.getText().toString().equals(name)) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.actionButton)).getText().toString();
            }
        }
        return null;
    }

    private static boolean overlayShows(HTFindFriendsBaseView page, String text) {
        return page.findViewById(R.id.overlayLayout).getVisibility() == View.VISIBLE
                && ((TextView) page.findViewById(R.id.overlayText)).getText().toString().equals(text);
    }

    @Test
    public void nearbyThenSearchListTheRightPeople() {
        HTFindFriendsBaseView friends = openPage(HTTabActivity.PAGE_FRIENDS);
        await(() -> rows(friends).contains("Ben Cole"));
        // The nearby list has two visible rows.
        assertEquals(2, rows(friends).size());

        ((EditText) friends.findViewById(R.id.searchText)).setText("ca");
        // After two letters Ben Cole is still listed; the longer query brings the search results
        // heading and the match.
        assertTrue(rows(friends).contains("Ben Cole"));
        ((EditText) friends.findViewById(R.id.searchText)).setText("cara");
        await(() -> rows(friends).contains("Cara Diaz"));
        assertTrue(rows(friends).contains("SEARCH RESULTS"));

        // A search that fails stops the spinner.
        server.stop();
        ((EditText) friends.findViewById(R.id.searchText)).setText("dan");
        await(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed search's toast the progress view is gone.
        assertEquals(View.GONE, friends.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void followThenUnfollowFromTheList() {
        HTFindFriendsBaseView friends = openPage(HTTabActivity.PAGE_FRIENDS);
        ((EditText) friends.findViewById(R.id.searchText)).setText("diaz");
        await(() -> rows(friends).contains("Cara Diaz"));

        View follow = rowButton(friends, "Cara Diaz");
        assertEquals("FOLLOW", ((TextView) follow).getText().toString());
        follow.performClick();
        // The server, not the button, is checked first; a row built again afterwards must read
        // FOLLOWING, and clicking it must unfollow.
        await(() -> followingOnServer().contains("Cara"));
        assertEquals("FOLLOWING", ((TextView) rowButton(friends, "Cara Diaz")).getText().toString());
        rowButton(friends, "Cara Diaz").performClick();
        await(() -> !followingOnServer().contains("Cara"));
    }

    @Test
    public void contactsOnTheServerCanBeFollowedAndTheOthersInvited() {
        // The provider is registered under the contacts authority before the page opens, so the
        // page reads these rows.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        HTFindFriendsBaseView contacts = openPage(HTTabActivity.PAGE_CONTACTS);
        assertTrue(overlayShows(contacts, "You need to allow Streaks to access your Contacts."));

        // "Grant Access" asks for the permission; granted, the page reads the address book.
        contacts.findViewById(R.id.overlayButton).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is handed to the fragment directly with request code 1, after the permission
        // is granted.
        contactsFragment().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once access is granted the page shows a new view, so the list is read from the
        // fragment's current child.
        HTFindFriendsBaseView reading = (HTFindFriendsBaseView) ((android.view.ViewGroup) contactsFragment().getView()).getChildAt(0);
        await(() -> rows(reading).contains("ZED NOBODY "));
        // Ben matches by phone and Cara by email; Zed, not on the server, appears under the invite
        // heading in capitals with a trailing space.
        assertEquals("[CONTACTS USING STREAKS, Ben Cole, Cara Diaz, INVITE TO USE STREAKS, ZED NOBODY ]", rows(reading).toString());

        rowButton(reading, "Cara Diaz").performClick();
        await(() -> followingOnServer().contains("Cara"));
        rowButton(reading, "ZED NOBODY ").performClick();
        // The invite opens a chooser whose inner intent sends an SMS to the phone number exactly
        // as the address book stores it.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:(615) 555-9999", sms.getDataString());
    }

    /**
     * Finds the contacts fragment by its page argument; the lookup throws if it is missing.
     */
    private Fragment contactsFragment() {
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HTFindFriendsFragment && fragment.getArguments().getInt("page") == HTFindFriendsFragment.PAGE_CONTACTS) {
                return fragment;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void facebookFriendsShowAfterConnecting() {
        HTFindFriendsBaseView facebook = openPage(HTTabActivity.PAGE_FACEBOOK);
        assertTrue(overlayShows(facebook, "You need to allow Streaks to access your Facebook friend list."));
        facebook.findViewById(R.id.overlayButton).performClick();
        await(() -> rows(facebook).contains("Cara Diaz"));
        assertEquals("[YOUR FACEBOOK FRIENDS USING STREAKS, Ben Cole, Cara Diaz]", rows(facebook).toString());
        // The row on screen turns to FOLLOWING once the following list (Ann follows Ben) has loaded.
        await(() -> "FOLLOWING".equals(shownButtonText(facebook, "Ben Cole")));
        assertTrue(list(facebook).getAdapter() instanceof HTFindFriendsBaseAdapter);
    }

    @Test
    public void facebookInviteGivesMailAReadableBody() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "ComposeActivity";
        // A mail app is registered for plain-text sends so that the share chooser has a mail
        // target.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        HTFindFriendsBaseView facebook = openPage(HTTabActivity.PAGE_FACEBOOK);
        // The button's action when none of the friends uses the app yet.
        View invite = facebook.findViewById(R.id.overlayButton);
        // Setting this tag switches the overlay button to the share action.
        invite.setTag("ACTION_SHARE");
        invite.performClick();
        Intent toMail = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The body has a CRLF before the link.
        assertEquals("Get healthier with me! Try the Streaks for Small Starts app: \r\nhttp://install-link.example/install",
                toMail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
