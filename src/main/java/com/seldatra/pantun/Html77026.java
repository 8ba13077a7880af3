/*
 * Shows bundled HTML in a WebView. The page is picked from an intent extra, restored history or a
 * default content string. onCreate configures the WebView and installs two inner clients.
 * LinkWebViewClient decides for each URL whether the WebView loads it or another app gets it
 * through an intent. GeoChromeClient answers geolocation prompts, parking the callback and origin
 * in fields until a dialog choice or onRequestPermissionsResult settles them. Page start and
 * finish events flip pageLoading and swap the refresh item's action view, while lifecycle
 * callbacks pause and resume both the WebView and cookie syncing.
 */
package com.seldatra.pantun;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html77026 extends AndromoActivity {
	WebView webView;
	int themeResId = -1;
	private int pendingState = -1;
	/**
	 * Starts false and is not reassigned in this class, so handleUrlLoading takes the branch that
	 * keeps ordinary links inside the WebView.
	 */
	private boolean externalLinksEnabled = false;
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can still show the progress spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and GeoChromeClient denies every prompt
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * A single switch that feeds five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt across the asynchronous permission request;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;


	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches to resume
	 * the pending geolocation prompt.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION };

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// themeResId is resolved only when it still holds the -1 sentinel.
		if (themeResId == -1) { 
			themeResId = ThemeResolver.resolveTheme(this); 
		} 

		setToolbarTitle(R.string.Html77026_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, giving "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie control only exist from Lollipop on, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and wide
		// viewport plus overview mode scale pages to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to the system as a view intent with the reported MIME type; if no
		// app matches, ExternalLinkOpener gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinkOpener.openUrl(webView.getContext(), url);					
				}
			}
		});

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals("")) {		
			String url = "file:///android_asset/Html77026" + pageName;                
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null)
			{
				// Restore the state.
				webView.restoreState(savedInstanceState);
			} else {
				// Normal launch.
				webView.loadUrl(getString(R.string.Html77026_webview_content));
			}
		}

		// Load ads.
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html77026_activity_title); 
	}

	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive"; 
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) { updateLoadingIndicator(); }
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the refresh icon with an indeterminate progress layout; onPageFinished restores the
	 * icon by clearing the action view. Does nothing before the menu exists.
	 */
	protected final void updateLoadingIndicator()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's own history first, and the activity only handles it
		// once there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			// Reports the item as handled even when there is no WebView to reload.
			return true;
		default: 
			return super.onOptionsItemSelected(item);
		}
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing after the base class pauses; onResume
		// mirrors this order.
		invokeOnPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		invokeOnResume();
		CookieSyncManager.getInstance().startSync();
	}

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper(); 
	/**
	 * Looks up WebView.onPause by reflection so the call is resolved at run time. Any lookup or
	 * invocation failure is ignored, which leaves the WebView running.
	 */
	private void invokeOnPause() {
		if (webView != null) {
			try {
				Method pause = WebView.class.getMethod("onPause");
				pause.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	private void invokeOnResume() {
		if (webView != null) {
			try {
				Method resume = WebView.class.getMethod("onResume");
				resume.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	/**
	 * currentUrl remembers the last URL this client routed or let load. handleUrlLoading replays
	 * it when an about:blank navigation arrives.
	 */
	private final class LinkWebViewClient extends WebViewClient {		
		String currentUrl = "";

		/**
		 * The request-based overload is used from API 24; it only converts the request to a Uri.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as currentUrl and reported as handled, so the
			// WebView loads nothing.
			boolean result = false;

			if (url != null && !url.equals("")) {
				final Uri uri = Uri.parse(url);
				result = handleUrlLoading(view, uri);
			} else {
				currentUrl = url;
				result = true;
			}

			return result;
		}

		/**
		 * Returns true when the link was consumed here and the WebView must not load it, and false
		 * to let the WebView load it. The checks run in order: app links, then tel, mailto, geo,
		 * market and the video scheme, then everything else.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			boolean result = false;

			final String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!ExternalLinkOpener.openAppLink(Html77026.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				result = true;
			} else if ("tel".equals(scheme)) {
				// The result of launchIntent is ignored, so even when no dialer exists the link is
				// consumed and only a toast is shown.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
				result = true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
				result = true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
				result = true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
				result = true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri), R.string.no_app_found_to_open_url);
				result = true;
			} else {
				if (externalLinksEnabled) {
					Uri externalUri = null;
					try {
						// Local URIs are left to WebView to load (result false). Everything
						// else is handed to another app.
						if (!UriUtils.isLocalUrl(uri)) {
							externalUri = IntentFactory.createIntent(uri);
							final String externalString = externalUri.toString();
							try {
								ExternalLinkOpener.openUrl(view.getContext(), externalString);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							currentUrl = externalString;
							result = true;
						} else {
							currentUrl = uriString;
							result = false;
						}
					} catch (Exception e) {
						// isLocalUrl is checked again here because the exception may come from
						// that check itself. The message shown depends on how far the conversion
						// got before failing.
						if (UriUtils.isLocalUrl(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
							currentUrl = uriString;
						} else if (externalUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
							currentUrl = externalUri.toString();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							currentUrl = uriString;
						}
						result = true;
					}
				} else {
					// The asset webkit URL leaves result false and currentUrl unchanged, so the
					// WebView loads it without it being remembered.
					if (!"file:///android_asset/webkit/".equals(uriString)) {
						if ("about:blank".equalsIgnoreCase(uriString)) {
							// Re-dispatch the last special-scheme link, otherwise reload the last page.
							final Uri blankUri = Uri.parse(currentUrl);
							if (blankUri != null) {
								final String blankUriScheme = blankUri.getScheme();
								if ("andromo".equals(blankUriScheme)
										|| "tel".equals(blankUriScheme)
										|| "mailto".equals(blankUriScheme)
										|| "geo".equals(blankUriScheme)
										|| "market".equals(blankUriScheme)
										|| "vnd.youtube".equals(blankUriScheme)) {
									result = true;
								}
							}
							if (result) {
								handleUrlLoading(view, blankUri);
							} else {
								view.loadUrl(currentUrl);
							}
							// Forced true in both paths so the about:blank page itself is never
							// displayed.
							result = true;
						} else {
							currentUrl = uriString;
							result = false;
						}
					}
				}
			}

			return result;
		}

		/**
		 * Records the URI in currentUrl before trying, so an about:blank replay finds it even when
		 * the start fails. Any exception shows the given toast unless the resource id is 0, and
		 * the return value says whether an activity started.
		 */
		private boolean launchIntent(String action, Uri intentUri, int failMessageResId) {
			boolean result = false;
			currentUrl = intentUri.toString();
			try {
				final Intent intent = new Intent(action, intentUri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (failMessageResId != 0)
					Toast.makeText(getApplicationContext(), failMessageResId, Toast.LENGTH_SHORT).show();
			}
			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, restores the refresh icon and flushes cookies to storage
			// after each finished page.
			pageLoading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class GeoChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Always grants twice the estimated size, whatever the current quota is. For example,
			// an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With both location permissions already granted, the origin is allowed right away.
			// Otherwise the callback is parked and either a rationale dialog or a direct
			// permission request follows.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html77026.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html77026.this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The last argument false tells the WebView not to retain the decision, so
					// later prompts come back here.
					callback.invoke(origin, true, false);
				} else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					// A rationale dialog is shown only when the system says one is due. OK moves
					// on to the permission request, while Cancel or dismissal denies the parked
					// callback without clearing it.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html77026.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html77026.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html77026.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									break;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(Html77026.this);
						alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html77026.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Only request code 1 with a parked prompt is answered here; when nothing is parked,
		// control falls through to default and the base class handles it.
		case 1: {
			if (pendingLocationCallback != null && pendingLocationOrigin != null) {
				// An empty result array counts as denied, and any single denial denies the whole
				// request.
				boolean allPermissionsGranted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
						break;
					}
				}
				pendingLocationCallback.invoke(pendingLocationOrigin, allPermissionsGranted, false);
				pendingLocationCallback = null;
				pendingLocationOrigin = null;
				break;
			}
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// super saves the views' state, and the WebView adds its page history.
		super.onSaveInstanceState(outState);
		// The saved history is what onCreate restores when no page extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
