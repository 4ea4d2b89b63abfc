/*
 * Holds a small-start record: five text fields, an image path and two counters. The JSON
 * constructor fills it through updateWithResourceJSON. toJson writes the same fields back under
 * the API key names listed in getResourceKeysForPropertyKeys. Parceling writes the fields in a
 * fixed order that the private Parcel constructor reads back in the same order. The class also
 * builds image URLs from the stored path and fetches per-start metrics through NetworkConnector,
 * normalizing the values before handing them to a MetricsFetchListener. Static constants give an
 * SQLite table schema and metric key names.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HTSmallStart extends HTModel implements Parcelable {
    private String name;
    private String snippet;
    private String descriptionText;
    private String category;
    private String imagePath;
    private int suggestedFrequency;
    private int activeTennesseans;

    private MetricsFetchListener metricsFetchListener = null;

    /**
     * Constructor for a new object
     */
    public HTSmallStart() {
    }

    /**
     * Constructor for deserializing a stored object
     */
    private HTSmallStart(Parcel in) {
        // The order must match writeToParcel exactly: ID, two dates, five strings, two ints and
        // then the resource path override.
        this.setID(ParcelableUtils.readString(in));
        // The long written by getDateInSecondsFromDateTime is turned back into a DateTime, or null
        // for the -1 of a missing date.
        this.setCreatedAt(getDateTimeFromParcel(in));
        this.setUpdatedAt(getDateTimeFromParcel(in));
        this.setName(ParcelableUtils.readString(in));
        this.setSnippet(ParcelableUtils.readString(in));
        this.setDescriptionText(ParcelableUtils.readString(in));
        this.setCategory(ParcelableUtils.readString(in));
        this.setImagePath(ParcelableUtils.readString(in));
        this.setSuggestedFrequency(in.readInt());
        this.setActiveTennesseans(in.readInt());
        this.setResourcePathOverride(ParcelableUtils.readString(in));
    }

    /**
     * Constructor for a newly retrieved object from the API
     */
    public HTSmallStart(JSONObject json) {
        super(json);
        updateWithResourceJSON(json);
    }

    /**
     * JSON key mapping for deserializing objects from the API
     */
    public static Map<String, String> getResourceKeysForPropertyKeys() {
        // Maps property names to JSON keys, starting from HTModel's map. Only descriptionText,
        // imagePath and the two counters use a different key, for example imagePath to image_url.
        Map<String, String> map = HTModel.getResourceKeysForPropertyKeys();
        map.put("name", "name");
        map.put("snippet", "snippet");
        map.put("descriptionText", "description");
        map.put("category", "category");
        map.put("imagePath", "image_url");
        map.put("suggestedFrequency", "suggested_frequency");
        map.put("activeTennesseans", "active_tennesseans");
        return map;
    }

    @Override
    public String toString() {
        return "HTSmallStart{" +
                "name='" + name + '\'' +
                ", snippet='" + snippet + '\'' +
                ", descriptionText='" + descriptionText + '\'' +
                ", category='" + category + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", suggestedFrequency=" + suggestedFrequency +
                ", activeTennesseans=" + activeTennesseans +
                "} " + super.toString();
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = null;
        try {
            // Starts from the base class's JSON and adds this class's fields under the same keys
            // that updateWithResourceJSON reads.
            jsonObject = new JSONObject(super.toJson());
            jsonObject.put("name", this.getName());
            jsonObject.put("snippet", this.getSnippet());
            jsonObject.put("description", this.getDescriptionText());
            jsonObject.put("category", this.getCategory());
            jsonObject.put("image_url", this.getImagePath());
            jsonObject.put("suggested_frequency", this.getSuggestedFrequency());
            jsonObject.put("active_tennesseans", this.getActiveTennesseans());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void updateWithResourceJSON(JSONObject json) {
        super.updateWithResourceJSON(json);
        // Only keys that pass hasJSONKey are applied, so a partial JSON leaves the other fields as
        // they were. If suggested_frequency cannot be read as an int it becomes 1, and
        // active_tennesseans becomes 0 in the same case.
        if (json != null) {
            if (hasJSONKey(json, "name")) {
                setName(json.optString("name"));
            }
            if (hasJSONKey(json, "snippet")) {
                setSnippet(json.optString("snippet"));
            }
            if (hasJSONKey(json, "description")) {
                setDescriptionText(json.optString("description"));
            }
            if (hasJSONKey(json, "category")) {
                setCategory(json.optString("category"));
            }
            if (hasJSONKey(json, "image_url")) {
                setImagePath(json.optString("image_url"));
            }
            if (hasJSONKey(json, "suggested_frequency")) {
                setSuggestedFrequency(json.optInt("suggested_frequency", 1));
            }
            if (hasJSONKey(json, "active_tennesseans")) {
                setActiveTennesseans(json.optInt("active_tennesseans", 0));
            }
        }
    }

    public static void sort(ArrayList<HTModel> unsorted) {
        return;
    }


    public void fetchMetricsWithListener(final MetricsFetchListener listener) {
        // The path is built from the ID, so ID 42 gives "stats/starts/42".
        String resourcePath = "stats/starts/" + this.getID();
        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(resourcePath, null, "GET", "fetchMetrics", true, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject result, String identifier) {
                // The changes are made in place. Only existing keys are overwritten, so the key
                // iterator is not disturbed.
                try {
                    Iterator<String> keys = result.keys();

                    // Replace nulls with "-" and integers with their string form
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A null becomes "-", and an Integer becomes its string form. For example,
                        // {"max_series_length": null, "total_check_ins": 7} becomes
                        // {"max_series_length": "-", "total_check_ins": "7"}. After "-" is stored
                        // the value is a String, so the Integer check does not fire. Long or
                        // Double values are left as they are.
                        if (result.isNull(key)){
                            result.put(key, "-");
                        }
                        if(result.opt(key).getClass().equals(Integer.class)){
                            result.put(key, result.optString(key));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called even if the loop above threw, with a null error and the map modified in
                // place.
                listener.onCompletion(null, result);
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                // On failure the error JSON's text becomes the Error message and metrics is null.
                listener.onCompletion(new Error(error.toString()), null);
            }
        });
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Calls no super.writeToParcel, so the parent link from HTRestfulObject is not part of
        // this parcel.
        ParcelableUtils.write(dest,this.getID());
        dest.writeLong(this.getDateInSecondsFromDateTime(this.getCreatedAt()));
        dest.writeLong(this.getDateInSecondsFromDateTime(this.getUpdatedAt()));
        ParcelableUtils.write(dest,this.getName());
        ParcelableUtils.write(dest,this.getSnippet());
        ParcelableUtils.write(dest,this.getDescriptionText());
        ParcelableUtils.write(dest,this.getCategory());
        ParcelableUtils.write(dest,this.getImagePath());
        dest.writeInt(this.getSuggestedFrequency());
        dest.writeInt(this.getActiveTennesseans());
        ParcelableUtils.write(dest,this.getResourcePathOverride());
    }


    /**
     * The "http" prefix test also matches https values, so those are kept unchanged.
     */
    public URL getImageURL() {
        URL url = null;
        try {
            // Values that start with "http" are used as is. Other values are treated as paths and
            // placed after a fixed host. No path or a malformed URL gives null.
            if (imagePath == null)
                return null;
            else if (imagePath.startsWith("http"))
                url = new URL(imagePath);
            else
                url = new URL("http://images.example" + imagePath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Derived from getImageURL by swapping the size suffix: ".../a_640x320.jpg" becomes
     * ".../a_640x1136.jpg". A URL without that suffix comes back unchanged as a new URL object.
     */
    public URL getBlurredImageURL() {
        // Without an image URL there is no blurred one either.
        if (getImageURL() == null) {
            return null;
        }
        String newPath = getImageURL().toString();

        newPath = newPath.replace("640x320.jpg", "640x1136.jpg");

        URL url = null;
        try {
            url = new URL(newPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    public void setMetricsFetchListener (MetricsFetchListener listener) {
        this.metricsFetchListener = listener;
    }

    public static final String DB_TABLE_NAME = "smallstart";
    public static final String START_METRICS_AVERAGE_CONSTANT = "average_series_length";
    public static final String START_METRICS_MAX_CONSTANT = "max_series_length";
    public static final String START_METRICS_TOTAL_CHECKINS_CONSTANT = "total_check_ins";
    public static final String START_METRICS_TOTAL_COMMITMENTS_CONSTANT = "total_commitments";
    /**
     * _id is the local autoincrement key, separate from smallStartID. The other columns are named
     * after the properties. Every column except _id defaults to an empty string, including the
     * INTEGER and DATETIME ones, which SQLite's type affinity allows.
     */
    public static final String DB_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+ DB_TABLE_NAME + "( " +
            "_id                 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "smallStartID       INTEGER DEFAULT '', "+
            "updatedAt        DATETIME DEFAULT '', "+
            "createdAt        DATETIME DEFAULT '', "+
            "name                TEXT DEFAULT '', "+
            "snippet             TEXT DEFAULT '', "+
            "descriptionText     TEXT DEFAULT '', "+
            "category            TEXT DEFAULT '', "+
            "imagePath           TEXT DEFAULT '', "+
            "suggestedFrequency  INTEGER DEFAULT '', "+
            "activeTennesseans   INTEGER DEFAULT '' "+
            ");";

    /**
     * In the calls made by fetchMetricsWithListener, exactly one of error and metrics is non-null.
     */
    public interface MetricsFetchListener {
       void onCompletion (Error error, JSONObject metrics);
    }


    /* Getters and Setters */

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getDescriptionText() {
        return this.descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getSuggestedFrequency() {
        return this.suggestedFrequency;
    }

    public void setSuggestedFrequency(int suggestedFrequency) {
        this.suggestedFrequency = suggestedFrequency;
    }

    public int getActiveTennesseans() {
        return this.activeTennesseans;
    }

    public void setActiveTennesseans(int activeTennesseans) {
        this.activeTennesseans = activeTennesseans;
    }

    /* Parcelable Creator */

    public static final Parcelable.Creator<HTSmallStart> CREATOR = new Parcelable.Creator<HTSmallStart>() {
        @Override
        public HTSmallStart createFromParcel(Parcel in) {
            return new HTSmallStart(in);
        }

        @Override
        public HTSmallStart[] newArray(int size) {
            return new HTSmallStart[size];
        }
    };
}
