/*
 * Builds the settings screen as a sectioned list whose section order comes from the caller's list
 * of titles. Each method looks up the title at the given section index and matches it, ignoring
 * case, against the SECTION_ constants to choose row count, row text, header text and row layout.
 * getCountForSection and getItem must agree on how many positions each section has. Only the
 * second Preferences row uses the switch layout; its toggle writes the share-activity flag onto
 * the current user, saves it and sends analytics events.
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
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter used for section list in settings view.
 */
public class HTSettingsAdapter extends SectionedBaseAdapter {

    /**
     * Titles the caller's list is matched against, ignoring case; a title matching none of them
     * gets zero rows and an empty header.
     */
    public static final String SECTION_ACCOUNT = "Account";
    public static final String SECTION_PREFERENCES = "Preferences";
    public static final String SECTION_SUPPORT = "Support";
    public static final String SECTION_INFO = "Info";
    public static final String SECTION_AFFILIATE = "Affiliate";
    public static final String SECTION_LOGOUT = "Log Out";
    public static final String SECTION_FOOTER = "Footer";

    /**
     * Values returned by getItemViewType; both must stay below getItemViewTypeCount (2) so
     * recycled rows are only reused for rows of the same type.
     */
    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_SWITCH = 1;

    /**
     * Field initializers run after super(context) returns, so this relies on the superclass
     * constructor having set _context.
     */
    private LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Stored as passed, so a section's index is its position in the caller's list, and later
     * changes to that list change the sections shown.
     */
    private ArrayList<String> mSections;

    /**
     * @param context: Reference to current context
     */
    public HTSettingsAdapter(Activity context, ArrayList<String> sections) {
        super(context);

        mSections = sections;
    }

    /**
     * @see (SectionedBaseAdapter) getItem
     */
    @Override
    public Object getItem(int section, int position) {
        String sectionTitle = mSections.get(section);

        if (sectionTitle.equalsIgnoreCase(SECTION_ACCOUNT)) {
            // Positions not handled in a branch fall through to the empty string at the end; for
            // example, Account position 1 returns "".
            if (position == 0) {
                return "Profile";
            }
        } else if (sectionTitle.equalsIgnoreCase(SECTION_PREFERENCES)) {
            if (position == 0) {
                return "Notifications";
            } else if (position == 1) {
                return "Share My Activity";
            }
        } else if (sectionTitle.equalsIgnoreCase(SECTION_SUPPORT)) {
            if (position == 0) {
                return "Privacy";
            } else if (position == 1) {
                return "Terms";
            } else if (position == 2) {
                return "Feedback";
            }
        } else if (sectionTitle.equalsIgnoreCase(SECTION_INFO)) {
            if (position == 0) {
                return "About Healthier Tennessee";
            } else if (position == 1) {
                return "View Instructions";
            }
        } else if (sectionTitle.equalsIgnoreCase(SECTION_AFFILIATE)) {
            // The Affiliate row is built from the current user's affiliate name, so it needs a
            // logged-in user with an affiliate.
            return "Unaffiliate from " + NetworkConnector.getConnector().getUser().getAffiliate().getName();
        } else if (sectionTitle.equalsIgnoreCase(SECTION_LOGOUT)) {
            return "Log Out";
        } else if (sectionTitle.equalsIgnoreCase(SECTION_FOOTER)) {
            return "";
        }

        return "";
    }

