/*
 * Models a user's commitment to an HTSmallStart: its notification settings, completion flag and
 * the list of HTCheckIn objects. It comes from server JSON and goes back to it: toJson nests the
 * start and check-ins, while getResourceJson swaps them for a start_id. A Parcel carries the same
 * data in a fixed order. preCheckInWithListener asks the server whether a check-in can be extended
 * and at what cost, and checkInWithListener posts the check-in. On success it appends the returned
 * check-in to the list, may mark the commitment completed, sends analytics, and then calls the
 * listener. The notification time is kept as an "HH:mm:ss" string and converted to and from
 * local-clock seconds with the device zone's current offset.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTCommitment extends HTModel implements Parcelable{
	public static final Parcelable.Creator<HTCommitment> CREATOR = new Parcelable.Creator<HTCommitment>() {
		public HTCommitment createFromParcel(Parcel in) { return new HTCommitment(in); }
		public HTCommitment[] newArray(int size) { return new HTCommitment[size]; }
	};

	public static final String DB_TABLE_NAME = "commitment";
	public static final String DB_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+DB_TABLE_NAME+"( "+
			"_id                     INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"commitmentID            INTEGER DEFAULT '', " +
			"updatedAt               DATETIME DEFAULT '', " +
			"createdAt               DATETIME DEFAULT '', " +
			"notificationsEnabled    BOOLEAN DEFAULT '', " +
			"notificationsFrequency  INTEGER DEFAULT '', " +
			"notificationsTime       TEXT DEFAULT '', " +
			"smallStartID            TEXT DEFAULT '', " +
			"checkIns                TEXT DEFAULT '', " +
			"completed               BOOLEAN DEFAULT '' " +
			");";
	
	public HTCommitment(){}
	/**
	 * "start" and "check_ins" are JSON keys for nested values: an object that becomes an
	 * HTSmallStart and an array of check-in objects.
	 */
	public static Map<String,String> getResourceKeysForPropertyKeys(){
		Map<String,String> m = HTModel.getResourceKeysForPropertyKeys();
		m.put("start", "start");
		m.put("notificationsEnabled", "notifications_enabled");
		m.put("notificationsFrequency", "notifications_frequency");
		m.put("notificationsTime", "notifications_time");
		m.put("completed", "completed");
		m.put("checkIns", "check_ins");
		return m;
	}

	/**
	 * The private constructor reads these fields in exactly this order. Booleans are written as 1
	 * or 0, the start as a nested Parcelable, the check-ins as a list, and the resource path
	 * override last.
	 */
	public void writeToParcel(Parcel out, int flags) {
		ParcelableUtils.write(out, getID());
		out.writeLong(getDateInSecondsFromDateTime(getCreatedAt()));
		out.writeLong(getDateInSecondsFromDateTime(getUpdatedAt()));
		out.writeInt(isNotificationsEnabled() ? 1 : 0);
		out.writeInt(getNotificationsFrequency());
		ParcelableUtils.write(out, getNotificationsTime());
		out.writeParcelable(start, flags);
		out.writeList(getCheckIns());
		out.writeInt(isCompleted() ? 1 : 0);
		ParcelableUtils.write(out, getResourcePathOverride());
	}
	private HTCommitment(Parcel in) {
		setID(ParcelableUtils.readString(in));
		setCreatedAt(getDateTimeFromParcel(in));
		setUpdatedAt(getDateTimeFromParcel(in));
		setNotificationsEnabled(in.readInt() != 0);
		setNotificationsFrequency(in.readInt());
		setNotificationsTime(ParcelableUtils.readString(in));
		// The class loaders let the Parcel find the HTSmallStart and HTCheckIn classes to rebuild
		// the nested objects.
		setStart((HTSmallStart)in.readParcelable(HTSmallStart.class.getClassLoader()));
		setCheckIns(in.readArrayList(HTCheckIn.class.getClassLoader()));
		setCompleted(in.readInt() != 0);
		setResourcePathOverride(ParcelableUtils.readString(in));
	}
	public HTCommitment(JSONObject o) {
		super(o);
		updateWithResourceJSON(o);
	}
	public int describeContents() {
		return 0;
	}

	public String toString() {
		return "HTCommitment{" +
				"notificationsEnabled=" + notificationsEnabled +
				", notificationsFrequency=" + notificationsFrequency +
				", notificationsTime='" + notificationsTime + '\'' +
				", start=" + start +
				", checkIns=" + checkIns +
				", completed=" + completed +
				"} " + super.toString();
	}
	/**
	 * The start and the check-in list are nested as the objects updateWithResourceJSON reads.
	 */
	public String toJson(){
		JSONObject json = null;
		try {
			json = new JSONObject(super.toJson());
			addObjectToJson(json, "notifications_enabled", isNotificationsEnabled());
			addObjectToJson(json, "notifications_frequency", getNotificationsFrequency());
			addObjectToJson(json, "notifications_time", getNotificationsTime());
			addObjectToJson(json, "completed", isCompleted());
			addObjectToJson(json, "start", getStart() == null ? null : new JSONObject(getStart().toJson()));
			addObjectToJson(json, "check_ins", HTCheckIn.toJsonArray(getCheckIns()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	/**
	 * Builds the body for the commitment resource itself. It keeps the flat fields from toJson,
	 * adds start_id (the start's ID, or null without a start) and drops the nested start and
	 * check_ins.
	 */
	public String getResourceJson(){
		JSONObject json = null;
		try {
			json = new JSONObject(toJson());

			addObjectToJson(json, "start_id", start == null ? null : start.getID());
			json.remove("start");
			json.remove("check_ins");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	/**
	 * Like HTCheckIn, only keys that are present overwrite fields. A present check_ins key
	 * replaces the whole list. A value that is not an array gives an empty list, and any element
	 * whose parsing throws is skipped.
	 */
	public void updateWithResourceJSON(JSONObject o){
		super.updateWithResourceJSON(o);
		if(o != null){
			if(hasJSONKey(o,"notifications_enabled")){
				setNotificationsEnabled(getBooleanFromJson(o, "notifications_enabled"));
			}
			if(hasJSONKey(o,"notifications_frequency")){
				setNotificationsFrequency(o.optInt("notifications_frequency"));
			}
			if(hasJSONKey(o,"notifications_time")){
				setNotificationsTime(o.optString("notifications_time"));
			}
			if(hasJSONKey(o,"completed")){
				setCompleted(getBooleanFromJson(o, "completed"));
			}
			if(hasJSONKey(o,"start")){
				setStart(new HTSmallStart(o.optJSONObject("start")));
			}
			if(hasJSONKey(o, "check_ins")){
				ArrayList<HTCheckIn> ci = new ArrayList<HTCheckIn>();
				JSONArray a = o.optJSONArray("check_ins");
				if(a != null){
					for(int i=0; i<a.length(); i++){
						try{
							ci.add(new HTCheckIn(a.optJSONObject(i)));
						}catch(Exception e){}
					}
				}
				setCheckIns(ci);
			}
		}
	}
	public static void sort(ArrayList<HTModel> models){
		
	}
	
	/**
	 * Returns the longest seriesLength among the check-ins, as a string; for series lengths 3, 5
	 * and 2 it gives "5", and with no check-ins it gives "0".
	 */
	public String getPersonalBestDays(){
		int n = 0;
		for(HTCheckIn ci : getCheckIns()){
			n = Math.max(n, ci.getSeriesLength());
		}
		return Integer.toString(n);
	}
	/**
	 * getCheckIns never returns null, so an empty list gives 0.
	 */
	public int getCheckInsCount(){
		return getCheckIns() == null ? 0 : getCheckIns().size();
	}
	public boolean hasCheckedInToday(){
		return getTodaysCheckIn() != null;
	}
	/**
	 * Returns the first check-in, in list order, whose creation date falls on the same calendar
	 * date as today; the time of day is ignored.
	 */
	public HTCheckIn getTodaysCheckIn(){
		for(HTCheckIn ci : getCheckIns()){
			if(new LocalDate(ci.getCreatedAt()).equals(new LocalDate())){
				return ci;
			}
		}
		return null;
	}
	public JSONObject buildCheckInParams(){
		JSONObject params = new JSONObject();
		try {
			// Both check-in requests send the device's default time-zone ID, for example
			// "America/New_York".
			params.put("timezone", DateTimeZone.forTimeZone(TimeZone.getDefault()).getID());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return params;
	}

	/**
	 * Sends a GET to the commitment's path plus "/check-in". If can-stitch or stitch-cost is
	 * missing or malformed, the JSONException makes the listener get an empty error object with
	 * false, 0 and no message. A request error is passed on as is.
	 */
	public void preCheckInWithListener(final Context context, final PreCheckInListener listener){
		String path = getResourcePath()+"/check-in";
		JSONObject params = buildCheckInParams();
		NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(path, params, "GET", "checkIn", true, new NetworkConnectorListener(){
			@Override
			public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> tag, JSONObject values, String identifier) {

				try {
					boolean canExtend = getBooleanFromJson(values, "can-stitch");
					int extendCost = values.getInt("stitch-cost");
					String message = null;
					if(values.has("message")){
						message = values.getString("message");
					}
					listener.onCompletion(null, canExtend, extendCost, message);
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onCompletion(new JSONObject(), false, 0, null);
				}
			}

			@Override
			public void onRequestError(AsyncTask<Object, Void, JSONObject> tag, JSONObject e, String identifier) {
				listener.onCompletion(e, false, 0, null);
			}
		});
	}
	public void checkInWithListener(final Context context, boolean extend, final CheckInListener listener){
		String path = getResourcePath()+"/check-in";
		JSONObject params = buildCheckInParams();
		// Only an extended check-in adds "stitch": true to the timezone parameter.
		if(extend){
			try {
				params.put("stitch", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(path, params, "POST", "checkIn", true, new NetworkConnectorListener(){

			@Override
			public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> tag, JSONObject values, String identifier) {
				JSONObject jCheckIn = values.optJSONObject("check-in");
				if(jCheckIn != null){
					// Builds a new list with the returned check-in appended and sets it, instead
					// of adding to the current list object.
					ArrayList<HTCheckIn> checkIns = new ArrayList<HTCheckIn>(getCheckIns());
					checkIns.add(new HTCheckIn(jCheckIn));
					setCheckIns(checkIns);
				}else{
					Log.d("", "Checked in and did not receive a check-in object in the response?");
				}
				HTActivity completedActivity = null;
				// The instanceof test skips a missing or non-object "activity" value, such as JSON
				// null, so completedActivity stays null.
				if(values.opt("activity") instanceof JSONObject){
					completedActivity = new HTActivity(values.optJSONObject("activity"));
				}
				boolean checkInBrokeStreak = getBooleanFromJson(values, "check-in-broke-streak");
				String checkInBrokeStreakMessage = values.optString("check-in-broke-streak-message");
				boolean checkInCompletedCommitment = getBooleanFromJson(values, "check-in-completed-commitment");
				// The flag is only ever set to true here; a false response leaves an earlier
				// completed state unchanged.
				if(checkInCompletedCommitment){
					setCompleted(true);
				}

				JSONObject properties = new JSONObject();
				try {
					properties.put("Start Name", getStart() == null ? null : getStart().getName());
					// The day count is the new check-in's series_length as a string, or null when
					// the response had no check-in object.
					properties.put("Day Count", jCheckIn == null ? null : jCheckIn.optString("series_length"));
					properties.put("Broke Streak", checkInBrokeStreak);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				HTAnalytics.getInstance(context).trackProperty("Checked In", properties);
				HTAnalytics.getInstance(context).incrementProperty("Total Check Ins", 1.0);
				// The new check-in was just appended, so the one before it is second to last. Its
				// seriesLength is the length of the streak that broke; without it the count is 0.
				if(checkInBrokeStreak){
					HTCheckIn prevCheckIn = null;
					int countOfCheckIns = getCheckInsCount();
					if(countOfCheckIns > 1){
						prevCheckIn = getCheckIns().get(countOfCheckIns-2);
					}
					LocalDate now = new LocalDate();
					// "EEE" gives the short day name in the default locale, for example "Tue".
					String dayOfWeek = DateTimeFormat.forPattern("EEE").print(now);
					int dayCount = prevCheckIn == null ? 0 : prevCheckIn.getSeriesLength();
					JSONObject streakBrokenProperties = new JSONObject();
					try {
						streakBrokenProperties.put("Start Name", getStart() == null ? null : getStart().getName());
						streakBrokenProperties.put("Day of Week", dayOfWeek);
						streakBrokenProperties.put("Day Count", dayCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					HTAnalytics.getInstance(context).trackProperty("Streak Broken", streakBrokenProperties);

				}
				// The listener gets a separate HTCheckIn parsed from the same response object, not
				// the instance appended to the list.
				listener.onCompletion(null, new HTCheckIn(jCheckIn),
						checkInBrokeStreak, checkInBrokeStreakMessage, completedActivity);
			}

			@Override
			public void onRequestError(AsyncTask<Object, Void, JSONObject> tag, JSONObject e, String identifier) {
				// On failure the listener gets the server's error object, no check-in, brokeStreak
				// false, no message and no activity.
				listener.onCompletion(e,null,false,null, null);
			}
			
		});

	}
	public interface PreCheckInListener{
		public void onCompletion(JSONObject err, boolean canExtend, int extensionCost, String message);
	}
	public interface CheckInListener{
		public void onCompletion(JSONObject err, HTCheckIn checkInResponse, boolean brokeStreak, String brokenStreakMessage, HTActivity completedActivity);
	}

	private CheckInListener checkInListener = null;
	public void setCheckInListener(CheckInListener l){
		this.checkInListener = l;
	}
	
	private boolean notificationsEnabled;
	public boolean isNotificationsEnabled(){return notificationsEnabled;}
	public void setNotificationsEnabled(boolean notificationsEnabled){this.notificationsEnabled = notificationsEnabled;}
	
	private int notificationsFrequency;
	public int getNotificationsFrequency(){return notificationsFrequency;}
	public void setNotificationsFrequency(int notificationsFrequency){this.notificationsFrequency = notificationsFrequency;}
	
	/**
	 * Time of day as "HH:mm:ss", the format getNotificationsTimeSeconds parses and
	 * setNotificationsTimeSecondsInLocale writes.
	 */
	private String notificationsTime;
	public String getNotificationsTime(){return notificationsTime;}
	public void setNotificationsTime(String notificationsTime){this.notificationsTime = notificationsTime;}
	
	private HTSmallStart start;
	public HTSmallStart getStart(){return start;}
	public void setStart(HTSmallStart start){this.start = start;}
	
	private ArrayList<HTCheckIn> checkIns;
	/**
	 * Creates the list on first access, so callers can iterate and append without a null check.
	 */
	public ArrayList<HTCheckIn> getCheckIns(){
		if(checkIns == null){
			checkIns = new ArrayList<HTCheckIn>();
		}
		return checkIns;
	}
	public void setCheckIns(ArrayList<HTCheckIn> checkIns){this.checkIns = checkIns;}
	
	private boolean completed;
	public boolean isCompleted(){return completed;}
	public void setCompleted(boolean completed){this.completed = completed;}
	
	/**
	 * Converts "HH:mm:ss" to seconds after midnight, for example "07:30:15" gives 7*3600 + 30*60 +
	 * 15 = 27015. A null time or one without exactly three parts gives 0, and a part that is not a
	 * number throws NumberFormatException.
	 */
	public long getNotificationsTimeSeconds(){
		long seconds = 0;
		if(notificationsTime != null){
			String[] s = notificationsTime.split(":");
			if(s.length == 3){
				seconds = (Integer.parseInt(s[0])*3600)+
						   (Integer.parseInt(s[1])*60)+
						   (Integer.parseInt(s[2]));
			}
		}
		return seconds;
	}
	/**
	 * Shifts the stored seconds by the device zone's offset at this moment and wraps the result
	 * into 0 to 86399. Adding 86400 keeps the sum from going negative. For example, stored 82800
	 * (23:00) with an offset of +7200 gives (82800+7200+86400) % 86400 = 3600, which is 01:00
	 * local; stored 3600 with -18000 gives 72000, which is 20:00.
	 */
	public long getNotificationsTimeSecondsInLocale(){
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getDefault());
		Long now = DateTime.now().getMillis();
		long millisecondsOffset =  tz.getOffset(now);
		long secondsOffset = TimeUnit.MILLISECONDS.toSeconds(millisecondsOffset);
		return (getNotificationsTimeSeconds() + secondsOffset + 86400) % 86400;
	}
	/**
	 * The inverse of getNotificationsTimeSecondsInLocale: it subtracts the current offset, wraps
	 * the result, and stores it as a zero-padded "HH:mm:ss". For example, local 3600 with an
	 * offset of +7200 gives (3600+86400-7200) % 86400 = 82800, stored as "23:00:00".
	 */
	public void setNotificationsTimeSecondsInLocale(long currentLocaleSeconds){
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getDefault());
		Long now = DateTime.now().getMillis();
		long millisecondsOffset =  tz.getOffset(now);
		long secondsOffset = TimeUnit.MILLISECONDS.toSeconds(millisecondsOffset);
		long s = (currentLocaleSeconds+86400-secondsOffset) % 86400;
		String t = String.format("%02d", ((s / 3600) % 24))+":"+
						String.format("%02d", ((s / 60) % 60))+":"+
						String.format("%02d", (s % 60));
		setNotificationsTime(t);
	}
}
