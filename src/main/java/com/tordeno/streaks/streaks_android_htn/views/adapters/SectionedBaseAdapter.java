/*
 * Flattens sections into one list for ListView: each section takes one header row and then its
 * items, so the flat count is the sum of each section's count plus one. getSectionForPosition and
 * getPositionInSectionForPosition walk the sections from the start on each call. getItem,
 * getItemId, getView and getItemViewType use them to route a flat position either to the
 * subclass's section methods or to the header.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections, each shown as a header row followed by its items. Subclasses answer by
 * section and position; this class maps the list's flat positions onto them.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    protected Context _context;
    /**
     * The same activity as _context; subclasses use it to reach the layout inflater.
     */
    protected Activity _activity;

    public SectionedBaseAdapter(Activity activity) {
        _activity = activity;
        _context = activity;
    }

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public int getItemViewType(int section, int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    /** The section that the flat position lies in. */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // For example, sections of 2 and 3 items take flat positions 0 to 2 and 3 to 6, so
            // position 4 is section 1 at position 0, and position 3 is that section's header.
            int next = start + getCountForSection(section) + 1;
            if (position < next) {
                return section;
            }
            start = next;
        }
        // Positions at or past getCount fall through to -1.
        return -1;
    }

    /** The item's position within its section, or -1 for the section's header row. */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int next = start + getCountForSection(section) + 1;
            if (position < next) {
                return position - start - 1;
            }
            start = next;
        }
        return -1;
    }

    /**
     * Also true for positions at or past getCount, because the lookup then returns -1 as well.
     */
    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeader(position) ? null
                : getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeader(position) ? -1
                : getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        // Headers and items report different view types, so the convertView passed in is always of
        // the same kind as the row being built.
        return isSectionHeader(position) ? getSectionHeaderView(section, convertView, parent)
                : getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    /** Items take the subclass's types; headers take the one after them. */
    @Override
    public int getItemViewType(int position) {
        // With the default single item type, items are type 0 and headers are type 1, within the
        // getViewTypeCount of 2 that ListView requires.
        return isSectionHeader(position) ? getItemViewTypeCount()
                : getItemViewType(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return getItemViewTypeCount() + 1;
    }
}
