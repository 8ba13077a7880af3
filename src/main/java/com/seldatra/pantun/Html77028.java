/*
 * Shows bundled or remote HTML pages in a WebView inside a toolbar activity, setting up
 * JavaScript, storage, zoom and cookie syncing before the first load. The first page comes from a
 * navigation extra that must name an asset page, otherwise from saved state, otherwise from a
 * string-resource URL. WebClient decides for each navigation whether the WebView loads it or an
 * intent hands it to another app, and it remembers the last URL in lastUrl. ChromeClient answers
 * geolocation prompts and may store the prompt's callback and origin in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it. Page start and finish set
 * isLoading and swap the refresh menu item between a progress view and its icon.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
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

public class Html77028 extends com.seldatra.pantun.AndromoActivity {


	/**
	 * Shared by all instances; isParentReachable asks it whether the parent named "material" can
	 * be reached from this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it in once.
	 */
	int themeResId = -1;
	private int savedIndex = -1;
	/**
	 * When true, handleUrl sends non-local web links to an outside app instead of loading them in
	 * the WebView; it starts false.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can still
	 * show progress.
	 */
	private boolean isLoading = false;
	
	/**
	 * Controls both the WebView geolocation setting in onCreate and ChromeClient's prompt
	 * handling; while false, every location request from a page is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds the WebView's answer callback while a permission request or rationale dialog is open,
	 * so the answer can be given later.
	 */
	private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport; the
	 * on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	MenuItem refreshItem;
	WebView webView;


	/**
	 * Returns false if any decoded path segment contains a ".." step. Tabs and line breaks are
	 * removed and backslashes become slashes before splitting, so a segment such as "a\..\b" still
	 * yields a ".." part; a URL with no path segments returns true.
	 */
	private static boolean isAssetPage(String url) {
		for (String segment : Uri.parse(url).getPathSegments()) {
			String path = segment.replaceAll("[\\t\\n\\r]", "").replace('\\', '/');
			for (String part : path.split("/")) {
				if (part.equals("..")) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Looks up a public no-argument WebView method by name and calls it; a null WebView, a missing
	 * method or a throwing call all end quietly. Used to pause and resume the WebView with the
	 * activity.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Reflection failures are ignored.
			} catch (IllegalAccessException e) {
				// Reflection failures are ignored.
			} catch (InvocationTargetException e) {
				// Reflection failures are ignored.
			}
		}
	}


	/**
	 * Shows progress by replacing the refresh action with an indeterminate layout; onPageFinished
	 * clears the action view again. Does nothing before the menu exists, which is why
	 * onCreateOptionsMenu checks isLoading.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html77028_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
 
		// Resolved only while still -1, so a value already set is kept.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolveTheme(this);
		}

		setToolbarTitle(com.seldatra.pantun.R.string.Html77028_activity_title);
		
		// Initialize the WebView
		android.webkit.CookieSyncManager.createInstance(this);
		webView = findViewById(com.seldatra.pantun.R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies exist only from API 21; compatibility mode
        // lets a secure page still load some plain-http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugin state is set only from API 8 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        

        // Each download becomes a view intent with the reported MIME type; if no app takes it,
        // ExternalLinkOpener gets the plain URL.
        webView.setDownloadListener(new DownloadListener() {

           @Override
           public void onDownloadStart(String url, String userAgent,
                           String contentDisposition, String mimetype,
                           long contentLength) {
        	   Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimetype);

					try {
						Html77028.this.startActivity(i);
					} catch (ActivityNotFoundException e) {
						ExternalLinkOpener.openUrl(webView.getContext(), url);
					}
           }
        });
        
        // Check for any passed parameters 
        String page = "";
		// The extra may be missing, which makes page null; the check below covers both null and
		// empty.
		Intent starter = getIntent();
		if (starter != null) {
			page = starter.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");
		}
       	 
        if (page != null && !page.equals("") && isAssetPage("file:///android_asset/" + "Html77028" + page)) {
	        // In android, 3 slashes means there is no host component. We expect page
	        // to start with a slash already (e.g., "/page.html").
	        String url = "file:///android_asset/" + "Html77028" + page;
	        webView.loadUrl(url);
        } else if (savedInstanceState != null) {
	        // Brings back the page history that onSaveInstanceState stored.
	        webView.restoreState(savedInstanceState);
        } else {
	        webView.loadUrl(getString(com.seldatra.pantun.R.string.Html77028_webview_content));
        }

		// Initialize our ads
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.seldatra.pantun.R.menu.webview_options_menu, menu);
		// Kept so the WebClient callbacks can swap the refresh item's progress view.
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when no earlier page remains does the
        // default key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())  {
            webView.goBack();
        	return true;
        } else {
        	return super.onKeyDown(keyCode, event);        	
        }
	}	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh counts as handled even when there is no WebView; other items go to super.
		boolean handled = true;

        switch(item.getItemId()) {

        case R.id.refresh:
        	if (webView != null) {
        		webView.reload();
        	}
        	break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
        }

        return handled;
	}	


	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
	    invokeWebViewMethod("onPause");
	    android.webkit.CookieSyncManager.getInstance().stopSync();
}	


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Grants only if there is at least one result and every result is granted; an empty array,
		// as from a cancelled request, counts as a denial. The false third argument tells the
		// WebView not to remember the answer. With nothing pending, control falls through to
		// default so super gets the result.
		case 1: {
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean granted = false;
				
				if (grantResults.length > 0) {
					granted = true;

					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}

				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}

			// No pending geolocation request: fall through to the default handling.
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
	}	


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// super saves the views' state, and the WebView adds its page history.
		super.onSaveInstanceState(outState);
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
		// onCreate looks up R.id.webView1 in this layout, so the layout must contain it.
		setContentView(com.seldatra.pantun.R.layout.webview_main);
	}


	/**
	 * Handles page requests that need the user or more room: database quota growth and geolocation
	 * prompts.
	 */
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Always grants twice the estimated size; an estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override	
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final android.webkit.GeolocationPermissions.Callback callback) {
			// Disabled means instant denial; if both permissions are already held, the origin is
			// allowed at once. Otherwise the callback is stored and permissions are requested,
			// first through a rationale dialog if the system asks for one, and
			// onRequestPermissionsResult gives the answer.
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html77028.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html77028.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Html77028.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html77028.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String rationale = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener =
							new DialogInterface.OnClickListener() {
								// OK requests both permissions under code 1; Cancel denies the
								// stored origin right away.
								public void onClick(DialogInterface dlgInterface, int id) {
									switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html77028.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE: {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
									}
								}
							};

							DialogInterface.OnCancelListener cancelListener =
								new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dlgInterface) {
									// Dismissing the dialog without a button is treated as a
									// denial too.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};

							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Html77028.this);
							builder.setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
							builder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html77028.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	
	/**
	 * Routes each navigation; lastUrl keeps the last URL handled so an about:blank load can be
	 * traced back to it.
	 */
	private final class WebClient extends WebViewClient {
		String lastUrl = "";


		/**
		 * Records the URL first, then starts the intent; returns true only if the activity
		 * started. Any failure shows errorMessage as a toast unless it is 0.
		 */
		private boolean launchIntent(String action, Uri url, int errorMessage) {
			lastUrl = url.toString();
			boolean handled = false;

			try {
				Intent intent = new Intent(action, url);
				Html77028.this.startActivity(intent);
				handled = true;
			} catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}

			return handled;
		}


		// API 24+ variant that receives a WebResourceRequest.
		@TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used from API 24; sends the request URL straight to handleUrl with no empty check.
            return handleUrl(view, request.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;

			// A null or empty URL is consumed, so nothing loads, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				handled = true;
			} else {
                Uri uri = Uri.parse(url);
                handled = handleUrl(view, uri);
			}

			return handled;
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
															String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		
		/**
		 * Returns true when the navigation is consumed here and false to let the WebView load it.
		 * Checks run in a fixed order: app links, then tel, mailto, geo, market and vnd.youtube,
		 * each sent as an intent, then openExternally, the asset webkit folder, about:blank, and
		 * finally ordinary loading.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			boolean handled = true;
			String scheme = url.getScheme();
            String fullUrl = url.toString();

			// App links are consumed whether or not opening works; a failure only shows a toast
			// with the display URL.
			if (UriUtils.isAppLink(url)) {
				if (! ExternalLinkOpener.openAppLink(Html77028.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url.toString();
			} else if ("tel".equals(scheme)) {
				// Phone call
				launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(url, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				// Email
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				// Map location
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// Google Play Store URL
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube video
				launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url), R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				// Kept outside the try so the error toast can name the converted URI if conversion
				// worked before opening failed.
				Uri intentUri = null;
				
				// Non-local URLs go to an outside app and are consumed; local ones still load in
				// the WebView. A missing app gives its own toast, and any other error shows a
				// failure toast naming the best URL known.
				try {
					// Web URL - open it outside the WebView.
					if (! UriUtils.isLocalUrl(url)) {
						intentUri = IntentFactory.createIntent(url);
						String intentUriString = intentUri.toString();

						try {
		            		ExternalLinkOpener.openUrl(view.getContext(), intentUriString);
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = intentUriString;
					} else {
						lastUrl = fullUrl;
						handled = false;
					}
				} catch (Exception ex) {
					if (UriUtils.isLocalUrl(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
						lastUrl = fullUrl;
					} else {
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = intentUri.toString();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
							lastUrl = fullUrl;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(fullUrl)) {
				// This asset folder URL loads normally and leaves lastUrl unchanged.
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(fullUrl)) {
				// If the previous URL had a handed-off scheme or "andromo", handleUrl runs on it
				// again; otherwise lastUrl reloads in the WebView. After "tel:123", for example,
				// about:blank opens the dialer again. Both paths are consumed.
				Uri previousUri = Uri.parse(lastUrl);
				String lastScheme = "";

				if (previousUri != null) {
					lastScheme = previousUri.getScheme();
				}

				boolean supported = false;

				if ("andromo".equals(lastScheme)) {
					supported = true;
				} else if ("tel".equals(lastScheme)) {
					supported = true;
				} else if ("mailto".equals(lastScheme)) {
					supported = true;
				} else if ("geo".equals(lastScheme)) {
					supported = true;
				} else if ("market".equals(lastScheme)) {
					supported = true;
				} else if ("vnd.youtube".equals(lastScheme)) {
					supported = true;
				}

				if (supported) {
					handleUrl(view, previousUri);
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				// If it's a regular link, then let the WebView handle it normally.
				lastUrl = fullUrl;
				handled = false;
			}

			return handled;
		}


		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and restores the refresh icon, then syncs cookies to
			// storage.
			isLoading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			android.webkit.CookieSyncManager.getInstance().sync();
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks the load so a menu created during it still shows progress.
			isLoading = true;
			showLoadingIndicator();
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		}
	} 
}
