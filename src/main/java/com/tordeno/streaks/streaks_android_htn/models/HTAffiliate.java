/*
 * Holds an affiliate's profile and onboarding branding, and moves it between server JSON, Android
 * parcels and a SQLite table definition. Server JSON enters through the JSON constructor or
 * updateWithResourceJSON, which read top-level keys plus a nested config_onboarding object.
 * toJsonObject writes the same shape back, with logo values taken from the URL getters.
 * writeToParcel and the private Parcel constructor share one fixed field order, so a field added
 * to one needs the same slot in the other. Logo paths, colour strings and the tab title are turned
 * into display values on demand by getters, each with a fallback.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HTAffiliate extends HTModel implements Parcelable {
    private String userID;
    private String name;
    private String description;
    private String slug;
    private String welcomeText;
    private String activityTabText;
    /**
     * Both colour fields hold the comma-separated "red,green,blue,alpha" text that
     * parseColorString reads; getTextColor and getBackgroundColor turn them into ARGB ints.
     */
    private String logoTextColor;
    private String logoBackgroundColor;
    /**
     * Logo paths are either full http URLs or server-relative paths that getURLFromPath resolves;
     * when the small or large path is empty, its getter falls back to logoPicturePath.
     */
    private String smallLogoPicturePath;
    private String largeLogoPicturePath;
    private String logoPicturePath;

    /**
     * Leaves every field of this class null until setters fill them.
     */
    public HTAffiliate() {

    }

    /**
     * super(json) runs first, then updateWithResourceJSON applies the affiliate keys and the
     * current user's ID.
     */
    public HTAffiliate(JSONObject json) {
        super(json);
        updateWithResourceJSON(json);
    }

    /**
     * Adds this class's property-to-JSON-key pairs to the map HTModel returns, so the result holds
     * both sets; for example logoPicturePath maps to logo_url.
     */
    public static Map<String, String> getResourceKeysForPropertyKeys () {
        Map<String, String> superMap = HTModel.getResourceKeysForPropertyKeys();
        superMap.put("userID", "user_id");
        superMap.put("name", "name");
        superMap.put("description", "description");
        superMap.put("slug", "slug");
        superMap.put("welcomeText", "welcome_text");
        superMap.put("logoPicturePath", "logo_url");

        return superMap;
    }

    public static final String DB_TABLE_NAME = "affiliate";
    /**
     * Columns are named after the properties rather than the JSON keys; every column except _id
     * defaults to an empty string, and _id is a local autoincrement key separate from the model
     * ID.
     */
    public static final String DB_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME +
        "( " +
        "_id               INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        "userID            STRING DEFAULT '', " +
        "updatedAt         DATETIME DEFAULT '', " +
        "createdAt         DATETIME DEFAULT '', " +
        "name              TEXT DEFAULT '', " +
        "description       TEXT DEFAULT '', " +
        "slug              TEXT DEFAULT '', " +
        "welcomeText       TEXT DEFAULT '', " +
        "activityTabText       TEXT DEFAULT '', " +
        "logoTextColor         TEXT DEFAULT '', " +
        "logoBackgroundColor   TEXT DEFAULT '', " +
        "smallLogoPicturePath  TEXT DEFAULT '', " +
        "largeLogoPicturePath  TEXT DEFAULT '', " +
        "logoPicturePath   TEXT DEFAULT '' " +
        ");";

    /**
     * Reads values in exactly the order writeToParcel writes them: ID, the created and updated
     * dates, then eleven strings from userID to logoPicturePath. Reordering either side shifts
     * every later field.
     */
    private HTAffiliate(Parcel dest) {
        this.setID(ParcelableUtils.readString(dest));
        this.setCreatedAt(getDateTimeFromParcel(dest));
        this.setUpdatedAt(getDateTimeFromParcel(dest));
        this.setUserID(ParcelableUtils.readString(dest));
        this.setName(ParcelableUtils.readString(dest));
        this.setDescription(ParcelableUtils.readString(dest));
        this.setSlug(ParcelableUtils.readString(dest));
        this.setWelcomeText(ParcelableUtils.readString(dest));
        this.setActivityTabText(ParcelableUtils.readString(dest));
        this.setLogoTextColor(ParcelableUtils.readString(dest));
        this.setLogoBackgroundColor(ParcelableUtils.readString(dest));
        this.setSmallLogoPicturePath(ParcelableUtils.readString(dest));
        this.setLargeLogoPicturePath(ParcelableUtils.readString(dest));
        this.setLogoPicturePath(ParcelableUtils.readString(dest));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelableUtils.write(parcel, this.getID());
        // Dates travel as long seconds, createdAt before updatedAt; the constructor turns them
        // back with getDateTimeFromParcel in the same order.
        parcel.writeLong(this.getDateInSecondsFromDateTime(this.getCreatedAt()));
        parcel.writeLong(this.getDateInSecondsFromDateTime(this.getUpdatedAt()));
        ParcelableUtils.write(parcel, this.getUserID());
        ParcelableUtils.write(parcel, this.getName());
        ParcelableUtils.write(parcel, this.getDescription());
        ParcelableUtils.write(parcel, this.getSlug());
        ParcelableUtils.write(parcel, this.getWelcomeText());
        ParcelableUtils.write(parcel, this.getActivityTabText());
        ParcelableUtils.write(parcel, this.getLogoTextColor());
        ParcelableUtils.write(parcel, this.getLogoBackgroundColor());
        ParcelableUtils.write(parcel, this.getSmallLogoPicturePath());
        ParcelableUtils.write(parcel, this.getLargeLogoPicturePath());
        ParcelableUtils.write(parcel, this.getLogoPicturePath());
    }

    /**
     * Android uses this static CREATOR to rebuild instances, and it does so only through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<HTAffiliate> CREATOR = new Parcelable.Creator<HTAffiliate>() {
        public HTAffiliate createFromParcel(Parcel in) {
            return new HTAffiliate(in);
        }

        public HTAffiliate[] newArray(int size) {
            return new HTAffiliate[size];
        }
    };

    @Override
    public String toString() {
        return "HTAffiliate{" +
                "userID=" + userID +
                ", name=" + getName() +
                ", description=" + getDescription() +
                ", slug=" + getSlug() +
                ", welcomeText=" + getWelcomeText() +
                ", activityTabText=" + getActivityTabText() +
                ", logoTextColor=" + getLogoTextColor() +
                ", logoBackgroundColor=" + getLogoBackgroundColor() +
                ", smallLogoPicturePath=" + getSmallLogoPicturePath() +
                ", largeLogoPicturePath=" + getLargeLogoPicturePath() +
                ", logoPicturePath=" + getLogoPicturePath() +
                "} " + super.toString();
    }

    // Interface Methods
    public void updateWithResourceJSON(JSONObject jsonObj) {
        // The base update runs before the null check, so it also receives a null jsonObj.
        super.updateWithResourceJSON(jsonObj);
        if (jsonObj != null) {
            // userID is not read from the JSON: it is set to the ID of the user the shared
            // NetworkConnector currently holds, and left unchanged when no user is held.
            if (NetworkConnector.getConnector().getUser() != null) {
                this.setUserID(NetworkConnector.getConnector().getUser().getID());
            }
            // Each field is overwritten only when hasJSONKey reports its key, so a partial JSON
            // update keeps the values already held.
            if (this.hasJSONKey(jsonObj, "name")) {
                this.setName(jsonObj.optString("name"));
            }
            if (this.hasJSONKey(jsonObj, "description")) {
                this.setDescription(jsonObj.optString("description"));
            }
            if (this.hasJSONKey(jsonObj, "slug")) {
                this.setSlug(jsonObj.optString("slug"));
            }
            // Onboarding display settings live in a nested object; activity_tab_title feeds
            // activityTabText and logo_background_text_color feeds logoTextColor.
            if (this.hasJSONKey(jsonObj, "config_onboarding")) {
                JSONObject configObj = jsonObj.optJSONObject("config_onboarding");

                if (this.hasJSONKey(configObj, "welcome_text")) {
                    this.setWelcomeText(configObj.optString("welcome_text"));
                }

                if (this.hasJSONKey(configObj, "activity_tab_title")) {
                    this.setActivityTabText(configObj.optString("activity_tab_title"));
                }

                if (this.hasJSONKey(configObj, "logo_background_color")) {
                    this.setLogoBackgroundColor(configObj.optString("logo_background_color"));
                }

                if (this.hasJSONKey(configObj, "logo_background_text_color")) {
                    this.setLogoTextColor(configObj.optString("logo_background_text_color"));
                }

                if (this.hasJSONKey(configObj, "logo_url_small")) {
                    this.setSmallLogoPicturePath(configObj.optString("logo_url_small"));
                }

                if (this.hasJSONKey(configObj, "logo_url_large")) {
                    this.setLargeLogoPicturePath(configObj.optString("logo_url_large"));
                }
            }

            // logo_url sits at the top level, not inside config_onboarding.
            if (this.hasJSONKey(jsonObj, "logo_url")) {
                this.setLogoPicturePath(jsonObj.optString("logo_url"));
            }
        }
    }

    public String toJson () {
        return this.toJsonObject().toString();
    }

    public JSONObject toJsonObject () {
        JSONObject obj = null;
        try {
            // Starts from the base class's JSON string so base keys are kept, then adds this
            // class's keys on top.
            obj = new JSONObject(super.toJson());

            this.addObjectToJson(obj, "id", this.getID());
            this.addObjectToJson(obj, "name", this.getName());
            this.addObjectToJson(obj, "slug", this.getSlug());
            this.addObjectToJson(obj, "description", this.getDescription());
            // The logo value is the URL object from getLogoURL, not the stored path.
            this.addObjectToJson(obj, "logo_url", this.getLogoURL());

            // Only non-null settings go into this object, but the object itself is attached even
            // when empty.
            JSONObject configObj = new JSONObject();
            if (this.getWelcomeText() != null) {
                this.addObjectToJson(configObj, "welcome_text", this.getWelcomeText());
            }

            if (this.getActivityTabText() != null) {
                this.addObjectToJson(configObj, "activity_tab_title", this.getActivityTabText());
            }

            if (this.getLogoBackgroundColor() != null) {
                this.addObjectToJson(configObj, "logo_background_color", this.getLogoBackgroundColor());
            }

            if (this.getLogoTextColor() != null) {
                this.addObjectToJson(configObj, "logo_background_text_color", this.getLogoTextColor());
            }

            // The small and large entries fall back to the main logo URL, so they are present
            // whenever a main logo URL resolves, even with no small or large path stored.
            if (this.getSmallLogoURL() != null) {
                this.addObjectToJson(configObj, "logo_url_small", this.getSmallLogoURL());
            }

            if (this.getLargeLogoURL() != null) {
                this.addObjectToJson(configObj, "logo_url_large", this.getLargeLogoURL());
            }

            this.addObjectToJson(obj, "config_onboarding", configObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public static void sort(ArrayList<HTModel> collectionList) {

    }

    // Model Methods
    private URL getURLFromPath(String imagePath) {
        URL url = null;
        try {
            // An affiliate without a logo has no URL.
            if (imagePath == null) {
                return null;
            } else if (imagePath.startsWith("http")) {
                url = new URL(imagePath);
            } else {
                url = new URL("http://app.example" + imagePath);
            }
        } catch (MalformedURLException e) {
            // A malformed URL prints its trace and yields null, the same result as a missing path.
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Prefers the onboarding activity tab title and falls back to the name when Utilities.isEmpty
     * reports the tab text empty; the result is still null if name is null.
     */
    public String getTabTitle () {
        String tabTitle;

        if (!Utilities.isEmpty(this.activityTabText)) {
            tabTitle = this.activityTabText;
        } else {
            tabTitle = this.getName();
        }

        return tabTitle;
    }

    public URL getLogoURL () {
        return getURLFromPath(this.logoPicturePath);
    }

    /**
     * An empty large path falls back to the main logo URL, which is itself null when
     * logoPicturePath is null.
     */
    public URL getLargeLogoURL () {
        return  (!Utilities.isEmpty(this.largeLogoPicturePath)) ?
                this.getURLFromPath(this.largeLogoPicturePath) : this.getLogoURL();
    }

    /**
     * Same fallback rule as getLargeLogoURL, for the small path.
     */
    public URL getSmallLogoURL () {
        return  (!Utilities.isEmpty(this.smallLogoPicturePath)) ?
                this.getURLFromPath(this.smallLogoPicturePath) : this.getLogoURL();
    }

    public int getBackgroundColor () {
        // -1 is the "no colour" marker; it stays -1 when the string is empty or has fewer than
        // four comma-separated parts.
        int color = -1;

        if (!Utilities.isEmpty(this.logoBackgroundColor)) {
            color = this.parseColorString(this.logoBackgroundColor);
        }

        if (color == -1) {
            // Fallback is white at half opacity: alpha (int)(0.5 × 255) = 127.
            color = Color.argb((int) (0.5f * 0xff),0xff,0xff,0xff);
        }

        return  color;
    }

    public int getTextColor () {
        int color = -1;

        if (!Utilities.isEmpty(this.logoTextColor)) {
            color = this.parseColorString(this.logoTextColor);
        }

        if (color == -1) {
            // Fallback is opaque white.
            color = Color.WHITE;
        }

        return  color;
    }

    // Parses "red,green,blue,alpha" where alpha is a fraction of 1; returns -1 if incomplete
    private int parseColorString(String colorString) {
        // Red, green and blue go through Integer.parseInt without trimming, so "0, 128, 255, 1"
        // throws NumberFormatException out of this method; parts after the fourth are ignored.
        // Example: "0,128,255,0.5" gives alpha (int)127.5 = 127 and Color.argb(127, 0, 128, 255).
        int argb;

        String[] colorArray = colorString.split(",");

        if (colorArray.length >= 4) {
            int red = Integer.parseInt(colorArray[0]);
            int green = Integer.parseInt(colorArray[1]);
            int blue = Integer.parseInt(colorArray[2]);

            double alphaFloat = Double.parseDouble(colorArray[3]);
            // Fractions above 1 are capped, e.g. 1.5 gives 255 instead of 382.
            int alpha = (int)Math.min(alphaFloat * 255, 255);

            argb = Color.argb(alpha, red, green, blue);
        } else {
            argb = -1;
        }

        return argb;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public void setWelcomeText(String welcomeText) {
        this.welcomeText = welcomeText;
    }

    public String getActivityTabText() {
        return activityTabText;
    }

    public void setActivityTabText(String activityTabText) {
        this.activityTabText = activityTabText;
    }

    public String getLogoPicturePath() {
        return logoPicturePath;
    }

    public void setLogoPicturePath(String logoPicturePath) {
        this.logoPicturePath = logoPicturePath;
    }

    public String getLogoBackgroundColor() {
        return logoBackgroundColor;
    }

    public void setLogoBackgroundColor(String logoBackgroundColor) {
        this.logoBackgroundColor = logoBackgroundColor;
    }

    public String getLogoTextColor() {
        return logoTextColor;
    }

    public void setLogoTextColor(String logoTextColor) {
        this.logoTextColor = logoTextColor;
    }

    public String getSmallLogoPicturePath() {
        return smallLogoPicturePath;
    }

    /**
     * An empty small path makes getSmallLogoURL fall back to the main logo URL.
     */
    public void setSmallLogoPicturePath(String smallLogoPicturePath) {
        this.smallLogoPicturePath = smallLogoPicturePath;
    }

    public String getLargeLogoPicturePath() {
        return largeLogoPicturePath;
    }

    public void setLargeLogoPicturePath(String largeLogoPicturePath) {
        this.largeLogoPicturePath = largeLogoPicturePath;
    }
}