    /**
     * @see (SectionedBaseAdapter) getItemId
     */
    @Override
    public long getItemId(int section, int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * @see (SectionedBaseAdapter) getSectionCount
     */
    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    /**
     * @see (SectionedBaseAdapter) getCountForSection
     */
    @Override
    public int getCountForSection(int section) {

        // Unmatched titles and Footer keep 0 rows. These counts must match getItem's branches; for
        // example, Support has 3 rows, so positions 0 to 2 map to Privacy, Terms and Feedback.
        int rows = 0;

        String sectionTitle = mSections.get(section);

        if (sectionTitle.equalsIgnoreCase(SECTION_ACCOUNT)) {
            rows = 1;
        } else if (sectionTitle.equalsIgnoreCase(SECTION_PREFERENCES)) {
            rows = 2;
        } else if (sectionTitle.equalsIgnoreCase(SECTION_SUPPORT)) {
            rows = 3;
        } else if (sectionTitle.equalsIgnoreCase(SECTION_INFO)) {
            rows = 2;
        } else if (sectionTitle.equalsIgnoreCase(SECTION_AFFILIATE)) {
            rows = 1;
        } else if (sectionTitle.equalsIgnoreCase(SECTION_LOGOUT)) {
            rows = 1;
        } else if (sectionTitle.equalsIgnoreCase(SECTION_FOOTER)) {
            rows = 0;
        }

        return rows;

    }

    /**
     * @see (SectionedBaseAdapter) getItemViewType
     */
    @Override
    public int getItemViewType(int section, int position) {
        // Uses the same test as getItemView; if they disagree, a recycled view carrying the other
        // holder type would reach the cast in getItemView and fail. For example, Preferences
        // position 1 gives 1 and position 0 gives 0.
        return mSections.get(section).equalsIgnoreCase(SECTION_PREFERENCES) && position == 1 ? VIEW_TYPE_SWITCH : VIEW_TYPE_DEFAULT;
    }

    /**
     * @see (SectionedBaseAdapter) getItemViewTypeCount
     */
    @Override
    public int getItemViewTypeCount() {
        return 2;
    }

    /**
     * @see (SectionedBaseAdapter) getItemView
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Views reaching this branch were created here, so their tag is a SwitchHolder.
        if (mSections.get(section).equalsIgnoreCase(SECTION_PREFERENCES) && position == 1) {
            final SwitchHolder holder;

            if (v == null) {
                v = mInflater.inflate(R.layout.list_item_settings_switch, null);

                holder = new SwitchHolder();

                // Find controls
                holder.textView = (TextView) v.findViewById(R.id.text);
                holder.switchButton = (SwitchButton) v.findViewById(R.id.switchNotification);

                // Assign holder data
                v.setTag(holder);

            } else {
                holder = (SwitchHolder) v.getTag();
            }

            // Retrieve and set text value
            String data = (String) getItem(section, position);

            if (data != null) {
                holder.textView.setText(data);

                // Initialize individual preference toggle button
                boolean isPrefOn = NetworkConnector.getConnector().getUser().isShareActivity();
                // Sets the state from the stored user without firing a change event, so binding a
                // recycled row does not trigger the save and analytics in the listener.
                holder.switchButton.setCheckedImmediatelyNoEvent(isPrefOn);

                // Set listener for when toggle is pressed
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Update user preferences
                        HTUser user = NetworkConnector.getConnector().getUser();
                        // The flag is changed on the shared user object, then saved and set back
                        // on the connector so later reads see the new value.
                        user.setShareActivity(isChecked);
                        user.save(null);

                        NetworkConnector.getConnector().setUser(user);

                        JSONObject props = new JSONObject();
                        try {
                            // If put fails, the error is only printed and tracking continues with
                            // empty properties.
                            props.put("New State", isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Track Share Activity Toggle
                        HTAnalytics.getInstance(_context).trackProperty("Toggled Share Activity", props);
                        HTAnalytics.getInstance(_context).trackPeopleProperty("Share Activity", isChecked);
                    }
                });
            }
        } else {
            final ViewHolder holder;

            if (v == null) {
                // Every row other than Preferences position 1 uses this layout, including
                // unmatched sections; Footer has no rows so never reaches it.
                v = mInflater.inflate(R.layout.list_item_settings_default, null);

                // Find text controls
                holder = new ViewHolder();
                holder.textView = (TextView) v.findViewById(R.id.text);

                // Assign holder data
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Retrieve and set text value
            String data = (String) getItem(section, position);
            holder.textView.setText(data);
        }

        return v;
    }

    /**
     * @see (SectionedBaseAdapter) getSectionHeaderView
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View v = convertView;
        SeparatorHolder holder;

        if (v == null) {
            // Header views share one layout; the text is refreshed on every call, so a recycled
            // header shows the current section.
            v = mInflater.inflate(R.layout.list_item_settings_header, null);

            holder = new SeparatorHolder();
            holder.textView = (TextView) v.findViewById(R.id.textSeparator);
            v.setTag(holder);

        } else {
            holder = (SeparatorHolder) v.getTag();
        }

        // Sections other than Account, Preferences and Support get an empty header text.
        String headerText = getHeaderTextForSection(section);
        holder.textView.setText(headerText);

        return v;
    }

    protected String getHeaderTextForSection(int section) {
        String sectionTitle = mSections.get(section);

        String headerText = "";

        if (sectionTitle.equalsIgnoreCase(SECTION_ACCOUNT) ||
                sectionTitle.equalsIgnoreCase(SECTION_PREFERENCES) ||
                sectionTitle.equalsIgnoreCase(SECTION_SUPPORT)) {
            // Uses the caller's title, uppercased; for example, "preferences" in the list is shown
            // as "PREFERENCES".
            headerText = sectionTitle.toUpperCase();
        }

        return headerText;
    }

    /**
     * Stored in the row's tag so recycled views skip findViewById.
     */
    public static class ViewHolder {
        public TextView textView;
    }

    /**
     * Tag of switch rows only; getItemView casts to it when the Preferences test holds.
     */
    public static class SwitchHolder {
        public TextView textView;
        public SwitchButton switchButton;
    }

    /**
     * Tag of every header view.
     */
    public static class SeparatorHolder {
        public TextView textView;
    }

}
