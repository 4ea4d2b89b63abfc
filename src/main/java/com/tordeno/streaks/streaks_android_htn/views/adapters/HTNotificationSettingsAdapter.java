/*
 * Shows a notification-settings list in which each row is either a section header or a switch,
 * with all titles kept in one list and header positions recorded in a sorted set. getView picks
 * the row layout from that set, then decides what a switch controls by comparing its position with
 * the fixed row constants. One master switch sets the high-fives flag and every cached
 * commitment's flag to its value. A second switch flips only high fives, and rows from index 5
 * onward each flip one commitment's flag. Each change saves the model, stores the user back on the
 * connector and redraws the list.
 */
package com.tordeno.streaks.streaks_android_htn.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.TreeSet;

public class HTNotificationSettingsAdapter extends HTBaseAdapter {
    /**
     * These constants are list positions, not ids. getView compares a row's position with them, so
     * the caller must add titles in an order that puts the master switch at index 1, the high-five
     * switch at index 3 and commitment rows from index 5 onward.
     */
    public static final int NOTIFICATION_SETTINGS_ROW_ALL_NOTIFICATIONS = 1;
    public static final int NOTIFICATION_SETTINGS_ROW_SEND_HIGH_FIVES = 3;
    public static final int NOTIFICATION_SETTINGS_ROW_COMMITMENT = 5;

