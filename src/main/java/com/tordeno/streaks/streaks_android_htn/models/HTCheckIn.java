/*
 * Holds one check-in as a model on top of HTModel, filled from a server JSON object and turned
 * back into one by toJson, so the same keys travel both ways. The JSON constructor and
 * updateWithResourceJSON read the base fields first and then the commitment, start and user IDs,
 * the series length and end, and points. writeToParcel and the private Parcel constructor use one
 * fixed field order, which CREATOR relies on. DB_CREATE_TABLE gives a column for each property,
 * named by the property keys that getResourceKeysForPropertyKeys maps to JSON keys.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTCheckIn extends HTModel implements Parcelable{
	/**
	 * Android calls createFromParcel to rebuild a check-in from a Parcel; it delegates to the
	 * private constructor, so it reads the fields in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<HTCheckIn> CREATOR = new Parcelable.Creator<HTCheckIn>() {
		public HTCheckIn createFromParcel(Parcel in) { return new HTCheckIn(in); }
		public HTCheckIn[] newArray(int size) { return new HTCheckIn[size]; }
	};

	public static final String DB_TABLE_NAME = "checkin";
	/**
	 * The column names match the property keys in getResourceKeysForPropertyKeys, such as
	 * seriesLength, rather than the JSON keys, such as series_length.
	 */
	public static final String DB_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+DB_TABLE_NAME+"( "+
			"_id               INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"checkinID         INTEGER DEFAULT '', " +
			"commitmentID      INTEGER DEFAULT '', " +
			"startID           INTEGER DEFAULT '', " +
			"userID            STRING DEFAULT '', " +
			"updatedAt         DATETIME DEFAULT '', " +
			"createdAt         DATETIME DEFAULT '', " +
			"seriesLength      INTEGER DEFAULT '', " +
			"seriesEnd         INTEGER DEFAULT '', " +
			"points            INTEGER DEFAULT '' " +
			");";

	public HTCheckIn(){}

	/**
	 * Reads the base keys and then the check-in keys from the same object, so a server response
	 * becomes a complete check-in in one step.
	 */
	public HTCheckIn(JSONObject o){
		super(o);
		updateWithResourceJSON(o);
	}

	/**
	 * Adds this class's property-to-JSON-key pairs to the base map and returns it, so callers see
	 * both the base and the check-in mappings.
	 */
	public static Map<String,String> getResourceKeysForPropertyKeys(){
		Map<String,String> m = HTModel.getResourceKeysForPropertyKeys();
		m.put("commitmentID", "commitment_id");
		m.put("startID", "start_id");
		m.put("userID", "user_id");
		m.put("seriesLength", "series_length");
		m.put("seriesEnd", "series_end");
		m.put("points", "points");
		return m;
	}
	public int describeContents(){return 0;}
	/**
	 * The order here is a contract with the private constructor: ID, created and updated dates as
	 * seconds, the three IDs, then the three ints. Adding or moving a field means changing both
	 * methods the same way.
	 */
	public void writeToParcel(Parcel out, int flags){
		ParcelableUtils.write(out, getID());
		out.writeLong(getDateInSecondsFromDateTime(getCreatedAt()));
		out.writeLong(getDateInSecondsFromDateTime(getUpdatedAt()));
		ParcelableUtils.write(out, getCommitmentID());
		ParcelableUtils.write(out, getStartID());
		ParcelableUtils.write(out, getUserID());
		out.writeInt(getSeriesLength());
		out.writeInt(getSeriesEnd());
		out.writeInt(getPoints());
	}
	/**
	 * Mirrors writeToParcel step for step; getDateTimeFromParcel turns each written seconds value
	 * back into a date.
	 */
	private HTCheckIn(Parcel in){
		setID(ParcelableUtils.readString(in));
		setCreatedAt(getDateTimeFromParcel(in));
		setUpdatedAt(getDateTimeFromParcel(in));
		setCommitmentID(ParcelableUtils.readString(in));
		setStartID(ParcelableUtils.readString(in));
		setUserID(ParcelableUtils.readString(in));
		setSeriesLength(in.readInt());
		setSeriesEnd(in.readInt());
		setPoints(in.readInt());
	}
	public String toString(){
		return "HTCheckIn{" +
				"commitmentID=" + commitmentID +
				", startID=" + startID +
				", userID=" + userID +
				", seriesLength=" + seriesLength +
				", seriesEnd=" + seriesEnd +
				", points=" + points +
				"} " + super.toString();
	}
	/**
	 * Only keys that are present overwrite a field, so a partial JSON object updates just those
	 * properties and leaves the rest as they were. optInt gives 0 when a value is not a number.
	 */
	public void updateWithResourceJSON(JSONObject o){
		super.updateWithResourceJSON(o);
		if(o != null){
			if(hasJSONKey(o,"commitment_id")){
				setCommitmentID(o.optString("commitment_id"));
			}
			if(hasJSONKey(o,"start_id")){
				setStartID(o.optString("start_id"));
			}
			if(hasJSONKey(o,"user_id")){
				setUserID(o.optString("user_id"));
			}
			if(hasJSONKey(o,"series_length")){
				setSeriesLength(o.optInt("series_length"));
			}
			if(hasJSONKey(o,"series_end")){
				setSeriesEnd(o.optInt("series_end"));
			}
			if(hasJSONKey(o,"points")){
				setPoints(o.optInt("points"));
			}
		}
	}
	/**
	 * Writes the keys updateWithResourceJSON reads, so a check-in survives a JSON round trip.
	 */
	public String toJson(){
		JSONObject json = null;
		try {
			// Starting from the base JSON means the output carries the base keys as well as the
			// check-in keys below.
			json = new JSONObject(super.toJson());
			addObjectToJson(json, "commitment_id", getCommitmentID());
			addObjectToJson(json, "start_id", getStartID());
			addObjectToJson(json, "user_id", getUserID());
			addObjectToJson(json, "series_length", getSeriesLength());
			addObjectToJson(json, "series_end", getSeriesEnd());
			addObjectToJson(json, "points", getPoints());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	/**
	 * The check-ins as a JSON array of their objects, the form in which check_ins is read.
	 */
	public static JSONArray toJsonArray(ArrayList<HTCheckIn> checkIns) throws JSONException {
		JSONArray array = new JSONArray();
		for(HTCheckIn checkIn : checkIns){
			array.put(new JSONObject(checkIn.toJson()));
		}
		return array;
	}
	public static void sort(ArrayList<HTModel> models){

	}

	
	private String commitmentID;
	public String getCommitmentID(){return commitmentID;}
	public void setCommitmentID(String commitmentID){this.commitmentID = commitmentID;}
	
	private String startID;
	public String getStartID(){return startID;}
	public void setStartID(String startID){this.startID = startID;}
	
	private String userID;
	public String getUserID(){return userID;}
	public void setUserID(String userID){this.userID = userID;}
	
	/**
	 * Length of the streak this check-in belongs to; HTCommitment takes the largest value as the
	 * personal best and reads it when a streak breaks.
	 */
	private int seriesLength;
	public int getSeriesLength(){return seriesLength;}
	public void setSeriesLength(int seriesLength){this.seriesLength = seriesLength;}
	
	private int seriesEnd;
	public int getSeriesEnd(){return seriesEnd;}
	public void setSeriesEnd(int seriesEnd){this.seriesEnd = seriesEnd;}
	
	private int points;
	public int getPoints(){return points;}
	public void setPoints(int points){this.points = points;}
	
}
