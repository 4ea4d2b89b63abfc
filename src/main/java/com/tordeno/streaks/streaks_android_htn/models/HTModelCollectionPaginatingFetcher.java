/*
 * Loads a collection page by page for the collection's fetcher listener. fetch resets the counters
 * and requests the listener's resource path with no paging parameters, and its result replaces the
 * collection's contents. fetchMore then asks for the next page with page and count parameters and
 * appends it. Both read the response's aObjects array and track how many models have arrived and
 * whether the last page came back short, which stops further fetchMore calls.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.AsyncTask;

import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetcher that loads a collection and can request further pages of it.
 */
public class HTModelCollectionPaginatingFetcher extends HTModelCollectionFetcher {
	/**
	 * Sent as count and used to judge whether a page came back short.
	 */
	private int _pageSize = 20;
	private int _fetched;
	private boolean _fetchedFewerThanRequested;
	private NetworkConnectorListener listener = null;

	@Override
	public void cancelFetch() {
		// Only the latest fetch's listener is stored, so requests started by fetchMore aren't
		// cancelled here.
		if (this.listener != null) {
			NetworkConnector.getConnector().cancelAllRequestsWithListener(this.listener);
		}
	}
	
	@Override
	public void fetch() {

		_fetched = 0;
		_fetchedFewerThanRequested = false;
		
		listener = new NetworkConnectorListener(){

			@Override
			public void onRequestSuccess(
					AsyncTask<Object, Void, JSONObject> req,
					JSONObject jsonObject, String identifier) {
				try {
					int responseObjectCount = jsonObject.getJSONArray("aObjects").length();
					_fetched = _fetched + responseObjectCount;
					// The unpaged first response is also compared with the page size, so fewer
					// than 20 there ends paging.
					_fetchedFewerThanRequested = (responseObjectCount < _pageSize);
					// The first page replaces the collection's contents; a response without the
					// objects array counts as a failed fetch.
					fetcherListener.modelsFetched(jsonObject.getJSONArray("aObjects"),true);
					
				} catch (JSONException e) {
					e.printStackTrace();
					fetcherListener.modelsFetchFailed();
				}								
			}

			@Override
			public void onRequestError(AsyncTask<Object, Void, JSONObject> req,
					JSONObject jsonObject, String identifier) {
				fetcherListener.modelsFetchFailed();
			}
			
		};
		
		NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(this.fetcherListener.resourcePath(), null, "GET", null, false, listener);

	}
	
	public void fetchMore() {
		if (!_fetchedFewerThanRequested) {
			// Next page from the count so far: 20 fetched gives page 2, and a first response of 45
			// gives 45/20+1 = 3.
			int page = _fetched / _pageSize + 1;
			NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener(this.fetcherListener.resourcePath() + "?page=" + page + "&count=" + _pageSize, null, "GET", null, false, 
					new NetworkConnectorListener(){
	
						@Override
						public void onRequestSuccess(
								AsyncTask<Object, Void, JSONObject> req,
								JSONObject jsonObject, String identifier) {
							try {
								int responseObjectCount = jsonObject.getJSONArray("aObjects").length();
								_fetched = _fetched + responseObjectCount;
								_fetchedFewerThanRequested = (responseObjectCount < _pageSize);
								fetcherListener.modelsFetched(jsonObject.getJSONArray("aObjects"),false);
								
							} catch (JSONException e) {
								e.printStackTrace();
								fetcherListener.modelsFetchFailed();
							}								
						}
	
						@Override
						public void onRequestError(AsyncTask<Object, Void, JSONObject> req,
								JSONObject jsonObject, String identifier) {
							fetcherListener.modelsFetchFailed();
						}
						
					});
			}
		}
}
