/*
 * Models one challenge between users: a small start, a creator, and a list of participants, each
 * with an invite status and check-ins. Instances are built from server JSON through
 * updateWithResourceJSON, passed between Android components as a Parcel in a fixed field order,
 * and turned back into JSON by toJsonObject. getResourceJson sends start and participants as id
 * fields instead of nested objects. Methods that concern the logged-in user find that user's
 * participant entry by matching the id from NetworkConnector. setCurrentUserStatus changes that
 * entry's status before the PUT request and restores the old status if the request fails.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.transport.VoidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Challenge Model.
 * Contains the HTSmallStart and list of HTChallengeUsers,
 * which in turn contain a list of HTCheckIns.
 */
public class HTChallenge extends HTModel {

    /** Challenge status values */
    public static final String CHALLENGE_STATUS_INVITED   = "invited";
    /**
     * Participant status values are compared case-insensitively with HTChallengeUser.getStatus();
     * getActiveUsers uses ACCEPTED to pick participants.
     */
    public static final String CHALLENGE_STATUS_ACCEPTED  = "accepted";
    public static final String CHALLENGE_STATUS_DECLINED  = "declined";
    public static final String CHALLENGE_STATUS_RESIGNED  = "resigned";


    /**
     * A null startedAt means the challenge has not started (see isNotStarted); a zero started_at
     * value in JSON is stored as null.
     */
    private DateTime             startedAt;
    private DateTime             endedAt;
    private HTUser               endedBy;
    private int                  quantity;
    private int                  pointValue;
    private String               type;
    private String               title;
    private HTSmallStart         start;
    private HTUser               creator;
    /**
     * Can hold null after setParticipants(null); read it through getParticipants, which creates
     * and stores an empty list.
     */
    private ArrayList<HTChallengeUser> participants;

    // -------------------------------------------------------------------------------
    /**
     * Constants
     */
    public static final String  DB_TABLE_NAME          = "challenge";
    public static final String  DB_CREATE_TABLE        = "CREATE TABLE IF NOT EXISTS challenge( _id                     INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, challengeID             INTEGER DEFAULT '', updatedAt               DATETIME DEFAULT '', createdAt               DATETIME DEFAULT '', startedAt               DATETIME DEFAULT '', endedAt                 DATETIME DEFAULT '', endedBy                 TEXT DEFAULT '', smallStartID            TEXT DEFAULT '', participants            TEXT DEFAULT '', creator                 TEXT DEFAULT '', type                    TEXT DEFAULT '', title                   TEXT DEFAULT '', quantity                INTEGER DEFAULT '', pointValue              INTEGER DEFAULT '' );";


    /** Gets a map containing json resource keys corresponding to model property keys */
    public static Map<String, String> getResourceKeysForPropertyKeys() {

        // Adds this class's entries to the base HTModel map; the JSON side uses snake_case names
        // such as point_value and ended_by.
        Map<String, String> map = HTModel.getResourceKeysForPropertyKeys();

        map.put("startAt", "started_at");
        map.put("endedAt", "ended_at");
        map.put("endedBy", "ended_by");
        map.put("start", "start");
        map.put("participants", "participants");
        map.put("creator", "creator");
        map.put("type", "type");
        map.put("title", "title");
        map.put("quantity", "quantity");
        map.put("pointValue", "point_value");

        return map;
    }

    private VoidListener voidListener = null;

