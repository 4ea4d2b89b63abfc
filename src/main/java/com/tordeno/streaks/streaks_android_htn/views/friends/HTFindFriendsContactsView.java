/*
 * Reads the device address book on a background task, turns each contact with a display name into
 * a JSON record, posts all records to the users lookup endpoint, and splits the answer into
 * contacts who already have an account and those who do not. Loading starts at construction when
 * the stored contact-permission flag is set, or later from the overlay button. GetContactsTask
 * rebuilds the shared lists, resetting them in onPreExecute. updateForSearchQuery then derives the
 * filtered copies that queryAdapterView hands to the list adapter, together with the contact
 * photos keyed by local contact id.
 */
package com.tordeno.streaks.streaks_android_htn.views.friends;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;
import com.tordeno.streaks.streaks_android_htn.views.adapters.HTFindFriendsContactsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------
//this class presents the device contacts in a list, read asynchronously and looked up against existing Streaks users
//-----------------------------------------------------------------
public class HTFindFriendsContactsView extends HTFindFriendsBaseView {

    /**
     * Contacts with no matching account, as maps with "lid", "firstName" and "lastName" keys and
     * optional "p" and "e" keys; _contactsFiltered is the subset shown for the current query.
     */
    private ArrayList<HashMap<String, Object>> _contacts;
    private ArrayList<HashMap<String, Object>> _contactsFiltered;
    /**
     * Accounts the lookup matched to a contact; null until the first load starts, which
     * updateForSearchQuery treats as no data yet.
     */
    private ArrayList<HTModel> _existingUsers;
    private ArrayList<HTModel> _existingUsersFiltered;

    /**
     * Contact photos keyed by local contact id, filled on the background thread while records are
     * read.
     */
    private HashMap<String, Bitmap> _contactImages;

    /**
     * True from the start of a load until the lookup answers, so a search typed meanwhile filters
     * without marking the table ready.
     */
    private boolean _isRefreshingContacts = false;

    private OnClickListener overlayActionButtonClicked = new OnClickListener() {
        public void onClick(View view) {
            // Records the grant before loading, so later constructions load straight away through
            // checkAddressBookPermission.
            HTUser.setHasGrantedContactPermission(true, mContext);
            populateFromAddressBook();
        }
    };

    //-----------------------------------------------------------------
    // Class Lifecycle Methods
    //-----------------------------------------------------------------
    public HTFindFriendsContactsView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;

