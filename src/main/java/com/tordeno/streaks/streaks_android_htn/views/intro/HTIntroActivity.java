/*
 * Shows the instruction pages in a ViewPager, one per entry of the intro_titles array, with each
 * page's text taken by the same index from intro_texts, and binds a circle indicator to the pager.
 * The page shown first comes from the "currentTab" extra and defaults to the first page. The
 * dismiss button returns RESULT_OK with "firstTimeIntroDismissed" set to true.
 */
package com.tordeno.streaks.streaks_android_htn.views.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The app's instructions, one page per tab. The "currentTab" extra picks the page shown first;
 * dismissing returns "firstTimeIntroDismissed".
 */
public class HTIntroActivity extends HTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        getSupportActionBar().hide();

        // intro_texts needs at least as many entries as intro_titles, because the page count comes
        // from the titles and each page reads its text by the same index.
        final String[] titles = getResources().getStringArray(R.array.intro_titles);
        final String[] texts = getResources().getStringArray(R.array.intro_texts);
        ViewPager pager = (ViewPager) findViewById(R.id.introPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.page_intro, container, false);
                ((TextView) page.findViewById(R.id.introTitle)).setText(titles[position]);
                ((TextView) page.findViewById(R.id.introText)).setText(texts[position]);
                // PagerAdapter expects instantiateItem to add the page to the container itself;
                // the returned view is the key that isViewFromObject compares.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        ((CirclePageIndicator) findViewById(R.id.introPageIndicator)).setViewPager(pager);
        // ViewPager clamps an index past the last page to the last page.
        pager.setCurrentItem(getIntent().getIntExtra("currentTab", 0));
    }

    public void dismissButtonClicked(View view) {
        setResult(RESULT_OK, new Intent().putExtra("firstTimeIntroDismissed", true));
        finish();
    }
}
