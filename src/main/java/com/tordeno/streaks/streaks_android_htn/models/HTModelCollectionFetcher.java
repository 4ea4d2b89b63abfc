package com.tordeno.streaks.streaks_android_htn.models;

import org.json.JSONArray;

/**
 * Base fetcher for model collections; subclasses perform the actual requests.
 */

public class HTModelCollectionFetcher {
	protected HTModelCollectionFetcherListener fetcherListener = null;

	
	public interface HTModelCollectionFetcherListener{
		public void modelsFetched(JSONArray array, boolean replaceExistingContents);
		
	    public void modelsFetchFailed();
		public String resourcePath();
	}
	 

	public void setHTModelCollectionFetcherListener(HTModelCollectionFetcherListener fetcherListener) {
		this.fetcherListener = fetcherListener;
	}
	
	/**
	 * An override must end by calling modelsFetched or modelsFetchFailed, or the collection keeps
	 * its refresh flag set and starts no further fetch.
	 */
	public void fetch() {
		//subclasses override this
	}
	
	public void cancelFetch() {
		//OPTIONAL
	}
}
