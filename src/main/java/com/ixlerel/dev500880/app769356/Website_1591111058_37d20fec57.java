/*
 * Hosts a WebView that shows a bundled asset page named by the launching intent, else restored
 * state, else a configured start URL. Two inner clients report back into shared activity fields.
 * currentUrl keeps the last real page for refresh and retry, and loading drives the refresh icon
 * animation. locationCallback and locationOrigin carry a pending geolocation prompt until the
 * runtime permission result arrives. Links with non-web schemes are handed to other apps through
 * intents. A failed load of the current page is swapped for a blank page plus a retry dialog, and
 * lifecycle callbacks pause or resume the WebView and cookie syncing.
 */
package com.ixlerel.dev500880.app769356;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1591111058_37d20fec57 extends AndromoActivity {
	/**
	 * Assigned in onCreate and set to null after the render process dies, which is why the other
	 * users check it for null first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; page start and finish expand and collapse its action
	 * view to animate refreshing.
	 */
	MenuItem refreshMenuItem;
	/**
	 * -1 marks the theme as not yet resolved, so onCreate looks it up only once.
	 */
	int themeResId = -1;
	
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static ActivityChecker activityChecker = new ActivityChecker();
	/**
	 * True between onResume and onPause; the load-error dialog is shown only while this is true.
	 */
	private boolean resumed;
	/**
	 * Last started URL other than about:blank; refresh and the retry button reload it, and load
	 * errors for any other URL are ignored.
	 */
	private String currentUrl;
	private int pendingErrorCode = -1;
	/**
	 * Chooses the branch in shouldHandleUrl: when true, sms links and unrecognised schemes go
	 * through deep-link conversion instead of plain handling.
	 */
	private boolean handleDeepLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load starts animating at once.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting stays off and every page prompt is denied
	 * immediately.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's pending geolocation answer together with locationOrigin until the
	 * permission result comes back; both are cleared once the answer is sent.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	/**
	 * Rejects a URL whose path is null or contains any ".." segment. Example:
	 * ".../Website_1591111058_37d20fec57/a/../b.html" splits into segments including "..", so it
	 * returns false.
	 */
	private static boolean isWithinAssetPath(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		// The regex splits on both forward and back slashes, so a ".." between backslashes is
		// still found.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failing call is ignored, and nothing happens when webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Does nothing before the options menu exists; onCreateOptionsMenu calls it again if a load is
	 * already under way.
	 */
	protected final void animateRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1591111058_37d20fec57_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ActivityChecker with the "material" key.
		return activityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Resolves the theme only while the field still holds the -1 sentinel.
		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeResId(this);
		}
		
		setToolbarTitle(R.string.Website_1591111058_37d20fec57_activity_title);
		
		// Creates the sync manager instance that the getInstance calls in onPause, onResume and
		// onPageFinished depend on.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		
		// Geolocation is enabled only when the flag allows it; otherwise the chrome client also
		// refuses prompts.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed HTTP/HTTPS content uses compatibility mode and third-party
		// cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls((zoomEnabled));
		webView.getSettings().setDisplayZoomControls((false));
		webView.getSettings().setSupportZoom((zoomEnabled));
		webView.getSettings().setLoadWithOverviewMode((zoomEnabled));
		webView.getSettings().setUseWideViewPort((zoomEnabled));
		
		// Hands each download to another app as ACTION_VIEW with its URL and MIME type; if no app
		// takes that, falls back to opening the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// get the page name
		String page = "";
		// getStringExtra gives null when the extra is absent, which the check below treats the
		// same as an empty page name.
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.ixlerel.dev500880.app769356.NAVIGATION_PAGE");
		}
		
		// if the page name is empty, restore the saved state or load the configured content
		String pageUrl = null;
		if (page != null && !page.equals("")) {
			pageUrl = "file:///android_asset/Website_1591111058_37d20fec57".concat(page);
			if (!isWithinAssetPath(pageUrl)) {
				pageUrl = null;
			}
		}
		// Precedence: a valid page extra, then saved WebView state, then the configured content
		// URL.
		if (pageUrl != null) {
			webView.loadUrl(pageUrl);
		} else {
			// restore saved state
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website_1591111058_37d20fec57_webview_content));
			}
		}
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Captures the refresh item and starts its animation if a page began loading before the
		// menu was built.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loading) animateRefreshIcon();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and reaches the activity only when there is no page
		// to go back to.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		
		switch (itemId) {
			case R.id.refresh:
			{
				if (webView != null) {
					// Reloads currentUrl rather than calling reload(), so after an error, when the
					// WebView shows about:blank, the failed page is requested again; reload() is
					// used only if no page has started yet.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Goes through reflection so the WebView pause and resume calls are skipped silently if
		// the method cannot be called.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a stored prompt is answered here; every other result goes to
		// the superclass.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
    		// check if all location permission requests were granted
    		boolean isGranted = false;
    		// An empty result array counts as denied, and every entry must be granted. Example:
    		// {GRANTED, DENIED} gives false.
    		if (grantResults.length > 0) {
    			isGranted = true;
    			for (int grantResult : grantResults) {
    		        if (grantResult != PackageManager.PERMISSION_GRANTED) {
    		        	isGranted = false;
    		            break;
    		        }
    		    }
    		}
    		
    		// The final false asks the WebView not to remember the decision, and clearing both
    		// fields stops a later result from answering a prompt twice.
    		locationCallback.invoke(locationOrigin, isGranted, false);
    		locationCallback = null;
    		locationOrigin = null;
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// Writes the WebView back-forward state that onCreate restores when no page extra is
			// given.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	final class AppChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// grant twice the estimated database size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// When both location permissions are already granted, the page is allowed without
			// asking.
			if (ContextCompat.checkSelfPermission(Website_1591111058_37d20fec57.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website_1591111058_37d20fec57.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			
			// Stored before any request so onRequestPermissionsResult or the dialog buttons can
			// answer this prompt later.
			locationCallback = callback;
			locationOrigin = origin;
			
			// If the system says a rationale should be shown for either permission, a dialog
			// explains first: OK requests the permissions, while Cancel or dismissing the dialog
			// denies the page.
			final boolean needsRational = ActivityCompat.shouldShowRequestPermissionRationale(Website_1591111058_37d20fec57.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website_1591111058_37d20fec57.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!needsRational) {
				ActivityCompat.requestPermissions(Website_1591111058_37d20fec57.this, locationPermissions, 1);
			} else {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int clickedId) {
	    				switch (clickedId) {
	    				case DialogInterface.BUTTON_POSITIVE:
	    					ActivityCompat.requestPermissions(Website_1591111058_37d20fec57.this, locationPermissions, 1);
	    					break;
	    				case DialogInterface.BUTTON_NEGATIVE:
	    					locationCallback.invoke(locationOrigin, false, false);
	    					break;
	    				}
	    			}
	    		};
	    		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    				// cancelled
	    				locationCallback.invoke(locationOrigin, false, false);
	    			}
	    		};
				new AlertDialog.Builder(Website_1591111058_37d20fec57.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
			}
		}
	}
	
	final class AppWebViewClient extends WebViewClient {
		/**
		 * Last URL routed by this client, including external links; when the WebView later
		 * navigates to about:blank it is used to repeat that navigation.
		 */
		String lastUrl = "";
		
		/**
		 * Acts only when the failing URL is currentUrl, so a failed load of another URL leaves the
		 * page alone. The page is replaced with about:blank, which onPageStarted does not record,
		 * so Retry still reloads the failed URL.
		 */
		private void handleLoadError(final WebView view, String url) {
			if (currentUrl == null || !currentUrl.equals(url)) {
				return;
			}
			
			view.loadUrl("about:blank");
			// The dialog is skipped when the activity is paused or finishing, leaving only the
			// blank page.
			if (resumed && !isFinishing()) {
				// offer to retry the page
				AlertDialog.Builder builder = new AlertDialog.Builder(Website_1591111058_37d20fec57.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Call web page again
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Close dialog
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state, stops the refresh animation and flushes cookies after every
			// finished page.
			loading = false;
			
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// Clearing history here drops the back-forward list, so back cannot return to the
			// blank error page.
			if (url.equals("about:blank")) {
				// clear out history for error page
				view.clearHistory();
			}
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl pointing at the page that failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
		
			loading = true;
			animateRefreshIcon();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The legacy and API 24 error callbacks both feed the same handler, differing only in
			// where the URL comes from.
			this.handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			this.handleLoadError(view, request.getUrl().toString());
		}
		
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and drops the dead WebView; returning true tells the system the app handled
			// the crash, and later code sees the null view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
				
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overrides route through shouldHandleUrl: true means the app consumed the
			// navigation, false lets the WebView load it.
			return shouldHandleUrl(view, request.getUrl());
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed without loading, and it is still recorded as
			// lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			return shouldHandleUrl(view, Uri.parse(url));
		}
		
		/**
		 * Checks in order: app links, then tel, sms or smsto (only when deep links are off),
		 * mailto, geo, market and vnd.youtube, each sent to an external intent and consumed.
		 * Everything else either goes through deep-link handling or loads in the WebView.
		 */
		private boolean shouldHandleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
				boolean result = IntentHelper.openAppLink(Website_1591111058_37d20fec57.this, uri);
				if (!result) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The phone URI is opened with ACTION_DIAL, which shows the dialer rather than
				// placing the call.
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleDeepLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else {
				// In deep-link mode, URLs that UriUtils.loadsInWebView accepts load in place; the
				// rest are converted and opened externally. Any exception shows a toast naming the
				// most specific URI available, and the navigation is still consumed.
				if (handleDeepLinks) {
					Uri deepLinkUri = null;
					String deepLinkUrl = null;
					try {
						if (UriUtils.loadsInWebView(uri)) {
							lastUrl = url;
							return false;
						}
						deepLinkUri = IntentFactory.toDeepLinkUri(uri);
						deepLinkUrl = deepLinkUri.toString();
						
						try {
							IntentHelper.openUrl(view.getContext(), deepLinkUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						lastUrl = deepLinkUrl;
						return true;
					} catch (Exception e) {
						if (UriUtils.loadsInWebView(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						} else {
							if (deepLinkUri != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(deepLinkUri)), Toast.LENGTH_SHORT).show();
								lastUrl = deepLinkUrl;
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
								lastUrl = url;
							}
						}
					}
					
					return true;
				}
				
				// page loaded by the WebView itself
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				
				// error page: event url = "about:blank"
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lUri = Uri.parse(lastUrl);
					final boolean lastUrlIsDeepLink = lUri != null && ("andromo".equals(lUri.getScheme()) || "tel".equals(lUri.getScheme()) || "mailto".equals(lUri.getScheme())
							|| "geo".equals(lUri.getScheme()) || "market".equals(lUri.getScheme()) || "vnd.youtube".equals(lUri.getScheme()) || "sms".equals(lUri.getScheme())
							|| "smsto".equals(lUri.getScheme()));
					if (lastUrlIsDeepLink) {
						shouldHandleUrl(view, lUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				
				// Ordinary links are recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}
		
		/**
		 * Records the URI as lastUrl before trying; returns false with a toast on any exception,
		 * though the sms branch in shouldHandleUrl consumes the link either way.
		 */
		private boolean openExternalUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		/**
		 * Same pattern with an explicit intent action; an errMsgId of 0 suppresses the failure
		 * toast.
		 */
		private boolean startIntentForUri(final String action, final Uri uri, final int errMsgId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				
				return true;
			} catch (Exception e) {
				if (errMsgId != 0) {
					Toast.makeText(getApplicationContext(), errMsgId, Toast.LENGTH_SHORT).show();
				}
			}
			
			return false;
		}
	}
}
