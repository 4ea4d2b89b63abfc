/*
 * Builds one find-friends page chosen by the "page" argument set in newInstance. PAGE_FRIENDS gets
 * the users view, PAGE_FACEBOOK gets the Facebook view, and any other value gets a container
 * holding the contacts view. The contacts path checks READ_CONTACTS each time it builds that view,
 * records a denial through HTUser, wires the overlay button to request the permission, and
 * rebuilds the view once a grant arrives.
 */
package com.tordeno.streaks.streaks_android_htn.views.friends;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.HTBaseFragment;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;

/**
 * A page of the tabs that holds one of the find-friends views: people near me and search, phone
 * contacts, or Facebook friends. The contacts page asks for READ_CONTACTS when its "Grant Access"
 * button is pressed and reads the contacts once it is granted.
 */
public class HTFindFriendsFragment extends HTBaseFragment {

    public static final int PAGE_FRIENDS = 0;
    public static final int PAGE_CONTACTS = 1;
    public static final int PAGE_FACEBOOK = 2;
    private static final String ARG_PAGE = "page";
    /**
     * The request code matched in onRequestPermissionsResult; only the contacts request uses it.
     */
    private static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Set only on the contacts page; it stays null on the other pages.
     */
    private FrameLayout mContainer;

    public static HTFindFriendsFragment newInstance(int page) {
        HTFindFriendsFragment fragment = new HTFindFriendsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HTBaseActivity activity = (HTBaseActivity) getActivity();
        int page = getArguments().getInt(ARG_PAGE);
        if (page == PAGE_FRIENDS) {
            return new HTFindFriendsUsersView(activity, page);
        } else if (page == PAGE_FACEBOOK) {
            return new HTFindFriendsFacebookView(activity, page);
        }
        // The contacts view sits in a container so that showContacts can swap in a fresh one after
        // the permission is granted.
        mContainer = new FrameLayout(activity);
        showContacts();
        return mContainer;
    }

    private boolean canReadContacts() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void showContacts() {
        // Without the system permission the page offers "Grant Access", which asks for it.
        if (!canReadContacts()) {
            HTUser.setHasGrantedContactPermission(false, getActivity());
        }
        HTFindFriendsContactsView contactsView = new HTFindFriendsContactsView((HTBaseActivity) getActivity(), PAGE_CONTACTS);
        if (!canReadContacts()) {
            contactsView.mOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fragment.requestPermissions routes the answer to this fragment's
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                }
            });
        }
        // Removing the old view first keeps the container at one contacts view when showContacts
        // runs again after a grant.
        mContainer.removeAllViews();
        mContainer.addView(contactsView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result as when the request is interrupted, changes nothing, so the
        // Grant Access view stays.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            HTUser.setHasGrantedContactPermission(true, getActivity());
            showContacts();
        }
    }
}
