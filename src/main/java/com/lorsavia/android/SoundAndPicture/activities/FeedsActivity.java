/*
 * Shows a feeds web page in a WebView while the device is online and a placeholder view while it
 * is offline. onCreate finds the views, records the display densities, binds the service and calls
 * refreshConnectionState, which also runs when the service connects and when connectivity returns.
 * refreshConnectionState picks which view to show and, when online, calls loadFeedsPage.
 * loadFeedsPage builds the URL from the collection's feeds navigation URL plus standard query
 * arguments. Connectivity callbacks switch the tab host between online and offline modes.
 */
package com.lorsavia.android.SoundAndPicture.activities;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.util.BrowserWebChromeClient;
import com.lorsavia.android.SoundAndPicture.util.BrowserWebViewClient;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.android.SoundAndPicture.util.Tracker;
import com.lorsavia.android.SoundAndPicture.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class FeedsActivity extends LorsaviaActivity implements ServiceDelegate {
	private final static String TAG = "FeedsActivity";
	private final static int requestCodeNews = 67;
	private final static int requestCodeFeeds = 89;
	
	private int paddingDp = 12;
	private int textSizeSp = 12;
	private char ellipsis = '\u2026';

	LinearLayout feedLayout;
	View 		 noFeedsView;
	String[] titles;

	private float density;
	private float scaledDensity;
	
	/**
	 * Stays null until the first connectivity callback, so either callback acts at least once.
	 */
	Boolean offlineState = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds);
		
		webView = findViewById(R.id.webview_feeds);
		webView.setVisibility(View.VISIBLE);
		
		feedLayout = findViewById(R.id.feed_layout);
		
		noFeedsView = findViewById(R.id.no_feeds);
		noFeedsView.setVisibility(View.GONE);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		scaledDensity = dm.scaledDensity;
		
		
		doBindService();
		refreshConnectionState();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Tracker.trackFeedNavigatorScreen();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Hides the tab host's ad view each time this screen resumes.
        AdvertisementView adView = getLorsaviaApp().getTabActivity().getAdView();
        if (adView != null){
			adView.setVisibility(View.GONE);
        }
	}
		
	
	@Override
	protected void onDestroy() {
		// Re-enables ads on the tab host, which onConnected turns off.
		getLorsaviaApp().getTabActivity().setShowAd(true);
		super.onDestroy();
	}
	
	
	// ServiceDelegate implementation
	@Override
	public void serviceConnected() {
		refreshConnectionState();
	}

	public void serviceDisconnected() {
		
	}
	
	/**
	 * Each call registers a new connectivity listener before checking isOffline, so the visible
	 * view matches the state at the time of the call.
	 */
	private synchronized void refreshConnectionState() {
		
		
		registerConnectivityReceiver(new ConnectivityListener() {
			
			@Override
			public void onConnected() {
				// Acts only when the state is unknown or was offline, so repeated connected events
				// while already online do nothing.
				if (offlineState == null || (offlineState)) {
					refreshConnectionState();
					getLorsaviaApp().getTabActivity().setShowAd(false);
					getLorsaviaApp().getTabActivity().switchToOnline();
					offlineState = false;
				}
			}

			@Override
			public void onDisconnected() {
				if (offlineState == null || (!offlineState)) {
					getLorsaviaApp().getTabActivity().switchToOffline();
					offlineState = true;

				}
				
			}
		});
		
		if(isOffline()){
			noFeedsView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}else{
			noFeedsView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			loadFeedsPage();
		}
	}


	@Override
	public void didFailServiceOperation(WSBase result, int operationId) {
		switch (operationId) {
		}
		setLoading(false);
	}

	@Override
	public void didFinishServiceOperation(WSBase result, int operationId) {
		if (result != null) {
			switch (operationId) {
			}
		}
		setLoading(false);
	}

	private void loadFeedsPage() {
		LorsaviaApplication app = getLorsaviaApp();
		
		// Without a collection there is no feeds URL, and nothing is loaded.
		if(app.getCollection() != null){
			String feedsUrl = app.getCollection().getFeedsNavigationUrl();
		
			Map<String, String> params = JSONServiceOperation.addStandardArguments(getApplicationContext(), null, false, true);
			
			StringBuilder sb = new StringBuilder();
			if(feedsUrl.contains("?")){
				sb.append("&");
			}else{
				sb.append("?");
			}
			for (String key : params.keySet()) {
				sb.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
			}
			// Drops the trailing '&' left by the loop; with an empty map this removes the
			// separator itself, leaving the URL unchanged.
			sb.deleteCharAt(sb.length()-1);
			
			feedsUrl += sb.toString();
	        String currentUrl = webView.getUrl();
	        // Compares the full URL, arguments included, so the page is only reloaded when the URL
	        // differs.
	        if (currentUrl != null && currentUrl.equals(feedsUrl) == true) {
	        	LogWrapper.d(TAG, "feed view already loaded");
	        } else {
				webView.setWebViewClient(new BrowserWebViewClient(this));
				webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
				final String caches = getApplicationContext().getCacheDir().getAbsolutePath();
				WebSettings settings = webView.getSettings();
				settings.setAppCachePath(caches);
				settings.setDomStorageEnabled(true);
				settings.setAllowFileAccess(true);
				settings.setJavaScriptEnabled(true);
				settings.setAppCacheEnabled(true);
				settings.setCacheMode(WebSettings.LOAD_DEFAULT);
				LogWrapper.i(TAG, "Load URL " + feedsUrl);
				// Cleared again in pageFinishedCallback or when a service operation finishes or
				// fails.
				setLoading(true);
				webView.loadUrl(feedsUrl);
				webView.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	private String truncateToWidth(String title, int columns) {
		// Space for one column minus padding on both sides and 2 px; for example a 720 px layout,
		// 2 columns and density 2 give 360 - 24*2 - 2 = 310.
		int width = (feedLayout.getWidth() / columns) - Math.round(paddingDp * density) * 2 - 2;
		Paint paint = new Paint();
		paint.setTextSize(textSizeSp * scaledDensity);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// A width of zero or less, as before layout is measured, leaves the title unchanged.
		if (width > 0) {
			int chars = paint.breakText(title, true, width, null);
			if (chars < title.length()) {
				// Drops two more characters to make room for the ellipsis appended below.
				chars -= 2;
				title = title.substring(0, chars) + ellipsis;
			}
		}
		return title;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returns true without starting a search, so the search request is treated as handled.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back switches to the library tab instead of finishing this activity.
		getLorsaviaApp().setCurrentTabId(LorsaviaTabActivity.LIBRARY_TAB);
		openTabs();
	}
	
	@Override
	public void pageFinishedCallback(WebView view, String url) {
		setLoading(false);
	}
}
