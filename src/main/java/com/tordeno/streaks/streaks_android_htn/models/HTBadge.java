/*
 * Holds a badge's code, name, exclamation text, description and icon path, filled from server JSON
 * through the JSON constructor or updateWithResourceJSON and passed between Android components as
 * a Parcelable. writeToParcel and the private Parcel constructor share one fixed field order,
 * which ends with HTModel's resource path override. getIconURL turns the stored icon path into a
 * full URL on demand.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class HTBadge extends HTModel implements Parcelable {
    private String code;

    private String name;
    private String exclamation;
    private String descriptionText;
    private String iconPath;

    public HTBadge() {
        super();
    }

    public HTBadge(JSONObject json) {
        super(json);
        updateWithResourceJSON(json);
    }

    /**
     * Extends HTModel's property-to-JSON-key map; descriptionText maps to description and iconPath
     * to icon_url, the same renames updateWithResourceJSON applies.
     */
    public static Map<String, String> getResourceKeysForPropertyKeys () {
        Map<String, String> superMap = HTModel.getResourceKeysForPropertyKeys();
        superMap.put("name", "name");
        superMap.put("code", "code");
        superMap.put("exclamation", "exclamation");
        superMap.put("descriptionText", "description");
        superMap.put("iconPath", "icon_url");

        return superMap;
    }

    public static final String DB_TABLE_NAME = "badge";
    /**
     * Columns are named after the properties; every column except _id defaults to an empty string,
     * the INTEGER badgeID column included.
     */
    public static final String DB_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME +
        "( " +
        "_id              INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        "badgeID          INTEGER DEFAULT '', " +
        "code             TEXT DEFAULT '', " +
        "updatedAt        DATETIME DEFAULT '', " +
        "createdAt        DATETIME DEFAULT '', " +
        "name             TEXT DEFAULT '', " +
        "exclamation      TEXT DEFAULT '', " +
        "descriptionText  TEXT DEFAULT '', " +
        "iconPath         TEXT DEFAULT '' " +
        ");";

    /**
     * Order must match writeToParcel: ID, code, the created and updated dates as seconds, the four
     * text fields, and the resource path override last.
     */
    private HTBadge(Parcel dest) {
        this.setID(ParcelableUtils.readString(dest));
        this.setCode(ParcelableUtils.readString(dest));
        this.setCreatedAt(getDateTimeFromParcel(dest));
        this.setUpdatedAt(getDateTimeFromParcel(dest));
        this.setName(ParcelableUtils.readString(dest));
        this.setExclamation(ParcelableUtils.readString(dest));
        this.setDescriptionText(ParcelableUtils.readString(dest));
        this.setIconPath(ParcelableUtils.readString(dest));
        this.setResourcePathOverride(ParcelableUtils.readString(dest));
    }

    @Override
    public String toString() {
        // code is left out of this text; base fields follow from HTModel's toString.
        return "HTBadge{" +
                "name='" + name + '\'' +
                ", exclamation='" + exclamation + '\'' +
                ", descriptionText='" + descriptionText + '\'' +
                ", iconPath='" + iconPath + '\'' +
                "} " + super.toString();
    }

    // Interface Methods
    public void updateWithResourceJSON(JSONObject jsonObj) {
        // Base fields are applied first; each badge field changes only when hasJSONKey reports its
        // key, so missing keys keep the current values.
        super.updateWithResourceJSON(jsonObj);
        if (jsonObj != null) {
            if (this.hasJSONKey(jsonObj, "name")) {
                this.setName(jsonObj.optString("name"));
            }

            if (this.hasJSONKey(jsonObj, "code")) {
                this.setCode(jsonObj.optString("code"));
            }

            if (this.hasJSONKey(jsonObj, "exclamation")) {
                this.setExclamation(jsonObj.optString("exclamation"));
            }

            if (this.hasJSONKey(jsonObj, "description")) {
                this.setDescriptionText(jsonObj.optString("description"));
            }

            if (this.hasJSONKey(jsonObj, "icon_url")) {
                this.setIconPath(jsonObj.optString("icon_url"));
            }
        }
    }

    // Model Methods
    public URL getIconURL () {
        URL url = null;
        try {
            // A badge without an icon has no URL.
            if (iconPath == null) {
                return null;
            } else if (iconPath.startsWith("http")) {
                url = new URL(iconPath);
            } else {
                url = new URL("http://app.example" + iconPath);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    public String getAttributedDescriptionForStart (HTSmallStart start) {
        return "";
    }

    public static void sort(ArrayList<HTModel> collectionList) {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExclamation() {
        return exclamation;
    }

    public void setExclamation(String exclamation) {
        this.exclamation = exclamation;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    /**
     * Receives the value of the JSON description key.
     */
    public void setDescriptionText(String description) {
        this.descriptionText = description;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order here is the read order of the private constructor; unlike HTAffiliate, code
        // comes before the dates.
        ParcelableUtils.write(parcel, this.getID());
        ParcelableUtils.write(parcel, this.getCode());
        parcel.writeLong(this.getDateInSecondsFromDateTime(this.getCreatedAt()));
        parcel.writeLong(this.getDateInSecondsFromDateTime(this.getUpdatedAt()));
        ParcelableUtils.write(parcel, this.getName());
        ParcelableUtils.write(parcel, this.getExclamation());
        ParcelableUtils.write(parcel, this.getDescriptionText());
        ParcelableUtils.write(parcel, this.getIconPath());
        ParcelableUtils.write(parcel, this.getResourcePathOverride());
    }

    /**
     * Rebuilds badges only through the private Parcel constructor.
     */
    public static final Parcelable.Creator<HTBadge> CREATOR = new Parcelable.Creator<HTBadge>() {
        public HTBadge createFromParcel(Parcel in) {
            return new HTBadge(in);
        }

        public HTBadge[] newArray(int size) {
            return new HTBadge[size];
        }
    };
}
