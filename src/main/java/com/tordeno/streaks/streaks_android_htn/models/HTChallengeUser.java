/*
 * Represents a user's part in a challenge: the inherited user fields plus an invite status and a
 * list of check-ins. updateWithResourceJSON reads status from a nested "pivot" object and
 * check-ins from a "check_ins" array, and toJson writes the same two keys back. The Parcel order
 * is HTUser fields, then status, then check-ins. HTChallenge relies on getStatus for filtering and
 * on getLastCheckIn for series length.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTChallengeUser extends HTUser implements Parcelable {


    private String status;
    private ArrayList<HTCheckIn> checkIns;

    // -------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public HTChallengeUser() {
        super();
    }


    /**
     * Constructs a model with component data populated from the given JSON object.
     * @param json JSON data to parse into the model object
     */
    public HTChallengeUser(JSONObject json) {
        super(json);
        // updateWithResourceJSON calls the HTUser parser first, then reads pivot and check_ins.
        updateWithResourceJSON(json);
    }

    /**
     * Copies the listed HTUser fields through setters. status stays null and checkIns empty, so
     * getActiveUsers in HTChallenge cannot be used on such an entry until a status is set.
     */
    public HTChallengeUser(HTUser user) {
        setID(user.getID());
        setEmail(user.getEmail());
        setPassword(user.getPassword());
        setFirstName(user.getFirstName());
        setLastName(user.getLastName());
        setCity(user.getCity());
        setZipcode(user.getZipcode());
        setFacebookId(user.getFacebookId());
        setShareActivity(user.isShareActivity());
        setSendHighFives(user.isSendHighFives());
        setAffiliate(user.getAffiliate());
        setProfilePicturePath(user.getProfilePicturePath());
        setCredentialUsername(user.getCredentialUsername());
        setCredentialPassword(user.getCredentialPassword());
        setCreatedAt(user.getCreatedAt());
        setUpdatedAt(user.getUpdatedAt());
        setResourcePathOverride(user.getResourcePathOverride());
    }

    // -------------------------------------------------------------------------------
    /**
     * Parcelable methods
     */

    private HTChallengeUser(Parcel dest) {
        // Must read in writeToParcel's order: base fields, status, then check-ins.
        super(dest);
        setStatus(ParcelableUtils.readString(dest));
        setCheckIns(dest.readArrayList(HTCheckIn.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableUtils.write(dest, getStatus());
        // getCheckIns never returns null, so an empty list is written in place of a missing one.
        dest.writeList(getCheckIns());
    }

    // CREATOR
    public static final Parcelable.Creator<HTChallengeUser> CREATOR = new Parcelable.Creator<HTChallengeUser>() {

        public HTChallengeUser createFromParcel(Parcel dest) {
            return new HTChallengeUser(dest);
        }

        public HTChallengeUser[] newArray(int size) {
            return new HTChallengeUser[size];
        }
    };

    // Utils
    public String toString() {
        return "HTChallengeUser{" +
                "status='" + status + '\'' +
                ", checkIns=" + checkIns +
                "} " + super.toString();
    }

    /**
     * Gets json representation of this object.
     * @return object's JSONObject.toString() json string
     */
    public String toJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject(super.toJson());

            // status is nested under "pivot", matching where updateWithResourceJSON reads it.
            JSONObject pivot = new JSONObject();
            addObjectToJson(pivot, "status", getStatus());

            addObjectToJson(obj, "pivot", pivot);
            // Check-ins are nested as the array of objects updateWithResourceJSON reads.
            addObjectToJson(obj, "check_ins", HTCheckIn.toJsonArray(getCheckIns()));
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
        super.updateWithResourceJSON(json);
        if(json != null) {
            // pivot
            if(json.has("pivot")) {
                // "pivot" must map to a JSON object; otherwise optJSONObject returns null and
                // pivot.has throws.
                JSONObject pivot = json.optJSONObject("pivot");

                if(pivot.has("status")) {
                    setStatus(pivot.optString("status"));
                }
            }

            // checkIns
            if(json.has("check_ins")) {
                // Replaces the whole list. Elements whose HTCheckIn constructor throws are skipped
                // silently, and a non-array value leaves the list empty.
                ArrayList<HTCheckIn> checkInsData = new ArrayList<HTCheckIn>();

                JSONArray jArray = json.optJSONArray("check_ins");
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); ++i) {
                        try {
                            checkInsData.add(new HTCheckIn(jArray.optJSONObject(i)));
                        } catch (Exception e) {
                        }
                    }
                }

                setCheckIns(checkInsData);
            }
        }
    }


    // Getters and Setters
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<HTCheckIn> getCheckIns() {
        // Created lazily and stored, so items added to the returned list stay on this user.
        if(checkIns == null) {
            checkIns = new ArrayList<HTCheckIn>();
        }

        return checkIns;
    }

    public void setCheckIns(ArrayList<HTCheckIn> checkIns) {
        this.checkIns = checkIns;
    }

    public HTCheckIn getLastCheckIn() {
        int checkInCount = getCheckIns().size();

        HTCheckIn lastCheckIn = null;

        // Returns null when there are no check-ins; otherwise it returns the last entry by list
        // position.
        if(checkInCount > 0) {
            lastCheckIn = getCheckIns().get(checkInCount - 1);
        }


        return lastCheckIn;
    }

}