    // -------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public HTChallenge() {
        super();
    }


    /**
     * copy constructor.
     */
    public HTChallenge(HTChallenge another) {
        // The copy is shallow: endedBy, start, creator and the participants list are shared
        // references, so adding to one copy's participants also changes the other copy.
        super(another);

        startedAt = another.startedAt;
        endedAt = another.endedAt;
        endedBy = another.endedBy;
        quantity = another.quantity;
        pointValue = another.pointValue;
        type = another.type;
        title = another.title;
        start = another.start;
        creator = another.creator;
        participants = another.participants;
    }

    /**
     * Constructs a model with component data populated from the given JSON object.
     * @param json JSON data to parse into the model object
     */
    public HTChallenge(JSONObject json) {
        super(json);
        // The constructor parses base fields through HTModel, then challenge fields; the override
        // also calls the base parser first.
        updateWithResourceJSON(json);
    }


    // -------------------------------------------------------------------------------
    /**
     * Parcelable methods
     */

    private HTChallenge(Parcel dest) {
        // Fields must be read in exactly the order writeToParcel writes them: base, startedAt,
        // endedAt, endedBy, quantity, pointValue, type, title, start, creator, participants.
        super(dest);

        setStartedAt(getDateTimeFromParcel(dest));
        setEndedAt(getDateTimeFromParcel(dest));
        setEndedBy((HTUser)dest.readParcelable(HTUser.class.getClassLoader()));
        setQuantity(dest.readInt());
        setPointValue(dest.readInt());
        setType(ParcelableUtils.readString(dest));
        setTitle(ParcelableUtils.readString(dest));
        setStart((HTSmallStart)dest.readParcelable(HTSmallStart.class.getClassLoader()));
        setCreator((HTUser)dest.readParcelable(HTUser.class.getClassLoader()));
        // The HTChallengeUser class loader lets each list element be restored through that class's
        // CREATOR.
        setParticipants(dest.readArrayList(HTChallengeUser.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first because the Parcel constructor reads super(dest) before any
        // challenge field.
        super.writeToParcel(dest, flags);
        dest.writeLong(getDateInSecondsFromDateTime(getStartedAt()));
        dest.writeLong(getDateInSecondsFromDateTime(getEndedAt()));
        dest.writeParcelable(endedBy, flags);
        dest.writeInt(getQuantity());
        dest.writeInt(getPointValue());
        ParcelableUtils.write(dest, getType());
        ParcelableUtils.write(dest, getTitle());
        dest.writeParcelable(start, flags);
        dest.writeParcelable(creator, flags);
        // getParticipants turns a null list into an empty one, so an empty list is written rather
        // than null.
        dest.writeList(getParticipants());
    }

    // CREATOR
    public static final Parcelable.Creator<HTChallenge> CREATOR = new Parcelable.Creator<HTChallenge>() {

        public HTChallenge createFromParcel(Parcel dest) {
            return new HTChallenge(dest);
        }

        public HTChallenge[] newArray(int size) {
            return new HTChallenge[size];
        }
    };

    // Utils
    public String toString() {
        return "HTChallenge{" +
                "startedAt=" + startedAt +
                ", endedAt=" + endedAt +
                ", endedBy=" + endedBy +
                ", quantity=" + quantity +
                ", pointValue=" + pointValue +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", start=" + start +
                ", creator=" + creator +
                ", participants=" + participants +
                "} " + super.toString();
    }

    @Override
    public String getResourceJson() {
        JSONObject obj = null;
        try {
            // Builds on the full nested JSON from toJson, then replaces the nested relationships
            // with id fields; start must be non-null here.
            obj = new JSONObject(toJson());

            // start
            addObjectToJson(obj, "start_id", start.getID());

            // participants
            ArrayList<String> participantIds = new ArrayList<String>();
            // Ids keep participant order; for example, participants with ids "7" and "9" give
            // participant_ids ["7","9"].
            for(int ii = 0; ii < participants.size(); ii++) {
                participantIds.add(participants.get(ii).getID());
            }
            JSONArray participantsJSON = new JSONArray(participantIds);
            addObjectToJson(obj, "participant_ids", participantsJSON);

            // remove relationships, they are sent as ids instead
            obj.remove("start");
            // After removal, creator and ended_by stay nested and only start and participants
            // travel as ids.
            obj.remove("participants");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Reset values for object from given resource JSON object data
     * @param json JSONObject to parse
     */
    @Override
    public void updateWithResourceJSON(JSONObject json) {
        // Each field below is set only when hasJSONKey reports its key, so a partial JSON update
        // leaves the other fields unchanged.
        super.updateWithResourceJSON(json);
        if(json != null) {

            // startedAt
            if(hasJSONKey(json, "started_at")) {
                // optLong gives 0 for a missing or non-numeric value, and 0 clears the date, which
                // makes isNotStarted true.
                long startedAtUnix = json.optLong("started_at");
                if(startedAtUnix == 0) {
                    setStartedAt(null);
                } else {
                    // This reverses the toJsonObject conversion, which writes the date through
                    // getDateInSecondsFromDateTime.
                    setStartedAt(new DateTime(getDateInMilliseconds(startedAtUnix)));
                }
            }

            // endedAt
            if(hasJSONKey(json, "ended_at")) {
                long endedAtUnix = json.optLong("ended_at");
                if(endedAtUnix == 0) {
                    setEndedAt(null);
                } else {
                    setEndedAt(new DateTime(getDateInMilliseconds(endedAtUnix)));
                }
            }

            // endedBy
            if(hasJSONKey(json, "ended_by")) {
                setEndedBy(new HTUser(json.optJSONObject("ended_by")));
            }

            // start
            if(hasJSONKey(json, "start")) {
                setStart(new HTSmallStart(json.optJSONObject("start")));
            }

            // creator
            if(hasJSONKey(json, "creator")) {
                setCreator(new HTUser(json.optJSONObject("creator")));
            }

            // type
            if(hasJSONKey(json, "type")) {
                setType(json.optString("type"));
            }

            // title
            if(hasJSONKey(json, "title")) {
                setTitle(json.optString("title"));
            }

            // quantity
            if(hasJSONKey(json, "quantity")) {
                setQuantity(json.optInt("quantity"));
            }

            // pointValue
            if(hasJSONKey(json, "point_value")) {
                setPointValue(json.optInt("point_value"));
            }

            // participants
            if(hasJSONKey(json, "participants")) {
                // The whole list is replaced. An element whose HTChallengeUser constructor throws
                // is skipped silently, so the result can be shorter than the JSON array. A
                // non-array value leaves an empty list.
                ArrayList<HTChallengeUser> userParticipants = new ArrayList<HTChallengeUser>();

                JSONArray jArray = json.optJSONArray("participants");
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); ++i) {
                        try {
                            userParticipants.add(new HTChallengeUser(jArray.optJSONObject(i)));
                        } catch (Exception e) {
                        }
                    }
                }

                setParticipants(userParticipants);
            }
        }
    }

    /**
     * Gets json representation of this object.
     * @return object's JSONObject.toString() json string
     */
    public String toJson() {
        return toJsonObject().toString();
    }

    /**
     * Gets JSONObject representation of this object.
     * @return JSONObject containing object's data represented as json
     */
    public JSONObject toJsonObject() {
        JSONObject obj = null;
        try {
            // Starts from HTModel's JSON and adds challenge fields on top.
            obj = new JSONObject(super.toJson());

            // Dates and ended_by are omitted when null instead of being written as JSON null.
            if(getStartedAt() != null) {
                addObjectToJson(obj, "started_at", getDateInSecondsFromDateTime(getStartedAt()));
            }

            if(getEndedAt() != null) {
                addObjectToJson(obj, "ended_at", getDateInSecondsFromDateTime(getEndedAt()));
            }

            if(getEndedBy() != null) {
                addObjectToJson(obj, "ended_by", getEndedBy().toJson());
            }

            // start and creator are required here, because getStart() and getCreator() are
            // dereferenced without a null check.
            addObjectToJson(obj, "start", getStart().toJson());
            // Participants are passed as the text of a JSONArray rather than as a nested array.
            addObjectToJson(obj, "participants", new JSONArray(getParticipants()).toString());
            addObjectToJson(obj, "creator", getCreator().toJson());
            addObjectToJson(obj, "type", getType());
            addObjectToJson(obj, "title", getTitle());
            addObjectToJson(obj, "quantity", getQuantity());
            addObjectToJson(obj, "point_value", getPointValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Sorts in place, earliest startedAt first. Joda's DateTimeComparator treats a null startedAt
     * as the current instant. The list may hold only HTSmallStart and HTChallenge items, because
     * any other HTModel is cast to HTChallenge and fails.
     */
    public static void sort(ArrayList<HTModel> collectionList) {
        Collections.sort(collectionList, new Comparator<HTModel>() {
            @Override
            public int compare(HTModel obj1, HTModel obj2) {
                // Any pair with an HTSmallStart in it counts as equal. All other items must be
                // HTChallenge, and they are ordered by startedAt.
                if(obj1.getClass().equals(HTSmallStart.class) || obj2.getClass().equals(HTSmallStart.class)) {
                    return 0;
                } else {
                    HTChallenge challenge1 = (HTChallenge)obj1;
                    HTChallenge challenge2 = (HTChallenge)obj2;
                    return DateTimeComparator.getInstance().compare(challenge1.getStartedAt(), challenge2.getStartedAt());
                }
            }
        });
    }

    public static Drawable getIconForChallenge(Context context, HTChallenge challenge) {

        String imageName;
        if(challenge.getQuantity() > 0) {
            // Builds a drawable name from the type and quantity. For example, type "walk-more"
            // with quantity 3 gives "challenge_walk_more_3", and with quantity 0 gives
            // "challenge_walk_more". getType() must be non-null.
            imageName = "challenge_" + challenge.getType().replace("-", "_") + "_" + challenge.getQuantity();
        } else {
            imageName = "challenge_" + challenge.getType().replace("-", "_");
        }

        // get image from project resources
        int imageResource = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so the caller gets null instead
        // of an exception.
        if(imageResource != 0) {
            return context.getResources().getDrawable(imageResource);
        }

        return null;
    }

    public static Drawable getIconForChallengeType(Context context, JSONObject type) {

        String imageName;
        // Uses the same naming rule as getIconForChallenge, applied to a JSON type entry.
        // optString yields "" for a missing type, which gives the name "challenge_".
        if(type.optInt("quantity") > 0) {
            imageName = "challenge_" + type.optString("type").replace("-", "_") + "_" + type.optInt("quantity");
        } else {
            imageName = "challenge_" + type.optString("type").replace("-", "_");
        }

        // get image from project resources
        int imageResource = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if(imageResource != 0) {
            return context.getResources().getDrawable(imageResource);
        }

        return null;
    }

    public HTChallengeUser getCurrentUser() {
        // Needs a logged-in user. Ids are compared case-insensitively, and the method returns null
        // when that user is not among the participants.
        HTUser user = NetworkConnector.getConnector().getUser();

        Iterator<HTChallengeUser> iterator = getParticipants().iterator();
        while(iterator.hasNext()) {
            HTChallengeUser u = iterator.next();
            if(u.getID().equalsIgnoreCase(user.getID())) {
                return u;
            }
        }

        return null;
    }

    /**
     * Returns a new list in participant order. Every participant must have a non-null status, or
     * equalsIgnoreCase is called on null.
     */
    public ArrayList<HTChallengeUser> getActiveUsers() {
        ArrayList<HTChallengeUser> arr = new ArrayList<>();

        for(HTChallengeUser u : getParticipants()) {
            if(u.getStatus().equalsIgnoreCase(HTChallenge.CHALLENGE_STATUS_ACCEPTED)) {
                arr.add(u);
            }
        }

        return arr;
    }

    public String getCurrentUserStatus() {
        // Only valid when the current user is a participant; otherwise getCurrentUser() returns
        // null and this call throws.
        return getCurrentUser().getStatus();
    }

    public void setCurrentUserStatus(String status, final VoidListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // prepare for async call update
        final String oldStatus = getCurrentUser().getStatus();
        getCurrentUser().setStatus(status);

        // Sends {"status": status} as a PUT to this challenge's resource path under the identifier
        // "setUserStatus".
        NetworkConnector.getConnector().dispatchRequestWithIdentifierAndListener(getResourcePath(), params, "PUT", "setUserStatus", true, JSONObject.class, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                // The listener is called on success and on error alike, so it cannot tell the two
                // apart; it must be non-null.
                listener.onCompletion();
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                // on error, revert back to old status and execute on completion
                HTChallenge.this.getCurrentUser().setStatus(oldStatus);
                listener.onCompletion();
            }
        });
    }

    public boolean isNotStarted() {
        // A start time of now or earlier counts as started.
        return startedAt == null || startedAt.isAfter(DateTime.now());
    }

    public String getStringTimeUntilStart() {
        // getTimeAgoSimple measures absolute distance, so a past start also gives a positive
        // amount. The anchored replacements rewrite only a trailing unit: "5h" becomes "5 hours",
        // "1h" becomes "one hour", and "30m" becomes "30 minutes". Day and week values such as
        // "2d" are left as they are. startedAt must be non-null.
        String timeUntilStart = getTimeAgoSimple(getStartedAt().toLocalDateTime()).replaceFirst("h$"," hours").replaceFirst("m$"," minutes").replaceFirst("^1 hours$", "one hour");
        return isSaved() ? "Invitations sent, starts in " + timeUntilStart : "Will start in " + timeUntilStart;
    }

    public String getStringTimeLeftToCheckIn() {
        // Moves the calendar to the next local midnight by adding one day and zeroing the time
        // fields.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // For example, at 21:30 the gap is 150 minutes, which gives "2h" and then "2 hours"; at
        // 23:15 it gives "45m" and then "45 minutes". Unlike the start-time text, replace rewrites
        // every occurrence.
        String timeUntilMidnight = getTimeAgoSimple(LocalDateTime.fromCalendarFields(c)).replace("h"," hours").replace("m"," minutes").replace("1s", "one second").replace("1minutes", "one minute").replace("1hours", "one hour");
        return timeUntilMidnight + " left to check in today";
    }

    /** Formats the absolute distance between now and the target date as a short string such as "5m" or "3h". */
    private String getTimeAgoSimple(LocalDateTime targetDate) {
        // The long division by 1000L happens before the conversion to double, so seconds is a
        // whole number.
        double seconds = Math.abs(targetDate.toDate().getTime() - DateTime.now().toDate().getTime()) / 1000L;
        double minutes = seconds / 60;

        String timeString;
        if (seconds < 60) {
            timeString = (int) seconds + "s";
        } else if (minutes < 60) {
            timeString = (int) minutes + "m";
        } else if (minutes < 1440) {
            int diff = (int) Math.floor(minutes / 60);
            timeString = diff + "h";
        } else if (minutes < 10080) {
            int diff = (int) Math.floor(minutes / 1440);
            timeString = diff + "d";
        } else if (minutes < 44640) {
            int diff = (int) Math.floor(minutes / 10080);
            timeString = diff + "w";
        } else if (minutes < 525960) {
            int diff = (int) Math.floor(minutes / 43200);
            timeString = diff + "mo";
        } else {
            int diff = (int) Math.floor(minutes / 525600);
            timeString = diff + "yr";
        }

        return timeString;
    }

    public int getSeriesLengthForUser(HTChallengeUser user) {
        // The runtime class must be exactly HTChallengeUser; any subclass also gets 0.
        if(!user.getClass().equals(HTChallengeUser.class)) {
            return 0;
        }

        // The last check-in is the last one in list order, not the latest by date.
        HTCheckIn checkIn = user.getLastCheckIn();
        if(checkIn == null) {
            return 0;
        }

        // Requires startedAt. The series length is capped by the number of days, begun ones
        // included, from the start to the last check-in.
        double length = checkIn.getSeriesLength();
        // Both instants are in whole seconds. A check-in exactly at startedAt gives 0 days, and
        // one before the start gives a day count of zero or less, so the result is 0 or less.
        long createdAtSeconds = checkIn.getCreatedAt().getMillis() / 1000L;
        long startedAtSeconds = getStartedAt().getMillis() / 1000L;
        // The day count rounds up, so a check-in on the first day counts 1. Example: a check-in
        // 3 days 5 hours after the start gives 4, and the result is min(seriesLength, 4).
        double days = (createdAtSeconds - startedAtSeconds) / (24.0 * 60 * 60);
        double daysAfterChallengeStart = Math.ceil(days);
        return (int)Math.min(length, daysAfterChallengeStart);
    }


    /**
     * Test whether this challenge has a start.
     * @return Test result as a boolean.
     */
    public boolean hasStart() {
        // An object with a null id counts as absent; hasEndedByUser and hasCreator below use the
        // same rule.
        return (start != null && start.getID() != null);
    }

    /**
     * Test whether this challenge has an endedByUser.
     * @return Test result as a boolean.
     */
    public boolean hasEndedByUser() {
        return (endedBy != null && endedBy.getID() != null);
    }

    /**
     * Test whether this has a creator.
     * @return Test result as a boolean.
     */
    public boolean hasCreator() {
        return (creator != null && creator.getID() != null);
    }


    // Getters and Setters
    public DateTime getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(DateTime startedAt) {
        this.startedAt = startedAt;
    }

    public DateTime getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(DateTime endedAt) {
        this.endedAt = endedAt;
    }

    public HTUser getEndedBy() {
        return endedBy;
    }

    public void setEndedBy(HTUser endedBy) {
        this.endedBy = endedBy;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPointValue() {
        return pointValue;
    }

    public void setPointValue(int pointValue) {
        this.pointValue = pointValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HTSmallStart getStart() {
        return start;
    }

    public void setStart(HTSmallStart start) {
        this.start = start;
    }

    public HTUser getCreator() {
        return creator;
    }

    public void setCreator(HTUser creator) {
        this.creator = creator;
    }

    public ArrayList<HTChallengeUser> getParticipants() {
        // Created lazily and stored, so items added to the returned list stay in this challenge.
        if(participants == null) {
            participants = new ArrayList<HTChallengeUser>();
        }

        return participants;
    }

    public void setParticipants(ArrayList<HTChallengeUser> participants) {
        this.participants = participants;
    }
}
