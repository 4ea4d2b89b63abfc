/*
 * Holds the ID and creation and update times that REST models share, and moves them between JSON,
 * Android Parcels and the network. Incoming JSON is merged by updateWithResourceJSON, which both
 * the JSON constructor and reload use. toJson and writeToParcel write the fields back out as whole
 * seconds, and in a Parcel -1 stands for no date. The resource path is the parent's path plus the
 * ID unless an override is set.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;
import com.tordeno.streaks.streaks_android_htn.transport.HTAPITransaction;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model object, read from and written to the REST API as JSON.
 */

public class HTModel extends HTRestfulObject {
	private String ID;
	/**
	 * When non-null, getResourcePath returns this string unchanged and ignores the parent and ID.
	 */
	private String resourcePathOverride;
	private DateTime createdAt;
	private DateTime updatedAt;
	private SaveState saveState;

	/**
	 * Hook for subclasses, run by the no-argument and JSON constructors before any JSON is
	 * applied; the copy and Parcel constructors don't call it.
	 */
	protected void setup() {
	}

	// standard constructors
	public HTModel() {
		this.setup();
	}

	public HTModel(JSONObject jsonObject) {
		super();
		this.setup();
		this.updateWithResourceJSON(jsonObject);
	}

	/**
	 * Beyond what the superclass copy takes, only the ID and the two dates carry over; the path
	 * override and save state start null.
	 */
	public HTModel(HTModel htModel) {
		super(htModel);
		this.ID = htModel.ID;
		this.createdAt = htModel.createdAt;
		this.updatedAt = htModel.updatedAt;
	}

	// Parcelable implementation. Must have a Parcel static class called CREATOR
	// and in this case also a Parcel constructor

	public static final Parcelable.Creator<HTModel> CREATOR = new Parcelable.Creator<HTModel>() {
		@Override
		public HTModel createFromParcel(Parcel source) {
			return new HTModel(source);
		}

		@Override
		public HTModel[] newArray(int size) {
			return new HTModel[size];
		}
	};

	/**
	 * Maps property names to JSON keys, for example createdAt to created_at; toJson reads its keys
	 * here, and callers get an unmodifiable view.
	 */
	private static final Map<String, String> resourcePropertyKeysMap;

	static {
		Map<String, String> map = new HashMap<String, String>() {
			{
				put("ID", "id");
				put("createdAt", "created_at");
				put("updatedAt", "updated_at");
			}
		};
		resourcePropertyKeysMap = Collections.unmodifiableMap(map);
	}