        init();
    }

    public HTFindFriendsContactsView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mContext = context;

        init();
    }

    public HTFindFriendsContactsView(HTBaseActivity activity, int tag) {
        super(activity, tag);
        mActivity = activity;
        mContext = mActivity.getBaseContext();

        init();
    }

    protected void init() {
        this.inflate(getContext(), R.layout.fragment_find_friends_layout, this);
        super.init();
        mOverlayButton.setOnClickListener(overlayActionButtonClicked);
        checkAddressBookPermission();
    }

    private void checkAddressBookPermission() {
        // Decided by the flag stored through HTUser, which in this view only the overlay button
        // sets.
        if (HTUser.hasGrantedContactPermission(mContext)) {
            populateFromAddressBook();
        }
        else {
            this.setOverlayViewText("You need to allow Streaks to access your Contacts.", "Grant Access");
        }
    }

    private void populateFromAddressBook() {
        this.tableDataLoading();
        // Set before the task starts, so updateForSearchQuery, which becomes active once
        // onPreExecute has created the lists, holds back tableDataReady until the lookup finishes.
        _isRefreshingContacts = true;
        new GetContactsTask().execute();
    }

    /**
     * Builds the JSON record for the cursor's current row and caches its photo. Returns null, and
     * the caller skips the row, when the cursor is null or the row has no display name. Each
     * contact costs one phone query and one email query.
     */
    private JSONObject getContactForRecord(ContentResolver cr, Cursor c) throws JSONException {
        JSONObject contact = new JSONObject();

        if (c == null) {
            return null;
        }

        String localId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

        int indexDisplayName = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

        String displayName = null;
        if (indexDisplayName > -1) {
            displayName = c.getString(indexDisplayName);
        }

        if (displayName == null) {
            return null;
        }
        contact.put("lid", localId);

        //TODO: better name parsing
        contact.put("firstName", displayName);
        // The whole display name goes into firstName and lastName stays empty, so the search text
        // built from both ends in a trailing space.
        contact.put("lastName", "");

        // The column comes back as text and is parsed; a value above zero means at least one phone
        // row exists.
        int hasPhoneNumber = Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

        if (hasPhoneNumber > 0) {
            String phone = getContactPhone(cr, localId);
            if (phone != null) {
                // Only digits are kept, then grouped by count: "555-123-4567" gives 10 digits and
                // "(555) 123-4567", "15551234567" gives "+1 (555) 123-4567", and "1234567" gives
                // "123-4567". Any other count is stored as bare digits.
                phone = phone.replaceAll("[^0-9]", "");
                if (phone.length() == 10) {
                    phone = String.format("(%s) %s-%s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6, 10));
                } else if (phone.length() == 11) {
                    phone = String.format("+%s (%s) %s-%s", phone.substring(0, 1), phone.substring(1, 4), phone.substring(4, 7), phone.substring(7, 11));
                } else if (phone.length() == 7) {
                    phone = String.format("%s-%s", phone.substring(0, 3), phone.substring(3, 7));
                }
                contact.put("p", phone);
            }
        }

        String email = getContactEmail(cr, localId);
        if (email != null) {
            contact.put("e", email);
        }

        // PHOTO_URI is in the task's projection, so the column exists; its value is null when the
        // contact has no photo.
        String image_uri = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

        // load the contact image for the list
        if (image_uri != null) {
            try {
                // Decoding runs on the background thread; a failed decode is only logged, leaving
                // the contact without an image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(image_uri));
                if (bitmap != null) {
                    _contactImages.put(localId, bitmap);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contact;
    }

    /**
     * Runs the address-book scan off the UI thread: onPreExecute resets the shared lists on the UI
     * thread, doInBackground reads every contact, and onPostExecute sends the records to the
     * server and fills the lists from its answer.
     */
    private class GetContactsTask extends AsyncTask<Object, Void, JSONArray> {
        protected void onPreExecute() {
            // Fresh lists on every run, so a reload never keeps entries from an earlier one;
            // _existingUsers also becomes non-null here, which enables filtering.
            _existingUsers = new ArrayList<HTModel>();
            _contacts = new ArrayList<HashMap<String, Object>>();
            _contactImages = new HashMap<String, Bitmap>();
        }

        protected JSONArray doInBackground(Object... params) {
            JSONArray local_contacts = new JSONArray();

            String[] projection = new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_URI };

            // Sorting by display name here keeps both result lists alphabetical, because the
            // answer is walked in the order of this array.
            String order = "display_name ASC";

            ContentResolver cr = mContext.getContentResolver();
            Cursor c =  cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, order);

            // A row that fails to build is logged and skipped, so one bad contact does not end the
            // scan.
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    try {
                        JSONObject contactJSON = getContactForRecord(cr, c);
                        if(contactJSON != null) {
                            local_contacts.put(contactJSON);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            c.close();

            return local_contacts;
        }

        protected void onPostExecute(final JSONArray response) {
            String path = "users/lookup";

            JSONObject params = new JSONObject();
            try {
                // All records go in one request, under the "contacts" key.
                params.put("contacts", response);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(path, params, "POST", "postContacts", true, new NetworkConnectorListener() {
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {

                    // The answer is an object keyed by local contact id. Each sent record whose
                    // "lid" is a key becomes an HTUser built from that entry, and every other
                    // record stays a plain contact map.
                    for (int ii = 0; ii < response.length(); ii++) {
                        JSONObject contact = response.optJSONObject(ii);
                        if (contact == null) {
                            continue;
                        }
                        String lid = contact.optString("lid");
                        try {
                            if (values.has(lid)) {
                                HTUser user = new HTUser(values.getJSONObject(lid));
                                _existingUsers.add(user);
                            }
                            else {
                                _contacts.add(Utilities.jsonToMap(contact));
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Filters with whatever query was typed during the load. The refreshing flag
                    // is still set at this point, so this call does not mark the table ready; the
                    // call two lines below does.
                    updateForSearchQuery(getSearchQuery());
                    _isRefreshingContacts = false;

                    tableDataReady();
                }

                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    // The flag is cleared, but the lists stay as onPreExecute left them, empty.
                    setOverlayViewText("Sorry, we could not find your friends. Please try again later.", null);

                    _isRefreshingContacts = false;
                }
            });
        }
    }

    //-----------------------------------------------------------------
    // Phone Contact Util Methods
    //-----------------------------------------------------------------

    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty text is rejected before it is matched against the platform's email
        // pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public String getSearchPromptText() {
        return "Search Your Contacts";
    }

    /**
     * Builds a new adapter from the current filtered lists and the photo map, replacing the list's
     * adapter on each call.
     */
    protected void queryAdapterView() {
        // merge streaks users and contacts
        adapterView = new HTFindFriendsContactsAdapter(mActivity, _existingUsersFiltered, _contactsFiltered, _contactImages);

        mListView.setAdapter(adapterView);
    }

    /**
     * Returns the first phone number stored for the contact id, or null when there is none.
     */
    private String getContactPhone(ContentResolver cr, String id) {
        String phoneNumber = null;
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
        while (c.moveToNext()) {
            phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            break;
        }
        c.close();
        return phoneNumber;
    }

    private String getContactEmail(ContentResolver cr, String id) {
        String emailAddress = null;
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.DATA };
        // Walks the contact's email rows until one passes isValidEmail. If none passes, the last
        // row's value is returned; the result is null only when there are no rows.
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
        while (c.moveToNext()) {
            emailAddress = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            if (isValidEmail(emailAddress)) {
                break;
            }
        }
        c.close();
        return emailAddress;
    }

    //-----------------------------------------------------------------
    // Table Mode & Searching Methods
    //-----------------------------------------------------------------

    @Override
    protected void updateForSearchQuery(String query) {
        // Does nothing before the first load has created the lists.
        if (_existingUsers != null) { //if the data has loaded
            // Shallow copies, so removing entries for the query leaves the loaded lists whole for
            // the next query.
            _existingUsersFiltered = (ArrayList<HTModel>) _existingUsers.clone();
            _contactsFiltered = (ArrayList<HashMap<String, Object>>) _contacts.clone();
            if (query.length() > 0) {
                // Both loops run backwards so that a removal never shifts an entry still to be
                // checked.
                for (int ii = _existingUsersFiltered.size() -1; ii >= 0; ii--) {
                    HTUser u = (HTUser)_existingUsersFiltered.get(ii);
                    if (! Utilities.containsIgnoreCase(u.getFullName(), query)) {
                        _existingUsersFiltered.remove(ii);
                    }
                }
                for (int ii = _contactsFiltered.size() -1; ii >= 0; ii--) {
                    HashMap<String, Object> contact = _contactsFiltered.get(ii);
                    // Matching is a case-insensitive substring test: with query "ann", a contact
                    // named "Joanna" stays and "Bob" is removed.
                    String name = contact.get("firstName") + " " + contact.get("lastName");
                    if (! Utilities.containsIgnoreCase(name, query)) {
                        _contactsFiltered.remove(ii);
                    }
                }
            }
            // During a load, the ready call is left to the lookup's success handler.
            if (!_isRefreshingContacts) {
                tableDataReady();
            }
        }
    }
}
