package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the app's plain list adapters: keeps the activity as the context rows are built with.
 */
public abstract class HTBaseAdapter extends BaseAdapter {

    protected Context _context;

    public HTBaseAdapter(Activity activity) {
        _context = activity;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
