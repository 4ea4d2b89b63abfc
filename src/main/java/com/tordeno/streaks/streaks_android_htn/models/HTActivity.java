/*
 * An activity record with a type, a body, high-five state and optional nested user, badge, start
 * and challenge objects, built from server JSON. updateWithResourceJSON merges only the keys
 * present in the JSON, and the JSON constructor reuses it, so creation and later partial updates
 * follow one path. writeToParcel and the private Parcel constructor must use the same field order
 * for the object to survive passing between Android components. giveHighFiveWithListener posts to
 * this record's high-five path through NetworkConnector and reports the outcome through
 * OnSuccessListener.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.joda.time.DateTimeComparator;
import org.json.JSONObject;

public class HTActivity extends HTModel implements Parcelable {

    /**
     * Gets the success flag and, on success, the activity parsed from the response, which may be
     * null.
     */
    public interface OnSuccessListener {
        public void onCompletion(boolean success, HTActivity activity);
    }

    /**
     * JSON keys read by updateWithResourceJSON.
     */
    public static class Constants {
        public static final String TYPE = "type";
        public static final String BODY = "body";
        public static final String HIGH_FIVE_COUNT = "high_five_count";
        public static final String HIGH_FIVE_GIVEN = "high_five_given";
        public static final String USER = "user";
        public static final String BADGE = "badge";
        public static final String START = "start";
        public static final String CHALLENGE = "challenge";
    }

    //region SQLite Constants

    public static final String DB_TABLE_NAME = "activity";

    /**
     * IF NOT EXISTS lets the statement run again without error. Nested objects are kept as userID,
     * badgeID and startID columns, and there is no column for a challenge.
     */
    public static final String DB_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + "( " +
            "_id              INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "activityID       INTEGER DEFAULT '', " +
            "updatedAt        DATETIME DEFAULT '', " +
            "createdAt        DATETIME DEFAULT '', " +
            "type             TEXT DEFAULT '', " +
            "body             TEXT DEFAULT '', " +
            "highFiveCount    INTEGER DEFAULT '', " +
            "highFiveGiven    INTEGER DEFAULT '', " +
            "userID           INTEGER DEFAULT '', " +
            "badgeID          INTEGER DEFAULT '', " +
            "startID          INTEGER DEFAULT '' " +
            ");";

    //endregion

    // handler
    private OnSuccessListener onSuccessListener = null;

    // properties
    private String type;
    private String body;
    private int highFiveCount;
    private boolean highFiveGiven;
    private HTUser user;
    private HTBadge badge;
    private HTSmallStart start;
    private HTChallenge challenge;

    //region JSON

    public HTActivity() {}

    public HTActivity(JSONObject json) {
        super(json);

        // Runs after super(json), so the fields of this class are filled from the same JSON.
        this.updateWithResourceJSON(json);
    }

    public static Map<String, String> getResourceKeysForPropertyKeys() {
        // Extends the base map of property names to JSON keys; for example, highFiveCount maps to
        // high_five_count.
        Map<String, String> propertyToResourceKeysDictionary = HTModel.getResourceKeysForPropertyKeys();
        propertyToResourceKeysDictionary.put("type", "type");
        propertyToResourceKeysDictionary.put("highFiveCount", "high_five_count");
        propertyToResourceKeysDictionary.put("highFiveGiven", "high_five_given");
        propertyToResourceKeysDictionary.put("user", "user");
        propertyToResourceKeysDictionary.put("badge", "badge");
        propertyToResourceKeysDictionary.put("start", "start");
        propertyToResourceKeysDictionary.put("body", "body");
        propertyToResourceKeysDictionary.put("challenge", "challenge");
        return propertyToResourceKeysDictionary;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the reads in HTActivity(Parcel) exactly; dates go out as
        // seconds in a long and are rebuilt by getDateTimeFromParcel.
        ParcelableUtils.write(parcel, getID());
        parcel.writeLong(getDateInSecondsFromDateTime(getCreatedAt()));
        parcel.writeLong(getDateInSecondsFromDateTime(getUpdatedAt()));
        ParcelableUtils.write(parcel, getType());
        ParcelableUtils.write(parcel, getBody());
        parcel.writeInt(getHighFiveCount());
        // The boolean is written as 1 or 0 and read back as != 0.
        parcel.writeInt(isHighFiveGiven() ? 1 : 0);
        // writeParcelable writes a null marker when a nested object is null, and readParcelable
        // then returns null, so missing nested objects survive the round trip.
        parcel.writeParcelable(user, i);
        parcel.writeParcelable(badge, i);
        parcel.writeParcelable(start, i);
        parcel.writeParcelable(challenge, i);
        ParcelableUtils.write(parcel, getResourcePathOverride());
    }

    public static final Parcelable.Creator<HTActivity> CREATOR = new Parcelable.Creator<HTActivity>() {
        @Override
        public HTActivity createFromParcel(Parcel parcel) {
            return new HTActivity(parcel);
        }

        @Override
        public HTActivity[] newArray(int size) {
            return new HTActivity[size];
        }
    };

    private HTActivity(Parcel parcel) {
        setID(ParcelableUtils.readString(parcel));
        setCreatedAt(getDateTimeFromParcel(parcel));
        setUpdatedAt(getDateTimeFromParcel(parcel));
        setType(ParcelableUtils.readString(parcel));
        setBody(ParcelableUtils.readString(parcel));
        setHighFiveCount(parcel.readInt());
        setHighFiveGiven(parcel.readInt() != 0);
        // Each nested type's own class loader is passed so that its CREATOR can be found during
        // unmarshalling.
        setUser((HTUser)parcel.readParcelable(HTUser.class.getClassLoader()));
        setBadge((HTBadge)parcel.readParcelable(HTBadge.class.getClassLoader()));
        setStart((HTSmallStart)parcel.readParcelable(HTSmallStart.class.getClassLoader()));
        setChallenge((HTChallenge)parcel.readParcelable(HTChallenge.class.getClassLoader()));
        // Read last because writeToParcel writes it last.
        setResourcePathOverride(ParcelableUtils.readString(parcel));
    }

    @Override
    public String toString() {
        return "HTActivity{" +
                "type='" + type + '\'' +
                ", body='" + body + '\'' +
                ", highFiveCount=" + highFiveCount +
                ", highFiveGiven=" + highFiveGiven +
                ", user=" + user +
                ", badge=" + badge +
                ", start=" + start +
                ", challenge=" + challenge +
                "} " + super.toString();
    }

    @Override
    public void updateWithResourceJSON(JSONObject json) {
        super.updateWithResourceJSON(json);

        if (json != null) {
            // Each field changes only when its key passes hasJSONKey, so a JSON of
            // {"high_five_count": 3} updates the count and keeps every other value.
            if (hasJSONKey(json, Constants.TYPE)) this.setType(json.optString(Constants.TYPE));
            if (hasJSONKey(json, Constants.BODY)) this.setBody(json.optString(Constants.BODY));
            if (hasJSONKey(json, Constants.HIGH_FIVE_COUNT)) this.setHighFiveCount(json.optInt(Constants.HIGH_FIVE_COUNT));
            if (hasJSONKey(json, Constants.HIGH_FIVE_GIVEN)) this.setHighFiveGiven(getBooleanFromJson(json, Constants.HIGH_FIVE_GIVEN));
            // Nested objects are rebuilt as new instances, replacing any previous ones.
            if (hasJSONKey(json, Constants.USER)) this.setUser(new HTUser(json.optJSONObject(Constants.USER)));
            if (hasJSONKey(json, Constants.BADGE)) this.setBadge(new HTBadge(json.optJSONObject(Constants.BADGE)));
            if (hasJSONKey(json, Constants.START)) this.setStart(new HTSmallStart(json.optJSONObject(Constants.START)));
            if (hasJSONKey(json, Constants.CHALLENGE)) this.setChallenge(new HTChallenge(json.optJSONObject(Constants.CHALLENGE)));
        }
    }

    //endregion

    //region static

    public static void sort(ArrayList<HTModel> collectionList) {
        Collections.sort(collectionList, new Comparator<HTModel>() {
            @Override
            public int compare(HTModel obj1, HTModel obj2) {
                // The arguments are swapped, so the newest createdAt comes first: an entry from
                // today sorts before one from yesterday. Joda's DateTimeComparator treats a null
                // date as the current time.
                return DateTimeComparator.getInstance().compare(obj2.getCreatedAt(), obj1.getCreatedAt());
            }
        });
    }

    //endregion

    //region collection view

    public boolean requiresAchievementCell() {
        // A start does not count here; only a challenge or badge with an ID calls for the
        // achievement cell.
        return hasChallenge() || hasBadge();
    }

    public boolean hasStart() {
        // A nested object whose ID is null counts as missing, as it would when nested JSON has no
        // id.
        return start != null && start.getID() != null;
    }

    public boolean hasBadge() {
        return badge != null && badge.getID() != null;
    }

    public boolean hasChallenge() {
        return challenge != null && challenge.getID() != null;
    }

    public String getBodyAttributedString() {
        // Always returns an empty string.
        return "";
    }

    //endregion

    //region API

    public void giveHighFiveWithListener(final Context context, final OnSuccessListener listener) {
        // An ID of "17" gives the path "activity/17/high-five".
        String path = "activity/" + getID() + "/high-five";
        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(path, null, "POST", "highFive", true, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                HTAnalytics.getInstance(context).trackProperty("High Five", null);
                HTAnalytics.getInstance(context).incrementProperty("High Fives Given", 1.0);

                // Only the given flag changes locally; highFiveCount is left as it was.
                HTActivity.this.setHighFiveGiven(true);
                HTActivity activity = null;
                // opt returns null when the response has no "activity" key, and the listener then
                // gets a null activity along with true.
                if (values.opt("activity") != null) {
                    activity = new HTActivity(values.optJSONObject("activity"));
                }
                listener.onCompletion(true, activity);
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                // Any failure reports false with no activity, and the local high-five state stays
                // unchanged.
                listener.onCompletion(false, null);
            }
        });
    }

    //endregion

    //region properties

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getHighFiveCount() {
        return highFiveCount;
    }

    public void setHighFiveCount(int highFiveCount) {
        this.highFiveCount = highFiveCount;
    }

    public boolean isHighFiveGiven() {
        return highFiveGiven;
    }

    public void setHighFiveGiven(boolean highFiveGiven) {
        this.highFiveGiven = highFiveGiven;
    }

    public HTUser getUser() {
        return user;
    }

    public void setUser(HTUser user) {
        this.user = user;
    }

    public HTBadge getBadge() {
        return badge;
    }

    public void setBadge(HTBadge badge) {
        this.badge = badge;
    }

    public HTSmallStart getStart() {
        return start;
    }

    public void setStart(HTSmallStart start) {
        this.start = start;
    }

    public HTChallenge getChallenge() {
        return challenge;
    }

    public void setChallenge(HTChallenge challenge) {
        this.challenge = challenge;
    }

    //endregion
}
