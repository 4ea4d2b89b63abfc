/*
 * Keeps a REST collection of models in a list for ordered access and an ID map for lookups, and
 * refreshes both through a fetcher, paginating unless another is set. Readers such as getAll call
 * refreshIfOld, and refreshInProgress keeps a second fetch from starting meanwhile. The fetcher
 * hands JSON to fetcherListener, which merges it into the cached models, sorts them with the model
 * class's static sort and rebuilds the map. It then broadcasts a change and calls the one-shot
 * refresh listener.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastManager;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cached collection of models, refreshed from the REST API through a fetcher.
 */
public class HTModelCollection extends HTRestfulObject {
	private boolean collectionIsNested;
	private HTModelCollectionFetcher fetcher;
	// here we simply have an array for fast access.
	protected ArrayList<HTModel> cacheArray;
	// for non array access
	private HashMap<String, HTModel> cacheMap;
	/**
	 * Needs a public constructor taking a JSONObject, which modelsFetched uses for each new model.
	 */
	private Class collectionClass;
	private boolean collectionObjectsGloballyUnique;
	private Date refreshDate;
	private String collectionName;
	private boolean refreshInProgress;
	//listeners
	private RefreshListener refreshListener = null;
	
	public interface RefreshListener {
	    public void onCompletion(boolean success);
	}
		
