/*
 * Draws a sticky section header over a ListView backed by a SectionedBaseAdapter, which may be
 * wrapped in a HeaderViewListAdapter when header or footer views are added. After the normal draw,
 * dispatchDraw asks the adapter for the header of the first visible row's section, lays it out at
 * full width and draws it at the top, sliding it up as the next header arrives. The click wrapper
 * turns raw list positions into section and in-section positions with the same adapter mapping.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of a SectionedBaseAdapter's sections that keeps the current section's header pinned at
 * the top while its items scroll under it. Clicks are reported by section and position; list
 * header and footer views added to it report section and position -1.
 */
public class PinnedHeaderListView extends ListView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
    }

    /**
     * The one header view reused across draws as convertView; setAdapter clears it so that a view
     * from another adapter is not handed back.
     */
    private View mPinnedHeader;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private SectionedBaseAdapter getSectionedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
                SectionedBaseAdapter adapter = getSectionedAdapter();
                // Raw positions count the list's header views first; for example, with one header
                // view, raw position 3 is adapter position 2.
                int position = rawPosition - getHeaderViewsCount();
                if (adapter == null || position < 0 || position >= adapter.getCount()) {
                    // Header views, footer views, and a missing or non-sectioned adapter all land
                    // here with section and position -1.
                    listener.onItemClick(parent, view, -1, -1, id);
                } else if (adapter.isSectionHeader(position)) {
                    listener.onSectionClick(parent, view, adapter.getSectionForPosition(position), id);
                } else {
                    listener.onItemClick(parent, view, adapter.getSectionForPosition(position),
                            adapter.getPositionInSectionForPosition(position), id);
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        SectionedBaseAdapter adapter = getSectionedAdapter();
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (adapter == null || getChildCount() == 0 || first < 0 || first >= adapter.getCount()) {
            return;
        }

        // The pinned header is rebound on each draw, so it follows the first visible row's section
        // as the list scrolls.
        mPinnedHeader = adapter.getSectionHeaderView(adapter.getSectionForPosition(first), mPinnedHeader, this);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(), mPinnedHeader.getMeasuredHeight());

        // The next section's header pushes the pinned one up as it arrives.
        int offset = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (adapter.isSectionHeader(first + i)) {
                // For example, a pinned header 40 pixels high with the next header row's top at 25
                // gives an offset of -15, so the pinned header is drawn 15 pixels higher; a top of
                // 40 or more gives 0.
                offset = Math.min(0, getChildAt(i).getTop() - mPinnedHeader.getHeight());
                break;
            }
        }

        canvas.save();
        canvas.translate(0, offset);
        drawChild(canvas, mPinnedHeader, getDrawingTime());
        canvas.restore();
    }
}
