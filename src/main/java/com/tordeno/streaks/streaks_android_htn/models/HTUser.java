/*
 * Models a user account: it moves the user's fields between server JSON, Android parcels and
 * memory, and owns six nested collections (commitments, challenges, activity, badges, followers,
 * following) that have this user as their parent. JSON comes in through updateWithResourceJSON and
 * goes out through toJson, with key names matching getResourceKeysForPropertyKeys. Parcels are
 * written by writeToParcel and read back by the Parcel constructor in the same field order, after
 * which setup() builds fresh collections. Follow and unfollow change the local following cache
 * straight away, send a request, and refresh the collection if that request fails. Static helpers
 * keep app-wide flags and a pending push token in the private "FLAGS" preferences file.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * I am a User
 */
public class HTUser extends HTModel implements Parcelable {

    //region Fields
    public static final String DB_TABLE_NAME = "user";
    /**
     * Schema for the local user table: an autoincrement _id plus one column per stored property.
     * Every non-key column defaults to an empty string, the BOOLEAN columns included.
     */
    public static final String DB_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS user(" +
            " _id                 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            " userID       TEXT DEFAULT ''," +
            " updatedAt        DATETIME DEFAULT ''," +
            " createdAt        DATETIME DEFAULT ''," +
            " email               TEXT DEFAULT ''," +
            " firstName           TEXT DEFAULT ''," +
            " lastName            TEXT DEFAULT ''," +
            " city                TEXT DEFAULT ''," +
            " zipcode             TEXT DEFAULT ''," +
            " facebookId          TEXT DEFAULT ''," +
            " shareActivity       BOOLEAN DEFAULT ''," +
            " sendHighFives       BOOLEAN DEFAULT ''," +
            " affiliateID         TEXT DEFAULT ''," +
            " profilePicturePath  TEXT DEFAULT ''," +
            " credentialUsername  TEXT DEFAULT ''," +
            " credentialPassword  TEXT DEFAULT ''" +
            " );";

    //For Parcelable
    public static final Parcelable.Creator<HTUser> CREATOR = new Parcelable.Creator<HTUser>()
    {
        // Delegates to the Parcel constructor, which must read fields in the order writeToParcel
        // writes them.
        @Override
        public HTUser createFromParcel(Parcel in) { return new HTUser(in); }
        @Override
        public HTUser[] newArray(int size)
        {
            return new HTUser[size];
        }
    };

    /**
     * The collection fields are assigned by setup(), which configures each one as a nested
     * collection with this user as its parent.
     */
    private HTMutableModelCollection commitments;
    private HTMutableModelCollection challenges;
    private HTModelCollection activity;
    private HTModelCollection followers;
    private HTModelCollection following;
    private HTModelCollection badges;
    private HTAffiliate affiliate;
    private DateTime createdAt;
    private String credentialUsername;
    private String credentialPassword;
    /**
     * Kept apart from credentialPassword; JSON and parcels carry both, and toString masks both.
     */
    private String password;
    private String profilePicturePath;
    private String firstName;
    private String lastName;
    private String city;
    private String zipcode;
    private String facebookId;
    private String email;
    /**
     * Primitive flags stay false unless a JSON response or a parcel sets them.
     */
    private boolean shareActivity;
    private boolean sendHighFives;
    //endregion

    //region Constructor
    public HTUser() { }

    /**
     * updateWithResourceJSON first hands the object to the base class, then applies only the
     * user-specific keys that are present.
     */
    public HTUser(JSONObject jsonObject)
    {
        super(jsonObject);
        this.updateWithResourceJSON(jsonObject);
    }

    /**
     * Adds this class's property-name to JSON-key pairs onto the base class's map, for example
     * "email" to "email_address" and "profilePicturePath" to "profile_picture_url". The JSON keys
     * must stay identical to those used in toJson and updateWithResourceJSON.
     */
    public static Map<String, String> getResourceKeysForPropertyKeys() {
        Map<String, String> resourceKeysForPropertyKeys = HTModel.getResourceKeysForPropertyKeys();
        resourceKeysForPropertyKeys.put("email", "email_address");
        resourceKeysForPropertyKeys.put("password", "password");
        resourceKeysForPropertyKeys.put("firstName", "first_name");
        resourceKeysForPropertyKeys.put("lastName", "last_name");
        resourceKeysForPropertyKeys.put("city", "city");
        resourceKeysForPropertyKeys.put("zipcode", "zipcode");
        resourceKeysForPropertyKeys.put("facebookId", "facebook_id");
        resourceKeysForPropertyKeys.put("createdAt", "created_at");
        resourceKeysForPropertyKeys.put("shareActivity", "share_activity");
        resourceKeysForPropertyKeys.put("sendHighFives", "send_high_fives");
        resourceKeysForPropertyKeys.put("affiliate", "affiliate");
        resourceKeysForPropertyKeys.put("profilePicturePath", "profile_picture_url");
        resourceKeysForPropertyKeys.put("credentialUsername", "_credentialUsername");
        resourceKeysForPropertyKeys.put("credentialPassword", "_credentialPassword");
        return resourceKeysForPropertyKeys;
    }

    //For Parcelable
    public HTUser(Parcel in)
    {
        // The base fields are read first, mirroring writeToParcel. After that, each read must
        // match the write order exactly: email, password, first name, last name, city, zipcode,
        // Facebook ID, two booleans, affiliate, picture path, the two credentials, and the path
        // override. One field out of place shifts every later value.
        super(in);
        this.setEmail(ParcelableUtils.readString(in));
        this.setPassword(ParcelableUtils.readString(in));
        this.setFirstName(ParcelableUtils.readString(in));
        this.setLastName(ParcelableUtils.readString(in));
        this.setCity(ParcelableUtils.readString(in));
        this.setZipcode(ParcelableUtils.readString(in));
        this.setFacebookId(ParcelableUtils.readString(in));
        this.setShareActivity(ParcelableUtils.readBoolean(in));
        this.setSendHighFives(ParcelableUtils.readBoolean(in));
        // The class loader of HTAffiliate is passed so the nested Parcelable can be rebuilt. A
        // null written by writeParcelable comes back as null.
        this.setAffiliate((HTAffiliate) in.readParcelable(HTAffiliate.class.getClassLoader()));
        this.setProfilePicturePath(ParcelableUtils.readString(in));
        this.setCredentialUsername(ParcelableUtils.readString(in));
        this.setCredentialPassword(ParcelableUtils.readString(in));
        this.setResourcePathOverride(ParcelableUtils.readString(in));
        // Collections are not written to the parcel, so this rebuilds them empty and configured,
        // with this copy as their parent.
        this.setup();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base-class fields go first, because the Parcel constructor calls super(in) before
        // reading anything of its own.
        super.writeToParcel(dest, flags);
        ParcelableUtils.write(dest, this.getEmail());
        ParcelableUtils.write(dest, this.getPassword());
        ParcelableUtils.write(dest, this.getFirstName());
        ParcelableUtils.write(dest, this.getLastName());
        ParcelableUtils.write(dest, this.getCity());
        ParcelableUtils.write(dest, this.getZipcode());
        ParcelableUtils.write(dest, this.getFacebookId());
        ParcelableUtils.write(dest, this.isShareActivity());
        ParcelableUtils.write(dest, this.isSendHighFives());
        // The affiliate field may be null; readParcelable in the constructor restores that null.
        dest.writeParcelable(this.affiliate, flags);
        ParcelableUtils.write(dest, this.getProfilePicturePath());
        ParcelableUtils.write(dest, this.getCredentialUsername());
        ParcelableUtils.write(dest, this.getCredentialPassword());
        ParcelableUtils.write(dest, this.getResourcePathOverride());
    }
    //endregion

    //region Current Methods
    @Override
    protected void setup() {
        // Each collection gets a name string, its element class, the nested flag and this user as
        // its parent. Setting the flag and the parent right after construction keeps each
        // collection tied to this instance.
        this.commitments = new HTMutableModelCollection("commitments", HTCommitment.class);
        this.getCommitments().setCollectionIsNested(true);
        this.getCommitments().setParent(this);
        this.challenges = new HTMutableModelCollection("challenges", HTChallenge.class);
        this.getChallenges().setCollectionIsNested(true);
        this.getChallenges().setParent(this);
        this.activity = new HTModelCollection("activity", HTActivity.class);
        this.getActivity().setCollectionIsNested(true);
        this.getActivity().setParent(this);
        // Badges use a multi-segment name but hold HTActivity elements, the same class as the
        // activity collection.
        this.badges = new HTModelCollection("activity/badges/v2", HTActivity.class);
        this.getBadges().setCollectionIsNested(true);
        this.getBadges().setParent(this);
        // Both follower collections hold HTUser elements, and isFollowingUser, startFollowing and
        // stopFollowing work on the following collection.
        this.followers = new HTModelCollection("followers", HTUser.class);
        this.getFollowers().setCollectionIsNested(true);
        this.getFollowers().setParent(this);
        this.following = new HTModelCollection("following", HTUser.class);
        this.getFollowing().setCollectionIsNested(true);
        this.getFollowing().setParent(this);
    }

    @Override
    public String toString() {
        // Names and location print as quoted text. Both secrets go through maskSecret, the
        // affiliate is added only when set, and the base class's text follows the closing brace.
        String string = "HTUser{" +
                "createdAt=" + createdAt +
                ", credentialUsername='" + credentialUsername + '\'' +
                ", credentialPassword=" + maskSecret(credentialPassword) +
                ", password=" + maskSecret(password) +
                ", profilePicturePath='" + profilePicturePath + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", city='" + city + '\'' +
                ", zipcode='" + zipcode + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", email='" + email + '\'' +
                ", shareActivity=" + shareActivity +
                ", sendHighFives=" + sendHighFives;
        if (this.affiliate != null)
        {
            string += ", affiliate=" + this.affiliate.toString();
        }
        string += "} " + super.toString();
        return string;
    }

    private static String maskSecret(String value) {
        // Returns "null" for a missing value and the same fixed mask for any other value, the
        // empty string included, so the length of a secret never shows.
        return value == null ? "null" : "'****'";
    }

    @Override
    public String toJson() {
        // Starts from the base class's JSON string, parses it back into an object, and adds the
        // user keys under the same names that updateWithResourceJSON reads.
        JSONObject json = null;
        try {
            json = new JSONObject(super.toJson());
            addObjectToJson(json, "email_address", getEmail());
            addObjectToJson(json, "password", getPassword());
            addObjectToJson(json, "first_name", getFirstName());
            addObjectToJson(json, "last_name", getLastName());
            addObjectToJson(json, "city", getCity());
            addObjectToJson(json, "zipcode", getZipcode());
            addObjectToJson(json, "facebook_id", getFacebookId());
            // Both booleans are always written, since primitives have no absent state; false is
            // sent when they were never set.
            addObjectToJson(json, "share_activity", isShareActivity());
            addObjectToJson(json, "send_high_fives", isSendHighFives());
            addObjectToJson(json, "profile_picture_url", getProfilePicturePath());
            addObjectToJson(json, "_credentialUsername", getCredentialUsername());
            addObjectToJson(json, "_credentialPassword", getCredentialPassword());
            // The affiliate is nested as a JSON object only when present, so no "affiliate" key
            // appears for a user without one.
            if (this.getAffiliate() != null) {
                addObjectToJson(json, "affiliate", this.getAffiliate().toJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void updateWithResourceJSON(JSONObject responseObject) {
        // The base class is updated before the null check, so a null response still reaches it
        // before this method returns early.
        super.updateWithResourceJSON(responseObject);
        if (responseObject == null) {
            return;
        }
        // A field changes only when hasJSONKey reports its key, so a partial response leaves every
        // other field as it was.
        if (hasJSONKey(responseObject, "email_address")) {
            setEmail(responseObject.optString("email_address"));
        }

        if (hasJSONKey(responseObject, "password")) {
            setPassword(responseObject.optString("password"));
        }

        if (hasJSONKey(responseObject, "first_name")) {
            setFirstName(responseObject.optString("first_name"));
        }

        if (hasJSONKey(responseObject, "last_name")) {
            setLastName(responseObject.optString("last_name"));
        }

        if (hasJSONKey(responseObject, "city")) {
            setCity(responseObject.optString("city"));
        }

        if (hasJSONKey(responseObject, "zipcode")) {
            setZipcode(responseObject.optString("zipcode"));
        }

        if (hasJSONKey(responseObject, "facebook_id")) {
            setFacebookId(responseObject.optString("facebook_id"));
        }

        if (hasJSONKey(responseObject, "share_activity")) {
            // The booleans go through getBooleanFromJson instead of optBoolean, so parsing the
            // value is left to that helper.
            setShareActivity(getBooleanFromJson(responseObject, "share_activity"));
        }

        if (hasJSONKey(responseObject, "send_high_fives")) {
            setSendHighFives(getBooleanFromJson(responseObject, "send_high_fives"));
        }

        if (hasJSONKey(responseObject, "affiliate")) {
            // A new HTAffiliate replaces any existing one. optJSONObject returns null when the
            // value is not a JSON object, and the affiliate is built from that null.
            setAffiliate(new HTAffiliate(responseObject.optJSONObject("affiliate")));
        }

        if (hasJSONKey(responseObject, "profile_picture_url")) {
            // With org.json, a JSON null read through optString comes back as the text "null".
            // getProfileImageURL treats that text as no picture.
            setProfilePicturePath(responseObject.optString("profile_picture_url"));
        }

        if (hasJSONKey(responseObject, "_credentialUsername")) {
            setCredentialUsername(responseObject.optString("_credentialUsername"));
        }

        if (hasJSONKey(responseObject, "_credentialPassword")) {
            setCredentialPassword(responseObject.optString("_credentialPassword"));
        }

        if (hasJSONKey(responseObject, "created_at")) {
            // The long from optLong (0 if missing or not numeric) is converted by
            // getDateInMilliseconds before becoming a DateTime, so the unit of the server value is
            // handled there.
            setCreatedAt(new DateTime(getDateInMilliseconds(responseObject.optLong("created_at"))));
        }
    }

    @Override
    public String getResourceJson() {
        // Parses the output of toJson once more and serialises it again, so the resource body has
        // the same keys as toJson.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(this.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static void sort(ArrayList<HTModel> modelArrayList) { }

    @Override
    public String getResourcePath() {
        // For example, a user with ID "42" maps to "users/42". The follow paths below use the same
        // "users/" prefix.
        return "users/" + this.getID();
    }
    //endregion

    //region User Defaults
    public static boolean hasSeenOnboarding(Context context){
        // Both flags must be set. Each defaults to false, so a fresh install reports that
        // onboarding has not been seen.
        return (hasPerformedFirstLaunch(context) && hasSeenChallengesOnboarding(context));
    }

    public static void setHasPerformedFirstLaunch(boolean performedFirstLaunch, Context context){
        // All flags live in the private "FLAGS" preferences file. commit() writes synchronously
        // and its boolean result is ignored.
        SharedPreferences.Editor editor = context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).edit();
        // Shares the "FLAGS" file with the other flags; only the key tells them apart.
        editor.putBoolean("kDefaultsHasPerformedFirstLaunchKey", performedFirstLaunch);
        editor.commit();
    }

    public static boolean hasPerformedFirstLaunch(Context context){
        // Returns false when the key has never been written.
        return context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).getBoolean("kDefaultsHasPerformedFirstLaunchKey", false);
    }

    public static void setHasSeenChallengesOnboarding(boolean seenOnboarding, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("kDefaultsHasSeenChallengesOnboarding", seenOnboarding);
        editor.commit();
    }

    public static boolean hasSeenChallengesOnboarding(Context context){
        return context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).getBoolean("kDefaultsHasSeenChallengesOnboarding", false);
    }

    public static void setHasGrantedContactPermission(boolean grantedContactPermission, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("kDefaultsHasGrantedContactPermissionKey", grantedContactPermission);
        editor.commit();
    }

    public static boolean hasGrantedContactPermission(Context context){
        return context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).getBoolean("kDefaultsHasGrantedContactPermissionKey", false);
    }

    public static void setUnsentPushToken(String token, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).edit();
        // On Android, putting a null string removes the key, so passing null acts like
        // clearUnsentPushToken.
        editor.putString("kDefaultsUnsentPushTokenKey", token);
        editor.commit();
    }

    public static void clearUnsentPushToken(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).edit();
        editor.remove("kDefaultsUnsentPushTokenKey");
        editor.commit();
    }