    /**
     * mData holds every row title, headers and switches alike, in display order. sectionHeader
     * holds only the indexes of the header rows, so membership in it decides a row's kind.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    private static final int TYPE_SWITCH = 0;
    private static final int TYPE_SEPARATOR = 1;
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private LayoutInflater mInflater;

    public HTNotificationSettingsAdapter(Activity activity) {
        super(activity);
        mInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final String item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String item) {
        mData.add(item);
        // The header's index is the list size after the add minus one, so a header added as the
        // third title is recorded as index 2.
        sectionHeader.add(mData.size()-1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any index not recorded as a header is treated as a switch row, including positions that
        // match none of the row constants.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_SWITCH;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle switch rows only into switch rows and headers only
        // into headers, which keeps the getTag casts in getView matching the holder that was
        // stored.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class SwitchHolder {
        public TextView textView;
        public SwitchButton switchButton;
    }

    public static class SeparatorHolder {
        public TextView textView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int rowType = getItemViewType(position);

        switch (rowType) {
            case TYPE_SWITCH:
                final SwitchHolder switchHolder;
                if (v == null) {
                    // A fresh row is inflated only when there is nothing to recycle. Its holder
                    // caches the text and switch views in the tag, so later binds skip
                    // findViewById.
                    v = mInflater.inflate(R.layout.list_item_notification_setting, null);
                    switchHolder = new SwitchHolder();
                    switchHolder.textView = (TextView)v.findViewById(R.id.text);
                    switchHolder.switchButton = (SwitchButton)v.findViewById(R.id.switchNotification);
                    v.setTag(switchHolder);
                } else {
                    switchHolder = (SwitchHolder)v.getTag();
                }
                String settingTitle = mData.get(position);
                if (settingTitle != null) {
                    switchHolder.textView.setText(settingTitle);

                    // The user is read from the connector on every bind, so the switches reflect
                    // the latest saved flags rather than a copy taken when the adapter was built.
                    final HTUser user = NetworkConnector.getConnector().getUser();
                    if (position == NOTIFICATION_SETTINGS_ROW_ALL_NOTIFICATIONS) {
                        // Master On/Off switch (on if high fives or any commitment notification is on)
                        boolean allNotificationsEnabled = user.isSendHighFives();
                        // With no commitments it just mirrors high fives.
                        for (HTModel model : user.getCommitments().getAllCached()) {
                            final HTCommitment commitment = (HTCommitment)model;
                            // Once the flag is true it stays true. For example, high fives off
                            // with commitments whose flags are off and on gives a checked master
                            // switch.
                            allNotificationsEnabled = allNotificationsEnabled || commitment.isNotificationsEnabled();
                        }
                        // The checked state is set before the listener is replaced, because a
                        // recycled row still carries the listener of the row it last showed.
                        switchHolder.switchButton.setCheckedImmediatelyNoEvent(allNotificationsEnabled);
                        switchHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // set every commitment's notifications to match
                                HTUser user = NetworkConnector.getConnector().getUser();
                                for (HTModel model : user.getCommitments().getAllCached()) {
                                    final HTCommitment commitment = (HTCommitment)model;
                                    // Only commitments whose flag differs from the new value are
                                    // changed and saved, so turning the master on leaves
                                    // already-enabled commitments untouched.
                                    if (commitment.isNotificationsEnabled() != isChecked) {
                                        commitment.setNotificationsEnabled(isChecked);
                                        commitment.save(null);
                                    }
                                }
                                // set high fives too
                                user.setSendHighFives(isChecked);
                                user.save(null);
                                // The edited user is stored back on the connector so that later
                                // reads in this adapter see the new high-fives value.
                                NetworkConnector.getConnector().setUser(user);

                                if (!isChecked) {
                                    // Analytics records only the muting direction. Turning
                                    // everything back on is not tracked.
                                    HTAnalytics.getInstance(HTNotificationSettingsAdapter.this._context).trackProperty("Muted All Notifications", null);
                                }

                                // Redrawing rebinds the high-five and commitment rows, so their
                                // switches pick up the values the master switch just wrote.
                                notifyDataSetChanged();
                            }
                        });
                    } else if (position == NOTIFICATION_SETTINGS_ROW_SEND_HIGH_FIVES) {
                        // Send high fives toggle
                        switchHolder.switchButton.setCheckedImmediatelyNoEvent(user.isSendHighFives());
                        switchHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                HTUser user = NetworkConnector.getConnector().getUser();
                                // Only the high-fives flag changes here, and the list is then
                                // redrawn so the master switch recomputes its combined state.
                                user.setSendHighFives(isChecked);
                                user.save(null);
                                NetworkConnector.getConnector().setUser(user);

                                notifyDataSetChanged();
                            }
                        });
                    } else if (position >= NOTIFICATION_SETTINGS_ROW_COMMITMENT) {
                        // Individual Commitment notification switches
                        final HTCommitment commitment = (HTCommitment)user.getCommitments().getObjectAtIndex(position - NOTIFICATION_SETTINGS_ROW_COMMITMENT);
                        // The commitment index is the position minus 5, so position 5 maps to the
                        // first commitment and position 7 to the third. That commitment is
                        // captured when the row is bound and is the one the listener changes.
                        switchHolder.switchButton.setCheckedImmediatelyNoEvent(commitment.isNotificationsEnabled());
                        switchHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                HTUser user = NetworkConnector.getConnector().getUser();
                                commitment.setNotificationsEnabled(isChecked);
                                commitment.save(null);
                                // After the commitment is saved, the freshly read user is stored
                                // back on the connector. The redraw then lets the master switch
                                // reflect the change.
                                NetworkConnector.getConnector().setUser(user);

                                notifyDataSetChanged();
                            }
                        });
                    }
                }
                break;

            case TYPE_SEPARATOR:
                final SeparatorHolder separatorHolder;
                if (v == null) {
                    v = mInflater.inflate(R.layout.list_item_settings_header, null);
                    separatorHolder = new SeparatorHolder();
                    separatorHolder.textView = (TextView)v.findViewById(R.id.textSeparator);
                    v.setTag(separatorHolder);
                } else {
                    separatorHolder = (SeparatorHolder)v.getTag();
                }
                // Header rows only show their title. They have no switch and touch no model.
                String separatorTitle = mData.get(position);
                if (separatorTitle != null) {
                    separatorHolder.textView.setText(separatorTitle);
                }
                break;
        }
        return v;
    }

}