	HTModelCollectionFetcher.HTModelCollectionFetcherListener fetcherListener = new HTModelCollectionFetcher.HTModelCollectionFetcherListener() {
		@Override
		public String resourcePath() {
			return (collectionIsNested ? 
							getParent().getResourcePath( ) + "/" + collectionName :						
								collectionName);
		}
		@Override
		public void modelsFetched(JSONArray aModelsJSON, boolean replaceExisting) {
			// Snapshot of the cache; every model the response matches is taken out, so what
			// remains afterwards are models the response no longer contains.
			ArrayList<HTModel> cacheArrayClone = new ArrayList<HTModel>(cacheArray);
			for (int i = 0; i < aModelsJSON.length(); i++) {
				JSONObject  modelJSON;
				try {
					modelJSON = aModelsJSON.getJSONObject(i);
					String objectID = modelJSON.optString("id");
					// reuse a cached model with the same ID if there is one
					HTModel existingObject = null;

					// IDs match ignoring case. Since a match leaves the snapshot, a second entry
					// with the same ID in one response builds a second model.
					for (HTModel htModel : cacheArrayClone) {
						if(htModel != null){
							if(htModel.getID() != null){
								if(htModel.getID().equalsIgnoreCase(objectID)){
									existingObject = htModel;
									break;
								}
							}	
						}
					}
					if (existingObject != null) {
						existingObject.updateWithResourceJSON(modelJSON);
						cacheArrayClone.remove(existingObject);
						existingObject.setParent(HTModelCollection.this);
						if(!cacheArray.contains(existingObject)){
							cacheArray.add(existingObject);
						}
						
					} else {
						// If the class lacks a JSONObject constructor or it throws, only that
						// entry is skipped.
						try {
							existingObject = (HTModel) collectionClass.getConstructor(JSONObject.class).newInstance(modelJSON);
							existingObject.setParent(HTModelCollection.this);
							cacheArray.add(existingObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Example: cache A, B, C and a response of B and D. B is updated and D created; with
			// replaceExisting, A and C are detached and removed, leaving B and D, while for later
			// pages they stay.
			if (replaceExisting) {
				for (HTModel htModel : cacheArrayClone) {
					if(htModel != null){
						htModel.setParent(null);
					}
				}
				cacheArray.removeAll(cacheArrayClone);
			}

			try{
				// sort the cache with the collection class's static sort method
				Method method = collectionClass.getMethod("sort",ArrayList.class);
			    method.invoke(null, cacheArray);
			}
			catch(Exception e){e.printStackTrace();}
			rebuildDictionaryCache();
			refreshDate = new Date();
			refreshInProgress = false;
			NetworkConnector.getConnector().updateDiskCache(false);
			
			sendCollectionChangedNotification();
			
			if (refreshListener != null) {
				refreshListener.onCompletion(true);
			}
			// Cleared after use so a later refresh without a listener doesn't call this one again.
			refreshListener = null;
		}
		@Override
		public void modelsFetchFailed() {
			// A failure also resets the age refreshIfOld checks, so no retry happens until the
			// cache is old again.
			refreshDate = new Date();
			refreshInProgress = false;
			if (refreshListener != null) {
				refreshListener.onCompletion(false);
			}
			refreshListener = null;
			sendCollectionChangedNotification();
		}
	};
	
	
	//standard parcelable methods
	protected HTModelCollection(Parcel in) {
		// The nesting flag, name and model class are read in the same order writeToParcel writes
		// them; the caches start empty.
		super(in);
		this.collectionIsNested = (in.readInt() != 0);
		this.collectionName = in.readString();
		this.collectionClass = (Class) in.readSerializable();
		this.cacheArray = new ArrayList<HTModel>();
		this.cacheMap = new HashMap<String, HTModel>();
	}
    public HTModelCollection(String aCollectionName, Class aCollectionClass) {
        this.collectionName = aCollectionName;
        this.collectionClass = aCollectionClass;
        this.cacheArray = new ArrayList<HTModel>();
        this.cacheMap = new HashMap<String, HTModel>();
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Only these three fields are written, in the order the Parcel constructor reads them;
		// cached models and refresh state are not carried.
		out.writeInt(this.collectionIsNested ? 1 : 0);
		out.writeString(this.collectionName);
		out.writeSerializable(this.collectionClass);
	}

	public static final Parcelable.Creator<HTModelCollection> CREATOR
    = new Parcelable.Creator<HTModelCollection>() {
        public HTModelCollection createFromParcel(Parcel in) {
            return new HTModelCollection(in);
        }

        public HTModelCollection[] newArray(int size) {
            return new HTModelCollection[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

		// restful object Overrides
	@Override
	public String getResourcePath() {
		// what this means is the collection is nested, so we prepend the parent
		// path.
		return (this.collectionIsNested ? getParent().getResourcePath() + "/" + this.collectionName : this.collectionName);
	}
	// array accessor methods
	public HTModel getObjectAtIndex(int oIndex) {
		ArrayList<HTModel> array = this.getAll();
		if (oIndex >= 0 && array.size() > oIndex)
			return array.get(oIndex);
		return null;
	}
	// dictionary accessor methods
	public HTModel getObjectWithID(String oID) {
		// supportsDictionaryCache is true here, so lookups use the map, keyed by exact ID; a
		// subclass returning false gets the case-insensitive list scan.
		if (!this.supportsDictionaryCache()) {
			ArrayList<HTModel> array = this.getAll();
			for (HTModel model : array) {
				if (model.getID().equalsIgnoreCase(oID)) {
					return model;
				}
			}
			return null;
		} else {
			return this.cacheMap.get(oID);
		}
	}

	// array accessor method
	public ArrayList<HTModel> getAll() {
		this.refreshIfOld();
		return this.cacheArray;
	}

	// fast access without refresh
	public ArrayList<HTModel> getAllCached() {
		return this.cacheArray;
	}

	public int getCount() {
		return this.getAll().size();
	}
	
	// on with the refreshes
	public void refresh() {
		this.refreshWithListener(null);
	}
	
	// refreshes when there was no refresh yet or the last one is too old
	public void refreshIfOld() {
		// Joda reads a null as now, so a null refreshDate gives a zero period and only the null
		// check triggers the first refresh. A refresh 5001 seconds ago refreshes; 5000 doesn't.
		DateTime localRefreshDate = new DateTime(this.refreshDate); 
		DateTime now = new DateTime();
		Period timeSinceLastRefresh = new Period(localRefreshDate, now, PeriodType.seconds());
		
		boolean needsRefresh = false;
		if (this.refreshDate == null || timeSinceLastRefresh.getSeconds() > 5000) {
			//we respond with true because its absent or old cache
			needsRefresh = true;
		}
		
		if (needsRefresh) {
			this.refreshWithListener(null);
		}
	}
	
	/**
	 * A non-null listener replaces any earlier one even mid-fetch, so with two such callers only
	 * the second is called.
	 */
	public void refreshWithListener(RefreshListener aRefreshListener) {
		if (this.fetcher == null) {
			this.setFetcher(new HTModelCollectionPaginatingFetcher());
		}
		
		if (aRefreshListener != null) {
			refreshListener = aRefreshListener;
		}
		
		if (!this.refreshInProgress) {
			this.refreshInProgress = true;
			this.getFetcher().fetch();
		}
	}
	
	public void setRefreshListener(RefreshListener aRefreshListener) {
		refreshListener = aRefreshListener;
	}
	
	
	public HTModelCollectionFetcher getFetcher() {
		return fetcher;
	}

	public void setFetcher(HTModelCollectionFetcher fetcher) {
		fetcher.setHTModelCollectionFetcherListener(fetcherListener);
		this.fetcher = fetcher;
	}

	/**
	 * refreshListener stays set, so the next completed refresh still calls it.
	 */
	public void cancelFetch() {
		if (this.getFetcher() != null) {
			this.getFetcher().cancelFetch();
			this.refreshInProgress = false;
		}
	}
	
	//notifications
	
	//goes off the collection name, assumes changes (default)
	public void sendCollectionChangedNotification() {
		sendCollectionChangedNotification(this.collectionName);
	}
	public static void sendCollectionChangedNotification(String aCollectionName) {
		Intent intent = new Intent();
		intent.setAction(getCollectionNotificationName(aCollectionName));
		HTBroadcastManager.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * A collection named goals broadcasts
	 * com.tordeno.streaks.streaks_android_htn.m_collection_goals_changed.
	 */
	public static String getCollectionNotificationName(String aCollectionName) {
		return "com.tordeno.streaks.streaks_android_htn.m_collection_" + aCollectionName + "_changed";
	}
	
	public boolean supportsDictionaryCache(){
		return true;
	}
	
	/**
	 * If two models share an ID, the later one in the list wins.
	 */
	public void rebuildDictionaryCache(){
		cacheMap = new HashMap<String, HTModel>();
		for (HTModel htModel : cacheArray) {
			cacheMap.put(htModel.getID(),htModel);
		}
	}

	public boolean isCollectionIsNested() {
		return collectionIsNested;
	}

	public void setCollectionIsNested(boolean collectionIsNested) {
		this.collectionIsNested = collectionIsNested;
	}

}