    public static boolean hasUnsentPushToken(Context context){
        // Only presence is checked, so a stored empty string still counts as an unsent token.
        String token = context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).getString("kDefaultsUnsentPushTokenKey", null);
        return token != null;
    }

    public static String getUnsentPushToken(Context context){
        return context.getSharedPreferences("FLAGS", Context.MODE_PRIVATE).getString("kDefaultsUnsentPushTokenKey", null);
    }
    //endregion

    //region User Information
    public String getFullName()
    {
        // A name part is capitalised only when it is entirely lower case, so "mary jo" becomes
        // "Mary Jo" while "McDonald" is left alone. The parts are always joined with one space, so
        // an empty last name leaves a trailing space.
        String fullName = "";
        String firstName = getFirstName();
        if (!Utilities.isEmpty(firstName) && firstName.equals(firstName.toLowerCase())) {
            firstName = WordUtils.capitalize(firstName);
        }
        fullName += firstName;

        String lastName = this.getLastName();
        if (!Utilities.isEmpty(lastName) && lastName.equals(lastName.toLowerCase())) {
            lastName = WordUtils.capitalize(lastName);
        }
        fullName += " " + lastName;

        return fullName;
    }

    public String getDisplayLocation()
    {
        // The city gets the same all-lower-case capitalisation as the name. For example,
        // "nashville" becomes "Nashville, TN", and an empty city gives the fixed guest text with
        // no suffix.
        String displayLocation = this.getCity();
        if (!Utilities.isEmpty(displayLocation) && displayLocation.equals(displayLocation.toLowerCase())) {
            displayLocation = WordUtils.capitalize(displayLocation);
        }

        if (Utilities.isEmpty(displayLocation)) {
            displayLocation = "Guest of Tennessee";
        } else {
            displayLocation += ", TN";
        }

        return displayLocation;
    }

    public HTCommitment getCommitmentForStart(HTSmallStart start)
    {
        // Every cached commitment is cast to HTCommitment. The first whose start ID matches,
        // ignoring case, is returned; null means no commitment for that start. A start without an
        // ID matches none.
        for (HTModel object : this.getCommitments().getAllCached()) {
            HTCommitment commitment = (HTCommitment) object;
            // Commitments whose start has no ID are skipped, so equalsIgnoreCase is never called
            // on a null ID.
            if (commitment.getStart().getID() == null) {
                Log.d("", "");
                continue;
            }
            if (commitment.getStart().getID().equalsIgnoreCase(start.getID())) {
                return commitment;
            }
        }
        return null;
    }

    public boolean isFollowingUser(HTUser user) {
        // Calls refreshIfOld on the following collection before the lookup, then checks the
        // collection's ID lookup for the other user's ID.
        this.getFollowing().refreshIfOld();

        return this.getFollowing().getObjectWithID(user.getID()) != null;
    }

    public void startFollowing(HTUser userToFollow) {
        // Checking first avoids sending a second POST and adding a duplicate cache entry for a
        // user who is already followed.
        boolean isAlreadyFollowing = this.isFollowingUser(userToFollow);
        if (!isAlreadyFollowing) {
            String identifier = "followUser";
            // For example, user 7 following user 9 gives "users/7/following/9"; stopFollowing
            // sends DELETE to the same path.
            String resourcePath = "users/" + this.getID() + "/following/" + userToFollow.getID();

            // The success callback does nothing; the cache change below is made right after the
            // request is issued, not when the server confirms it.
            NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(resourcePath, null, "POST", identifier, true, new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject response, String identifier) {

                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    Log.d("", error.toString());
                    // A failed request reloads the following collection from its source, which
                    // replaces the entry that was added locally.
                    HTUser.this.following.refresh();
                }
            });

            // The new user is appended to the list returned by getAllCached. The ID dictionary is
            // then rebuilt so getObjectWithID can find the user, and listeners are notified last
            // so they see both changes.
            ArrayList<HTModel> cache = this.following.getAllCached();
            cache.add(userToFollow);
            this.following.rebuildDictionaryCache();
            this.following.sendCollectionChangedNotification();
        }
    }

    public void stopFollowing(HTUser user) {
        // The cached instance is fetched by ID, so the removal below targets the exact object held
        // in the cache, not the argument.
        HTUser userToUnfollow = (HTUser) this.following.getObjectWithID(user.getID());
        if (userToUnfollow != null) {
            String identifier = "unfollowUser";
            String resourcePath = "users/" + this.getID() + "/following/" + userToUnfollow.getID();

            NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(resourcePath, null, "DELETE", identifier, true, new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject response, String identifier) {

                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    Log.d("", error.toString());
                    HTUser.this.following.refresh();
                }
            });

            ArrayList<HTModel> cache = this.following.getAllCached();
            // The contains check guards the removal, and the dictionary is then rebuilt and
            // listeners told, in the same order as in startFollowing.
            if (cache.contains(userToUnfollow)) {
                cache.remove(userToUnfollow);
            }
            this.following.rebuildDictionaryCache();
            this.following.sendCollectionChangedNotification();
        }
    }
    //endregion

    //region Getters and Setters
    @Override
    public DateTime getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getCredentialUsername() {
        return this.credentialUsername;
    }

    public void setCredentialUsername(String credentialUsername) {
        this.credentialUsername = credentialUsername;
    }

    public String getCredentialPassword() {
        return this.credentialPassword;
    }

    public void setCredentialPassword(String credentialPassword) {
        this.credentialPassword = credentialPassword;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProfilePicturePath() {
        return this.profilePicturePath;
    }

    public void setProfilePicturePath(String profilePicturePath) { this.profilePicturePath = profilePicturePath; }

    public URL getProfileImageURL() {
        URL url = null;
        // Returns null when the path is missing or holds the text "null"; a malformed path also
        // returns null, after logging the stack trace.
        if (this.profilePicturePath != null && !this.profilePicturePath.equalsIgnoreCase("null")) {
            try {
                //Switch Facebook profile picture URLs from "http://" to "https://", if necessary
                if (this.profilePicturePath.contains("graph.facebook.com") && this.profilePicturePath.startsWith("http://")) {
                    // The https rewrite is stored back into the field, so toJson and parcels later
                    // carry the rewritten path.
                    this.profilePicturePath = this.profilePicturePath.replace("http://", "https://");
                }
                url = new URL(this.profilePicturePath);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public boolean hasAffiliate() {
        // False when no affiliate was parsed or parcelled; toJson and toString apply the same null
        // check.
        return (this.affiliate != null);
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipcode() {
        return this.zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getFacebookId() {
        return this.facebookId;
    }

    public void setFacebookId(String facebookID) {
        this.facebookId = facebookID;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isShareActivity() {
        return this.shareActivity;
    }

    public void setShareActivity(boolean shareActivity) {
        this.shareActivity = shareActivity;
    }

    public boolean isSendHighFives() {
        return this.sendHighFives;
    }

    public void setSendHighFives(boolean sendHighFives) {
        this.sendHighFives = sendHighFives;
    }

    public HTMutableModelCollection getCommitments() {
        return this.commitments;
    }

    /**
     * A replacement collection is stored as given; setup's nested flag and parent are not applied
     * to it. The same holds for the setters below.
     */
    public void setCommitments(HTMutableModelCollection commitments) {
        this.commitments = commitments;
    }

    public HTMutableModelCollection getChallenges() {
        return this.challenges;
    }

    public void setChallenges(HTMutableModelCollection challenges) {
        this.challenges = challenges;
    }

    public HTModelCollection getBadges() {
        return this.badges;
    }

    public void setBadges(HTModelCollection badges) {
        this.badges = badges;
    }

    public HTModelCollection getActivity() {
        return this.activity;
    }

    public void setActivity(HTModelCollection activity) {
        this.activity = activity;
    }

    public HTModelCollection getFollowing() {
        return this.following;
    }

    public void setFollowing(HTModelCollection following) {
        this.following = following;
    }

    public HTModelCollection getFollowers() {
        return this.followers;
    }

    public void setFollowers(HTModelCollection followers) {
        this.followers = followers;
    }

    /**
     * Null when no affiliate was set; callers such as toJson check before use.
     */
    public HTAffiliate getAffiliate() {
        return this.affiliate;
    }

    public void setAffiliate(HTAffiliate affiliate) {
        this.affiliate = affiliate;
    }
    //endregion
}
