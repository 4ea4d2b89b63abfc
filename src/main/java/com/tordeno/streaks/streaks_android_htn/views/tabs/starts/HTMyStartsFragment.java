package com.tordeno.streaks.streaks_android_htn.views.tabs.starts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.HTBaseFragment;
import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.views.components.HTDialogFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the user's commitments as ViewPager pages, one per commitment with an ID, plus a trailing
 * placeholder page whose commitment ID is "empty". Pages are added from the small-start browser
 * and deleted from the options menu.
 */
public class HTMyStartsFragment extends HTBaseFragment {
	// VIEW OUTLETS
	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private View mProgressView;
	private RelativeLayout placeholderLayout;
	private ImageButton noConnectionButton;
	
	// VARIABLES
	private Activity mActivity;
	private MyStartsPagerAdapter pagerAdapter = null;
	
	// BROADCAST RECEIVERS
	private HTBroadcastReceiver collectionChangedBroadcastReceiver = new HTBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A commitment has been added or removed. Determine which and respond; after a failed
			// sign-in check there is no user, and the tabs give way to the welcome.
			HTUser user = NetworkConnector.getConnector().getUser();
			if (user == null) return;
			// Example: 3 commitments should give 4 pages. Any mismatch rebuilds every page rather
			// than adding or removing one.
			int commitmentCount = user.getCommitments().getCount()+1; // +1 for "empty" view
			int viewsCount = pagerAdapter.getCount();
			if (viewsCount != commitmentCount) {
				// Re-populate the views
				populateViews();
			}
		}
	};

	
	
	////////////////////////////////////////////////////////////////////////////
	//// LIFECYCLE
	////////////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mystarts_layout, container, false);
	
		setHasOptionsMenu(true);
		
		pagerAdapter = new MyStartsPagerAdapter();
	
		// Get outlets
		placeholderLayout = (RelativeLayout) rootView.findViewById(R.id.placeholderLayout);
		noConnectionButton = (ImageButton) rootView.findViewById(R.id.noConnectionsButton);
		viewPager = (ViewPager)rootView.findViewById(R.id.myStartsPager);
		pageIndicator = (CirclePageIndicator)rootView.findViewById(R.id.pageIndicator);
		pageIndicator.setFillColor(Color.parseColor("#8C8C8C"));
		pageIndicator.setPageColor(Color.parseColor("#DBDBDB"));
		pageIndicator.setCentered(true);
		pageIndicator.setSnap(true);
		mProgressView = rootView.findViewById(R.id.commitments_progress);
	
		// Keeps up to three pages on each side of the current one alive, so nearby pages are not
		// rebuilt on every swipe.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setClipToPadding(false);
		viewPager.setAdapter(pagerAdapter);
		
		return rootView;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Register broadcast receiver for commitment collection
		IntentFilter filter = new IntentFilter();
		filter.addAction(HTModelCollection.getCollectionNotificationName("commitments"));
		// mActivity is set in onAttach, which runs before onCreate. The receiver is registered
		// here and unregistered in onDestroy, so the pair spans the fragment's whole life.
		mActivity.registerReceiver(collectionChangedBroadcastReceiver, filter);
	}
	
	
	public HTCommitment getCurrentPage() {
		// Returns the commitment model at the current position, not a View. getView is the
		// adapter's name for it.
		return pagerAdapter.getView(viewPager.getCurrentItem());
	}
	
	
	public void setCurrentPage(HTCommitment pageToShow) {
		// A commitment not in the adapter gives POSITION_NONE, a negative value, which ViewPager
		// clamps to the first page.
		int position = pagerAdapter.getItemPosition(pageToShow);
		viewPager.setCurrentItem(position,true);
	}
	
	
	@Override
	public void onResume() {
	    super.onResume();
	    getActivity().setTitle(getString(R.string.tab_title_mystarts));
	}
	
	@Override
	public void onPause() {
	    // Cancels any pending commitments fetch; onResume does not restart it.
	    HTUser user = NetworkConnector.getConnector().getUser();
	
	    // In case it's loading, stop and suspend loading while paused. After signing out there is
	    // no user any more.
	    if (user != null) {
	        user.getCommitments().cancelFetch();
	    }
	
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
	    mActivity.unregisterReceiver(collectionChangedBroadcastReceiver);
	    super.onDestroy();
	}
	
	
	public void onAttach(Activity activity) {
	    // The host must be an HTBaseActivity or this cast fails.
	    mActivity = (HTBaseActivity)activity;
	    super.onAttach(activity);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	
	    // Populate or grab the starts
	    refresh();
	}
	
	
	void showDialog() {
	    HTDialogFragment newFragment = HTDialogFragment.newInstance();
	                        
	    // SHOW THE DIALOG
	    newFragment.show(getChildFragmentManager(), "dialog");
	}
	
	private void showNoConnectionsView() {
		viewPager.setVisibility(View.INVISIBLE);
		placeholderLayout.setVisibility(View.VISIBLE);
		noConnectionButton.setVisibility(View.VISIBLE);
	}
	
	private void showNoStreaksView() {
		viewPager.setVisibility(View.INVISIBLE);
		placeholderLayout.setVisibility(View.VISIBLE);
		noConnectionButton.setVisibility(View.INVISIBLE);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//// OPTIONS MENU
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the menu, so only this fragment's actions show.
		menu.clear();
		
		// Inflate the menu which gives us actions for this page.
		inflater.inflate(R.menu.menu_my_starts, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		
		if (id == R.id.action_add) {
			// Request code 1 is matched in onActivityResult to read the "scrollToStart" extra.
			startActivityForResult(new Intent(mActivity, HTBrowseSmallStartActivity.class), 1);
		}

		else if (id == R.id.action_delete) {
			// Get the current page displayed
			int position = viewPager.getCurrentItem();
			// Until the first refresh fills the pager there is no page at all.
			HTCommitment removeCommitment = (position < pagerAdapter.getCount()) ? pagerAdapter.getView(position) : null;
			
			// If there is no page or it's the empty start, do nothing
			if (removeCommitment == null || removeCommitment.getID().equalsIgnoreCase("empty") ) {
				result = false;
			} else {			
				showDeleteStartDialog();
			}
			
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	
	private void showDeleteStartDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setTitle("Are you sure?");
		builder.setMessage("Your progress on this streak will be lost!");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() 
					{
			            public void onClick(DialogInterface dialog, int id) 
			            {
							// Get the current page displayed
							int position = viewPager.getCurrentItem();
							
							// Remove the commitment from the list
							HTUser user = NetworkConnector.getConnector().getUser();
							// The page's own commitment is removed: populateViews skips commitments
							// without an ID, so a pager position need not be a collection index.
							HTCommitment removeCommitment = pagerAdapter.getView(position);
							user.getCommitments().removeItemAtIndex(user.getCommitments().getAll().indexOf(removeCommitment));
							
							// Remove the view from the viewpager
							// removeView resets the adapter, so every page is rebuilt with its new
							// position.
							pagerAdapter.removeView(viewPager, removeCommitment);
							pagerAdapter.notifyDataSetChanged();
							
							// Deleting the first page gives -1, which ViewPager clamps to 0.
							viewPager.setCurrentItem(position-1, false);
			            }
					});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
			            public void onClick(DialogInterface dialog, int id) 
			            {
			            	
			            }
					});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		
		// 4. Show the dialog
		dialog.show();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//// POPULATE AND INTERACT WITH VIEWS
	////////////////////////////////////////////////////////////////////////////
	
	private void refresh() {
	    showProgress(true);
	    HTUser user = NetworkConnector.getConnector().getUser();
	
	    // populateViews runs whether or not the refresh succeeded, so a failed refresh still shows
	    // the cached commitments.
	    user.getCommitments().refreshWithListener(new HTModelCollection.RefreshListener() {
	        @Override
	        public void onCompletion(boolean success) {
	            // Grab the commitments to display.
	            populateViews();
	            showProgress(false);
	        }
	    });
	}
	
	
	private void populateViews() {
	    // The refresh callback can arrive after the fragment is detached, when getResources()
	    // would throw IllegalStateException, or after a failed sign-in check has left no user.
	    if (!isAdded() || NetworkConnector.getConnector().getUser() == null) return;
	
	    pageIndicator.setViewPager(viewPager);
	    // A 4dp gap between pages, e.g. 8px at density 2.0. The cast truncates any fraction.
	    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	    viewPager.setPageMargin(pageMargin);
	    // Leaves only the placeholder page at index 0. Commitments are appended after it, and
	    // reorderEmpty then moves it to the end.
	    pagerAdapter.removeAllViews(viewPager);
	    pagerAdapter.notifyDataSetChanged();
	
	    // Populate with user's starts
	    HTUser user = NetworkConnector.getConnector().getUser();
	    
	    for (HTModel obj : user.getCommitments().getAllCached()) {
	        HTCommitment commitment = (HTCommitment)obj;
	        if (commitment.getID() != null) {
	            pagerAdapter.addView(commitment);
	            pagerAdapter.notifyDataSetChanged();
	        }
	    }
	    
	    // Reorder the empty pager
	    pagerAdapter.reorderEmpty();
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
	    // showProgress can be called before onCreateView has set the views.
	    if (viewPager == null || mProgressView == null) { return; }
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        // Visibility is set before animating and again when the fade ends or is cancelled, so
	        // the final state holds either way.
	        viewPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	        viewPager.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
	                .setListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                        viewPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	                    }
	
	                });
	
	        mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
	                .setListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                        mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	                    }
	
	                });
	    } else {
	        // The ViewPropertyAnimator APIs are not available, so simply show
	        // and hide the relevant UI components.
	        mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	        viewPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	    }
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//// FRAGMENT METHODS
	////////////////////////////////////////////////////////////////////////////
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     // A result without data is ignored whatever the request code.
	     if (data != null) {
	         if (requestCode == 1) { // from small starts browser
	             if (data.hasExtra("scrollToStart")) {
	                 // Add this start to the collection view
	                 String startID = data.getStringExtra("scrollToStart");
	                
	                 handleNewCommitment(startID);
	             }
	         }
	         else if(requestCode == 2) // from introduction page.  Refresh the fragment.
	         {
	        	 // Request code 2 comes from the introduction page. Only its dismissal triggers a
	        	 // reload.
	        	 if (data.hasExtra("firstTimeIntroDismissed")) 
	        	 {
	        		 refresh();
	        	 }
	         }
	     }
	 }
	
	 
	public void handleNewCommitment(String startID) {
	    HTUser user = NetworkConnector.getConnector().getUser();
	     
	    // If the new start exists in the local commitments, then return.
	    boolean isFound = false;
	    for (int i = 0; i < pagerAdapter.getCount(); i++) {
	        HTCommitment obj = pagerAdapter.getView(i);
	        if (obj.getID() != null && !obj.getID().equalsIgnoreCase("empty") && obj.getStart() != null && obj.getStart().getID().equalsIgnoreCase(startID)) {
	            isFound = true;
	            break;
	        }
	    }
	     
	    // If not found, then pick it up from the user commitment store.
	    if (!isFound) {
	        HTCommitment newCommitment = null;
	        for (HTModel obj : user.getCommitments().getAllCached()) {
	            HTCommitment commitment = (HTCommitment)obj;
	            // Matches by start ID, ignoring case. The first cached commitment with an ID wins.
	            if (commitment.getID() != null && commitment.getStart().getID().equalsIgnoreCase(startID)) {
	                newCommitment = commitment;
	                break;
	            }
	        }
	         
	        if (newCommitment != null) {
	            // Add the page
	            pagerAdapter.addView(newCommitment);
	            pagerAdapter.notifyDataSetChanged();
	             
	            // Reorder the empty pager
	            pagerAdapter.reorderEmpty();
	        }
	    }
	     
	    // Moves the view pager to this view
	    int count = pagerAdapter.getCount();
	    // With only the placeholder page there is no commitment to scroll to.
	    if (count >= 2) {
	        setCurrentPage(pagerAdapter.getView(count-2)); // count-2 because there's the "empty" page at position count-1
	    }
	}
	
	////////////////////////////////////////////////////////////////////////////
	//// PAGER ADAPTER
	////////////////////////////////////////////////////////////////////////////
	class MyStartsPagerAdapter extends PagerAdapter {
	    /**
	     * Page order equals list order, and reorderEmpty keeps the placeholder last.
	     * flippedCommitmentIDs is used as a set of IDs whose page is flipped.
	     */
	    private ArrayList<HTCommitment> localCommitments = new ArrayList<HTCommitment>();
	    private HashMap<String, Boolean> flippedCommitmentIDs = new HashMap<String, Boolean>();
	
	    // Get item position, for use after notifying the dataset is changed (using notifyDataSetChanged())
	    public int getItemPosition(Object object) {
	        // POSITION_NONE makes ViewPager drop the page on notifyDataSetChanged. A found index
	        // keeps the page at that index.
	        int position = localCommitments.indexOf(object);
	        if (position == -1) {
	            position = POSITION_NONE;
	        }
	        return position;
	    }
	
	    public Object instantiateItem (ViewGroup container, int position) {
	        HTCommitment localCommitment = localCommitments.get(position);
	        
	        View view;
	        // Every item must have a non-null ID. The placeholder is recognised by the ID "empty".
	        if (localCommitment.getID().equalsIgnoreCase("empty")) {
	            view = new HTCommitmentEmptyView(mActivity, position);
	        } else {
	            view = new HTCommitmentContainerView(mActivity, this, position, localCommitment);
	        }
	        
	        container.addView(view);
	        return view;
	    }
	
	    public void destroyItem (ViewGroup container, int position, Object object) {
	        View view = (View)object;
	        container.removeView(view);
	    }
	
	    public int getCount() {
	        return localCommitments.size();
	    }
	
	    public boolean isViewFromObject (View view, Object object) {
	        // Pages are returned as the views themselves, so identity is enough.
	        return view == object;
	    }
	
	    public boolean isViewFlipped(String commitmentID) {
	        return flippedCommitmentIDs.containsKey(commitmentID);
	    }
	
	    public void markFlippedView(String commitmentID) {
	        flippedCommitmentIDs.put(commitmentID, true);
	    }
	
	    public void removeFlippedView(String commitmentID) {
	        flippedCommitmentIDs.remove(commitmentID);
	    }
	
	    public int addView (HTCommitment obj) {
	        return addView(obj, localCommitments.size());
	    }
	
	    public int addView (HTCommitment obj, int position) {
	        localCommitments.add(position, obj);
	        return position;
	    }
	
	    public int removeView (ViewPager pager, HTCommitment obj) {
	        // obj must be in the list. Otherwise indexOf gives -1 and remove(-1) throws
	        // IndexOutOfBoundsException.
	        return removeView(pager, localCommitments.indexOf(obj));
	    }
	
	    public int removeView(ViewPager pager, int position) {
	        // Detaching and reattaching the adapter forces ViewPager to rebuild all pages. Views
	        // are built with their position, so shifted pages would otherwise keep a stale one.
	        pager.setAdapter(null);
	        // Remove objects for this position
	        localCommitments.remove(position);
	        pager.setAdapter(this);
	
	        return position;
	    }
	
	    public void removeAllViews(ViewPager pager) {
	        pager.setAdapter(null);
	        pager.removeAllViews();

	        // Clear the local list of views.
	        localCommitments.clear();
	        pager.setAdapter(this);
	
	        // Add the empty view
	        HTCommitment emptyCommitment = new HTCommitment();
	        emptyCommitment.setID("empty");
	        pagerAdapter.addView(emptyCommitment);
	        
	        notifyDataSetChanged();
	    }
	
	    public HTCommitment getView(int position) {
	        return localCommitments.get(position);
	    }
	    
	    public void reorderEmpty() {
	        // Requires at least one item, since get(getCount()-1) throws on an empty list.
	        // Example: [empty, A, B] becomes [A, B, empty]. A list with no placeholder gets one
	        // appended.
	        int emptyIndex = getCount();
	        int localPreviousIndex;

	        HTCommitment previousCommitment;
	        HTCommitment emptyCommitment;
	        
	        previousCommitment = localCommitments.get(emptyIndex-1);
	        // Nothing to do when the last item is already the placeholder or has no ID.
	        if (previousCommitment.getID() == null || previousCommitment.getID().equalsIgnoreCase("empty")) { return; }
	        
	        boolean isFound = false;
	        // If the empty view isn't at the last position,
	        // then detect it, remove it and re-add it to the end of the list.
	        for (localPreviousIndex = emptyIndex-1; localPreviousIndex >= 0; localPreviousIndex--) {
	            emptyCommitment = localCommitments.get(localPreviousIndex);
	            // Every item searched must have a non-null ID.
	            if (emptyCommitment.getID().equalsIgnoreCase("empty")) {
	                isFound = true;
	                emptyIndex = localPreviousIndex;
	                break;
	            }
	        }

	        if (!isFound) {
	            // Add the empty view
	        	emptyCommitment = new HTCommitment();
	        	emptyCommitment.setID("empty");
	        	pagerAdapter.addView(emptyCommitment);
	            notifyDataSetChanged();
	        } else {
	            // Re-order the empty view
	            HTCommitment removedView = localCommitments.remove(emptyIndex);
	            localCommitments.add(removedView);
	            notifyDataSetChanged();
	        }
	    }
	}
}
