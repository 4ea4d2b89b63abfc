/*
 * Checks how a sectioned adapter maps flat list positions to sections, rows, items and view types,
 * and how the pinned-header list turns clicks into section or row callbacks. Each section takes
 * one position for its header followed by its rows.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How flat list positions map to sections, rows and clicks. */
@RunWith(RobolectricTestRunner.class)
public class SectionedListTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Rows per section: 1, 2, 3, 0 (the footer has only its header).
    private final HTSettingsAdapter adapter = new HTSettingsAdapter(activity,
            new ArrayList<>(Arrays.asList("Account", "Preferences", "Support", "Footer")));

    @Test
    public void positionsMapToSectionsRowsAndViewTypes() {
        // Four headers plus 1+2+3+0 rows give 10 positions: 0 Account, 1 its row, 2 Preferences,
        // 3–4 its rows, 5 Support, 6–8 its rows, 9 Footer.
        assertEquals(10, adapter.getCount());
        assertTrue(adapter.isSectionHeader(0));
        // Position 4 is the second Preferences row, so it maps to section 1, row 1.
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals(1, adapter.getPositionInSectionForPosition(4));
        assertEquals("Share My Activity", adapter.getItem(4));
        assertEquals(1, adapter.getItemViewType(4));
        // Position 5 is the Support header, which reports view type 2.
        assertEquals(2, adapter.getItemViewType(5));
        assertEquals(3, adapter.getViewTypeCount());
        assertEquals("Feedback", adapter.getItem(8));
        assertEquals(3, adapter.getSectionForPosition(9));
        assertTrue(adapter.isSectionHeader(9));
        // The Footer has no rows, so its header at 9 is the last position and has no item.
        assertNull(adapter.getItem(9));
    }

    @Test
    public void clicksReportSectionAndPositionPastListHeaders() {
        PinnedHeaderListView list = new PinnedHeaderListView(activity);
        list.addHeaderView(new TextView(activity), null, true);
        list.setAdapter(adapter);
        final List<String> clicks = new ArrayList<>();
        list.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                clicks.add("item " + section + "," + position + " id " + id);
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
                clicks.add("section " + section);
            }
        });

        // The added list header takes list position 0, so clicks are shifted by one: 0 is the list
        // header and reports -1s, 3 is adapter position 2 (the Preferences header), and 8 is
        // adapter position 7 (Support, row 1).
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(3);
        shadowOf(list).performItemClick(8);
        assertEquals(Arrays.asList("item -1,-1 id -1", "section 1", "item 2,1 id 0"), clicks);
    }
}
