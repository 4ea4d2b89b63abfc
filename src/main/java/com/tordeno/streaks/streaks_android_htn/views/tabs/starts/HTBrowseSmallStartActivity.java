/*
 * Loads the small starts from the "starts/all" collection, groups them into tabs by lowercased
 * category plus an "all" tab, and shows one list page per tab in a ViewPager with a sliding tab
 * strip. onCreate builds the views and the adapter, then refreshStarts fetches the data. The
 * adapter is attached only in the successful callback, after the shared sections map is filled,
 * because the adapter and its pages read that map. Each page view calls back into getSectionValue
 * with its pager position to get its list. A challenge passed in the intent changes what a tapped
 * start does, and a "scrollToStart" result from the start screen (request code 1) is passed back
 * to this activity's caller.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTChallenge;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTBrowseSmallStartActivity extends HTBaseActivity {

    /**
     * Collection behind every tab; refreshStarts replaces it, and getStarts/setStarts expose it.
     */
    private HTModelCollection starts;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Tab key mapped to its starts, kept in case-insensitive key order; pager position i maps to
     * the i-th entry, which is why the insertion-ordered LinkedHashMap is used. It stays null
     * until the first successful refresh.
     */
    private LinkedHashMap<String, ArrayList<HTModel>> sections;
    /**
     * Same object as this, kept so the anonymous listeners and the adapter can reach the activity.
     */
    private HTBrowseSmallStartActivity mActivity;
    private Context mContext;
    /**
     * Spinner that showProgress swaps with the pager while the collection loads.
     */
    private View mProgressView;

    /**
     * Taken from the "challenge" extra; pages read it directly when a row is tapped, and null
     * means the screen was opened without a challenge.
     */
    protected HTChallenge challenge;
    private PagerSlidingTabStrip mTabs;

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browse_small_start);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity = this;
        mContext = this;

        // Get the ViewPager and set up its adapter
        mProgressView = findViewById(R.id.browse_start_progress);
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The adapter is created here but attached to the pager only after sections is filled,
        // since getCount reads sections.
        mPagerAdapter = new BrowseSmallStartsPagerAdapter(mActivity);

        mTabs.setAllCaps(true);
        mTabs.setIndicatorColorResource(R.color.ht_green);
        mTabs.setBackgroundColor(Color.parseColor("#f3f3f3"));
        mTabs.setShouldExpand(false);
        mTabs.setTabBackground(R.drawable.tab_default_selector);
        mTabs.setTabPaddingLeftRight(Utilities.getDensityPixels(29, mContext));

        // Whether this extra is present decides both the title and, through the challenge field,
        // what tapping a start does.
        if(getIntent().hasExtra("challenge")) {
            challenge = getIntent().getParcelableExtra("challenge");
            mActivity.setTitle("Select a Start");
        }
        else {
            mActivity.setTitle("Add Small Start");
        }

        // The pager stays without an adapter until this load's callback succeeds.
        refreshStarts();
    }

    private void refreshStarts() {
        // The pager is hidden and the spinner shown until the callback below calls
        // showProgress(false).
        showProgress(true);

        // A new collection on each call, so results from an earlier load are dropped.
        starts  = new HTModelCollection("starts/all", HTSmallStart.class);
        starts.refreshWithListener(new HTModelCollection.RefreshListener() {
            @Override
            public void onCompletion(boolean success) {

                // On failure sections and the adapter are left untouched and only the spinner is
                // hidden.
                if(success) {
                    Log.d("",starts.toString());

                    // Group the starts by category
                    HashMap<String, ArrayList<HTModel>> unsortedSections = new HashMap<String, ArrayList<HTModel>>();
                    // The "all" tab gets a copy of the list returned by getAll(). Each start also
                    // lands in its own category tab, so every start appears twice. A category that
                    // lowercases to "all" is appended to that copy, not to the collection.
                    unsortedSections.put("all", new ArrayList<HTModel>(starts.getAll()));

                    for(HTModel obj : starts.getAll()) {
                        HTSmallStart start = (HTSmallStart) obj;

                        // Keys are lowercased so "Food" and "food" share one tab; getPageTitle
                        // uppercases them for display. Example: categories Food, food and Sleep
                        // give tabs all (3 starts), food (2) and sleep (1).
                        String key = start.getCategory().toLowerCase();
                        ArrayList<HTModel> localStarts = unsortedSections.get(key);

                        if(localStarts == null) {
                            localStarts = new ArrayList<HTModel>();
                            unsortedSections.put(key, localStarts);
                        }

                        localStarts.add(start);
                    }

                    // Sort the sections by key
                    List<Map.Entry<String,ArrayList<HTModel>>> entries = new ArrayList<Map.Entry<String,ArrayList<HTModel>>>(unsortedSections.entrySet());
                    // Keys are already lowercase, so this is plain alphabetical order, and "all"
                    // falls wherever the alphabet puts it: after "active" but before "food".
                    Collections.sort(entries, new Comparator<Map.Entry<String,ArrayList<HTModel>>>() {
                            @Override
                            public int compare(Map.Entry<String,ArrayList<HTModel>> a, Map.Entry<String,ArrayList<HTModel>> b){
                                return a.getKey().compareToIgnoreCase(b.getKey());
                            }
                    });

                    // Copying the sorted entries into a LinkedHashMap keeps that order for the
                    // position lookups in getSectionEntry.
                    sections = new LinkedHashMap<String, ArrayList<HTModel>>();
                    for (Map.Entry<String,ArrayList<HTModel>> entry : entries) {
                        sections.put(entry.getKey(), entry.getValue());
                    }

                    // Attaching the adapter makes the pager build its pages, each reading its list
                    // through getSectionValue; the tab strip then takes its titles from
                    // getPageTitle.
                    mPager.setAdapter(mPagerAdapter);
                    mTabs.setViewPager(mPager);
                }

                // Runs whether or not the load succeeded.
                showProgress(false);
            }
        });
    }

    public HTModelCollection getStarts() {
        return starts;
    }

    public void setStarts(HTModelCollection starts) {
        this.starts = starts;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Only finishes; no result is set here.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the screen just like back.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //---------------------------------------------------------------------------------------------

    private Map.Entry<String, ArrayList<HTModel>> getSectionEntry(int index) {

        // Walks the entries in order until the counter reaches index, so a lookup costs time in
        // proportion to index. It returns null for a negative index or one past the last section.
        // Example: with keys all, food and sleep, index 2 returns the sleep entry.
        int i = 0;
        Map.Entry<String, ArrayList<HTModel>> sectionEntry = null;

        for(Map.Entry<String, ArrayList<HTModel>> entry : sections.entrySet()) {

            if(i++ == index) {
                sectionEntry = entry;
                break;
            }
        }

        return sectionEntry;
    }

    /**
     * Page views pass their pager position here; null means no section exists at that index.
     */
    public ArrayList<HTModel> getSectionValue(int index) {
        Map.Entry<String, ArrayList<HTModel>> sectionEntry = getSectionEntry(index);
        return (sectionEntry == null) ? null : sectionEntry.getValue();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1, used by a page when there is no challenge, is handled. Its
        // "scrollToStart" id is handed on unchanged to this activity's caller before the activity
        // closes, and other codes fall through.
        if (data != null) {
            switch (requestCode) {
                case 1:
                    if(data.hasExtra("scrollToStart")) {
                        String startID = data.getStringExtra("scrollToStart");

                        Intent intent = new Intent();
                        intent.putExtra("scrollToStart", startID);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    }
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {

        // From API 13 the pager and spinner cross-fade over the system short animation time; older
        // versions just switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts, and the end listener sets the same value
            // again once the fade finishes.
            mPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mPager.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    mPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    /**
     * The pager adapter, which provides the page views for each of the
     * small starts pages.
     */

    private class BrowseSmallStartsPagerAdapter extends PagerAdapter {

        /**
         * The outer activity, passed to each page so it can read the section lists and the
         * challenge.
         */
        private HTBrowseSmallStartActivity mActivity;

        public BrowseSmallStartsPagerAdapter(HTBrowseSmallStartActivity activity) {
            mActivity = activity;
        }

        @Override
        public Object instantiateItem(ViewGroup pagerContainer, int position) {

            // The position becomes the page's filter index, tying the page to the position-th
            // section entry.
            HTBrowseSmallStartView startView = new HTBrowseSmallStartView(mActivity, position);
            // A new view per position; destroyItem removes it again, and isViewFromObject compares
            // by identity because the view itself is the page key.
            pagerContainer.addView(startView, 0);
            return startView;
        }

        @Override
        public int getCount() {
            // Reads sections, which is why the adapter is attached only after refreshStarts fills
            // it.
            return sections.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Map.Entry<String, ArrayList<HTModel>> sectionEntry = getSectionEntry(position);
            return sectionEntry.getKey().toUpperCase();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            container.removeView(view);
        }
    }
}