	public static Map<String, String> getResourceKeysForPropertyKeys() {
		return resourcePropertyKeysMap;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, after the superclass's fields; changing one
	 * order alone shifts every later read.
	 */
	public HTModel(Parcel parcel) {
		super(parcel);
		this.setID(ParcelableUtils.readString(parcel));
		this.setCreatedAt(getDateTimeFromParcel(parcel));
		this.setUpdatedAt(getDateTimeFromParcel(parcel));
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		ParcelableUtils.write(out, getID());
		// Dates travel as whole seconds, so a createdAt of 1500 ms is written as 1 and read back
		// as 1000 ms; a null date goes out as -1.
		out.writeLong(this.getDateInSecondsFromDateTime(this.getCreatedAt()));
		out.writeLong(this.getDateInSecondsFromDateTime(this.getUpdatedAt()));
	}

	// Object overrides

	@Override
	public String toString() {
		return "HTModel{}";
	}

	// networking
	public String toJson() {
		// Null values are left out: with ID "7", updatedAt 2000 ms and no createdAt the result
		// holds only id "7" and updated_at 2. On a JSONException the keys added so far are still
		// returned.
		JSONObject jsonObject = new JSONObject();
		try {
			this.addObjectToJson(jsonObject, resourcePropertyKeysMap.get("ID"),
					this.getID());
			Long updatedAt = this
					.getDateInSecondsFromDateTime(this.getUpdatedAt());
			this.addObjectToJson(jsonObject,
					resourcePropertyKeysMap.get("updatedAt"),
					(updatedAt != -1) ? updatedAt : null);
			Long createdAt = this
					.getDateInSecondsFromDateTime(this.getCreatedAt());
			this.addObjectToJson(jsonObject,
					resourcePropertyKeysMap.get("createdAt"),
					(createdAt != -1) ? createdAt : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public String getResourceJson() {
		assert (false);
		return null;
	}

	public void addObjectToJson(JSONObject jsonObject, String key, Object value)
			throws JSONException {
		if (value != null) {
			jsonObject.put(key, value);
		}
	}

	/**
	 * Calls the bean setter named by objectKey when jsonKey is present, e.g. createdAt calls
	 * setCreatedAt. Only String and DateTime are handled, with DateTime values read as seconds;
	 * any other class leaves the property alone.
	 */
	public void setObjectFromJson(JSONObject jsonObject, String jsonKey,
			String objectKey, Class expectedClass) throws JSONException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		if (jsonObject.has(jsonKey)) {
			if (expectedClass.equals(String.class)) {
				PropertyUtils.setProperty(this, objectKey,
						jsonObject.optString(jsonKey));
			}
			if (expectedClass.equals(DateTime.class)) {
				PropertyUtils.setProperty(
						this,
						objectKey,
						new DateTime(getDateInMilliseconds(jsonObject
								.optLong(jsonKey))));
			}
		}
	}

	/**
	 * With no override, a parent at users and ID 42 give users/42. The asserts only check anything
	 * when assertions are enabled.
	 */
	@Override
	public String getResourcePath() {
		if (this.resourcePathOverride != null)
			return this.resourcePathOverride;
		else {
			assert this.getID() != null;
			assert this.getParent() != null;
			Log.d("", this.getParent().getResourcePath() + "/" + this.getID());
			return (this.getParent().getResourcePath() + "/" + this.getID());
		}
	}

	public boolean hasJSONKey(JSONObject jsonObject, String jsonKey) {
		return jsonObject.has(jsonKey) && !jsonObject.isNull(jsonKey);
	}
	/**
	 * Merges rather than replaces: keys that are missing or JSON null leave fields as they are,
	 * and a null object changes nothing. created_at 5 becomes 5000 ms.
	 */
	public void updateWithResourceJSON(JSONObject jsonObject) {
		if (jsonObject != null) {
			if (hasJSONKey(jsonObject, "id")) {
				this.setID(jsonObject.optString("id"));
			}
			if (hasJSONKey(jsonObject, "created_at")) {
				this.setCreatedAt(new DateTime(
						getDateInMilliseconds(jsonObject
								.optLong("created_at"))));
			}
			if (hasJSONKey(jsonObject, "updated_at")) {
				this.setUpdatedAt(new DateTime(
						getDateInMilliseconds(jsonObject
								.optLong("updated_at"))));
			}
		}
	}

	// logs the type and value of each named property of the given model
	public void setEachPropertyInSetWithValueProvider(
			Set<String> setOfProperties, HTModel htmodel) {
		// Each property stands alone: a getter that throws or returns null ends in the catch, and
		// the loop moves on.
		for (String property : setOfProperties) {
			Object propertyValue;
			try {
				String propertyType = PropertyUtils
						.getPropertyType(htmodel, property).toString();
				propertyValue = PropertyUtils.getProperty(htmodel, property);
				Log.d("", "type: " + propertyType + " value: "
						+ propertyValue.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * "1" or "2" give true and "0" false; a missing or null key, or any other type such as a JSON
	 * number, gives false. A non-numeric string throws NumberFormatException.
	 */
	public boolean getBooleanFromJson(JSONObject jsonObject, String key) {
		boolean returnValue = false;
		if (!jsonObject.isNull(key)) {
			if (jsonObject.opt(key).getClass().equals(String.class)) {
				returnValue = (Integer.parseInt(jsonObject
						.optString(key, "0")) != 0);
			} else if (jsonObject.opt(key).getClass().equals(Boolean.class)) {
				returnValue = jsonObject.optBoolean(key, false);
			}
		}
		return returnValue;
	}

	public static void printGettersSetters(Class aClass) {
		Method[] methods = aClass.getMethods();
		for (Method method : methods) {
			if (isGetter(method))
				System.out.println("getter: " + method);
			if (isSetter(method))
				System.out.println("setter: " + method);
		}
	}

	/**
	 * Matches by name and shape only, so Object's getClass counts too.
	 */
	public static boolean isGetter(Method method) {
		if (!method.getName().startsWith("get"))
			return false;
		if (method.getParameterTypes().length != 0)
			return false;
		if (void.class.equals(method.getReturnType()))
			return false;
		return true;
	}

	public static boolean isSetter(Method method) {
		if (!method.getName().startsWith("set"))
			return false;
		if (method.getParameterTypes().length != 1)
			return false;
		return true;
	}

	// subclasses provide their own static sort, looked up by name by collections
	public static void sort(ArrayList<HTModel> collectionList) {
		// getMethod also finds this method for a subclass that declares no sort, and that
		// collection then keeps its merge order.
		assert (false);
	}

	// Helper methods
	// dates from the api come back as in seconds from January 1, 1970. Android
	// uses milliseconds.
	// these provide simple conversions for serialization
	protected long getDateInMilliseconds(long jsonTimestamp) {
		return (jsonTimestamp * 1000);
	}

	/**
	 * Reads a date written as getDateInSecondsFromDateTime gives it; its -1 reads back as null.
	 */
	protected DateTime getDateTimeFromParcel(Parcel parcel) {
		long seconds = parcel.readLong();
		return (seconds != -1) ? new DateTime(getDateInMilliseconds(seconds)) : null;
	}

	/**
	 * Integer division truncates, so 2999 ms gives 2; null gives -1, which toJson drops and
	 * getDateTimeFromParcel reads back as null.
	 */
	protected long getDateInSecondsFromDateTime(DateTime date) {
		long dateLong = -1;
		if (date != null) {
			dateLong = date.getMillis() / 1000;
		}
		return dateLong;
	}

	// this are very basic saving and reloading
	public void save(HTAPITransaction.APITransactionListener listener) {
		HTAPITransaction transaction = HTAPITransaction
				.transactionTypeForPerformingOnModel(HTAPITransaction.API_TRANSACTION_SAVE, this);
		if (listener != null) {
			transaction.setAPITransactionListener(listener);
		}
		NetworkConnector.getConnector().queueAPITransaction(transaction);
	}

	/**
	 * On success the GET response is merged into this same object before the listener hears true;
	 * on error the fields stay as they were and it hears false.
	 */
	public void reload(final HTAPITransaction.APITransactionListener listener) {
		NetworkConnector.getConnector()
				.jsonObjectRequestWithIdentifierAndListener(
						this.getResourcePath(), null, "GET",
						"reload" + this.getClass().toString(), false,
						new NetworkConnectorListener() {
							@Override
							public void onRequestSuccess(
									AsyncTask<Object, Void, JSONObject> req,
									JSONObject jsonObject, String identifier) {

								HTModel.this.updateWithResourceJSON(jsonObject);
								if (listener != null) {
									listener.onCompletion(true);
								}
							}

							@Override
							public void onRequestError(
									AsyncTask<Object, Void, JSONObject> req,
									JSONObject error, String identifier) {
								if (listener != null) {
									listener.onCompletion(false);
								}

							}
						});
	}

	public boolean isSaved() {
		return (this.getID() != null);
	}

	public boolean isUnsaved() {
		return (this.getID() == null);
	}

	// Properties
	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public DateTime getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(DateTime createdAt) {
		this.createdAt = createdAt;
	}

	public String getResourcePathOverride() {
		return resourcePathOverride;
	}

	public void setResourcePathOverride(String resourcePathOverride) {
		this.resourcePathOverride = resourcePathOverride;
	}

	public DateTime getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(DateTime updatedAt) {
		this.updatedAt = updatedAt;
	}

	public SaveState getSaveState() {
		return saveState;
	}

	public void setSaveState(SaveState saveState) {
		this.saveState = saveState;
	}

	public enum SaveState {
		Unsaved, UnsavedChanges, Synced, Partial
	}
}
