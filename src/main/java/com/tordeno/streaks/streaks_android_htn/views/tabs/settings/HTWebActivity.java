/*
 * Shows one web page full-screen under a titled action bar. The caller supplies the page URL and
 * the title as intent extras under the two public keys. The page loads once in onCreate, and the
 * up button closes the screen.
 */
package com.tordeno.streaks.streaks_android_htn.views.tabs.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordeno.streaks.streaks_android_htn.HTBaseActivity;
import com.tordeno.streaks.streaks_android_htn.R;

public class HTWebActivity extends HTBaseActivity {
	
	// Declarations
	private WebView _webview;
	/**
	 * Holds the URL this screen was opened with. Pages the user navigates to later inside the
	 * WebView do not change it.
	 */
	String _initialUrlString;
	/**
	 * The extras that callers, such as showWebsite in HTSettingsActivity, set.
	 */
	public static final String WEB_URL_EXTRA_KEY = "urlString";
	public static final String WEB_TITLE_EXTRA_KEY = "title";
    private Activity mActivity;
    private Context mContext;
	
	// Activity Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// getExtras() must return a bundle here, so callers have to start this activity with at
		// least the title and URL extras.
		getSupportActionBar().setTitle(getIntent().getExtras().getString(WEB_TITLE_EXTRA_KEY));
		
        mActivity = this;
        mContext = this;

		_initialUrlString = getIntent().getExtras().getString(WEB_URL_EXTRA_KEY);
		
		// Set up web view

		_webview = (WebView) findViewById(R.id.webview);
		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// handing it to an external browser.
		_webview.setWebViewClient(new WebViewClient());
		_webview.loadUrl(_initialUrlString);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean superResult = true;
	    int id = item.getItemId();
	    switch (id) {
          // The up arrow finishes this activity and returns to the screen that opened it.
          case android.R.id.home:
            finish();
            break;
          default:
            superResult = super.onOptionsItemSelected(item);
	    }
	    return superResult;
    }

}
