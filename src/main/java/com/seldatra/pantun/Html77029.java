/*
 * Shows one WebView screen of bundled HTML and decides, link by link, whether the WebView loads a
 * link or an intent opens it elsewhere. onCreate sets up the WebView with a ChromeClient (storage
 * quota and location prompts) and a PageViewClient (link routing and load state), then loads the
 * page named in the launching intent, the saved state, or the default content. The page callbacks
 * set the loading flag and swap the refresh item's spinner; onCreateOptionsMenu reads that flag
 * because the menu can be built after a load has begun. A location prompt that needs a runtime
 * permission is held in the pending fields until onRequestPermissionsResult answers it for request
 * code 1.
 */
package com.seldatra.pantun;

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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html77029 extends AndromoActivity {

	/**
	 * -1 means no theme has been resolved yet; onCreate fills it in only while it still holds -1.
	 */
	int themeResId = -1;
	WebView webView;
	MenuItem refreshItem;
	private int savedIndex = -1;
	/**
	 * When true, ordinary non-local links are handed to another app instead of loading in the
	 * WebView.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether location prompts are
	 * answered or refused outright.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five WebView settings: built-in zoom, zoom support, overview mode and wide
	 * viewport.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds a location prompt while the runtime permission request is in progress;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. If the
	 * method is missing or the call throws, nothing happens and the caller is not told.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}
	
	/**
	 * Replaces the refresh item with a spinner layout; onPageFinished puts the plain item back by
	 * clearing the action view.
	 */
	protected final void showRefreshItem() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the requested size, e.g. an estimate of 5 MB leads to a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both permissions already granted, the origin is allowed at once. The last
				// argument false means the choice is not kept for later prompts.
				if (ContextCompat.checkSelfPermission(Html77029.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html77029.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The prompt is saved so the dialog buttons or onRequestPermissionsResult can
					// answer it later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When Android asks for a rationale, a dialog explains first: OK starts the
					// permission request, while Cancel or dismissing it refuses the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html77029.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html77029.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html77029.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.app.AlertDialog alertDialog =
								new android.app.AlertDialog.Builder(Html77029.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
						alertDialog.show();
					} else {
						// With no rationale needed, the system dialog is shown right away, and its
						// result comes back through onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html77029.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageViewClient extends WebViewClient {
		/**
		 * Remembers the last link seen so an about:blank load can repeat it. Every branch of
		 * handleUrl, launchIntent and the string overload updates it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the app has dealt with the link, which stops the WebView, and false to
		 * let the WebView load it. The order matters: app links first, then the dialer, mail, map,
		 * market and YouTube schemes, then external opening, then the asset and blank special
		 * cases, and finally a normal in-view load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean handled = true;
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// App links never load inside this view. They open another part of the app, and
			// returning true stops the WebView from following them.
			if (UriUtils.isAppLink(uri)) {
				if (!ExternalLinkOpener.openAppLink(Html77029.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme))
				launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
			else if ("mailto".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
			else if ("geo".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
			else if ("market".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
			else if ("vnd.youtube".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri), R.string.no_app_found_to_open_url);
			else if (openExternally) {
				// Declared before the try so the catch block can tell how far the intent
				// conversion got before it failed.
				String intentUriString = null;
				Uri intentUri = null;
				try {
					// A local URI is not sent to another app. It is left for the WebView to load
					// itself.
					if (UriUtils.isLocalUrl(uri)) {
						lastUrl = urlString;
						handled = false;
					} else {
						intentUri = IntentFactory.createIntent(uri);
						intentUriString = intentUri.toString();

						try {
							ExternalLinkOpener.openUrl(view.getContext(), intentUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentUriString;
					}
				} catch (Exception e) {
					// The failure toast shows the most specific form available: the sanitized
					// link when local, the built intent URI if it was created, else the
					// link itself.
					if (UriUtils.isLocalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUriString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(urlString))
				handled = false;
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// A blank page replaces the last URL: handle or reload that one instead
				Uri lastUri = Uri.parse(lastUrl);
				// Example: when lastUrl is "tel:123" and about:blank arrives, the tel branch runs
				// again and opens the dialer. For any other scheme, the last URL is reloaded in
				// the view.
				boolean shouldHandleLastUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					shouldHandleLastUrl = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme);
				}

				// The result of the recursive call is ignored; the about:blank link itself stays
				// handled, so the blank page never loads.
				if (shouldHandleLastUrl)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
			} else {
				lastUrl = urlString;
				handled = false;
			}

			return handled;
		}

		/**
		 * Records the URI before the launch, so a failed launch still updates lastUrl. Any
		 * exception counts as failure; a message id of 0 turns off the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int failureMessageResId) {
			boolean success = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				if (failureMessageResId != 0)
					Toast.makeText(getApplicationContext(), failureMessageResId, Toast.LENGTH_SHORT).show();
			}
			return success;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Load finished: the spinner is removed and cookies are written to storage.
			loading = false;
			if (refreshItem != null)
				refreshItem.setActionView(null);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
			loading = true;
			showRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The WebResourceRequest overload, used on API 24 and later, sends the request URI
			// straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
			// The older string overload: a null or empty URL is swallowed by returning true, and
			// that value is stored as lastUrl.
			boolean handled = true;
			if (newUrl != null && !newUrl.equals("")) {
				Uri uri = Uri.parse(newUrl);
				handled = handleUrl(view, uri);
			} else {
				lastUrl = newUrl;
				handled = true;
			}
			return handled;
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html77029_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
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
		return helper.isReachable(this, "material");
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
		// The theme is resolved only if no value has been set.
		if (themeResId == -1)
			themeResId = ThemeResolver.resolveTheme(this);

		setToolbarTitle(R.string.Html77029_activity_title);

		// Creates the cookie sync singleton that onPageFinished, onPause and onResume fetch
		// through getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// Enable geolocation if allowed
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own databases folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookie settings only exist from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom can still work while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		// Condensed (e.g., fit to screen) and default zoom, respectively
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Create intent to view the file
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The download is offered to an app that can view this MIME type; if none exists,
				// the URL is opened through ExternalLinkOpener.
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					// Try to open the file in a matching activity
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Fallback: Start the request as an external application
					ExternalLinkOpener.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, so both null and empty mean that
		// no page was requested.
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");

		if (page == null || page.equals("")) {
			// Saved state is restored only when no page was requested; a requested page takes
			// priority over history.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html77029_webview_content));
		} else {
			String sUrl = "file:///android_asset/Html77029" + page;
			webView.loadUrl(sUrl);
		}

		findViewById(R.id.contentAdLayout);
		AdLoader.load();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may have started loading before the menu existed, so the spinner is put on here.
		if (loading)
			showRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back first steps through WebView history, and only leaves the screen when there is no
		// page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null)
				webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the reverse order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {

		switch (requestCode) {
		case 1: {
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean granted = true;
				// An empty result array, as when the request is cancelled, counts as denied.
				// Otherwise every entry must be granted, so [GRANTED, DENIED] is refused.
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				} else
					granted = false;
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				// The prompt is cleared once answered so it cannot be answered twice.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
		}
		// Code 1 with no pending prompt falls through to here as well, as does any other request
		// code.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved WebView history is what onCreate restores when no page extra is present.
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

	@Override
	protected void setContentView() {
		// The layout must contain webView1, which onCreate looks up without a null check.
		setContentView(R.layout.webview_main);
	}

}
