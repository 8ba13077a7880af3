/*
 * Shows bundled HTML pages in a WebView and decides, for each link, whether the WebView loads it
 * or another app opens it. onCreate configures the WebView, installs UrlOverrideClient for
 * navigation and page events and GeolocationChromeClient for location prompts, then loads a page.
 * The page comes from an intent extra, from saved state, or from a string resource. The loading
 * flag and refreshMenuItem are shared by the page callbacks and menu creation, so a progress
 * spinner can be shown whichever happens first. A pending geolocation callback and origin carry a
 * page's location request across the runtime permission request to onRequestPermissionsResult.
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

public class Html77030 extends AndromoActivity {
	/**
	 * Assigned in onCreate. The download listener, the refresh item, the back key and state saving
	 * all act on this one view.
	 */
	WebView webView;
	private int pendingState = -1;
	
	int themeResId = -1;
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the fixed key "material".
		return activityHelper.isReachable(this, "material");
	}
	
	/**
	 * As initialised here, false makes handleUrl keep ordinary links inside this WebView rather
	 * than sending them out.
	 */
	private boolean openExternalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished. onCreateOptionsMenu reads it because the menu
	 * may be built after a page has already started, when showLoadingIndicator had no item to
	 * change.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every page prompt is answered with
	 * a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html77030_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * handleUrl returns false when the WebView should load a link and true when this client has
     * dealt with it. lastUrl remembers the latest link so that a later about:blank load can replay
     * it.
     */
    private final class UrlOverrideClient extends WebViewClient {
        String lastUrl = "";
        
        /**
         * lastUrl is set before the attempt, so it records the link even when no app can take it.
         * Any exception is caught and, if noMatchStringId is not 0, shown as a short toast. Every
         * caller ignores the returned flag.
         */
        private boolean startActivityForUri(String action, Uri uri, int noMatchStringId) {
            boolean success = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                if (noMatchStringId != 0) {
                    Toast.makeText(getApplicationContext(), noMatchStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }
        
        /**
         * Schemes are tested in a fixed order: app links first, then tel, mailto, geo, market and
         * vnd.youtube, each of which goes to another app. All of those branches leave handled
         * true. Every other link falls through to the openExternalLinks choice.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = true;
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!ExternalLinkOpener.openAppLink(Html77030.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the dialer and does not place the call. Only the tel
                // and market branches add ENCODE_FRAGMENT, and only market uses MARKET_FLAGS
                // instead of BASE_FLAGS.
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.createIntent(uri), R.string.no_app_found_to_open_url);
            } else {
                // A non-local URI is rebuilt by IntentFactory, opened outside the app and handled.
                // A URI that UriUtils.isLocalUrl accepts stays in the WebView with handled false.
                if (openExternalLinks) {
                    Uri createdUri = null;
                    String url = null;
                    try {
                        if (!UriUtils.isLocalUrl(uri)) {
                            createdUri = IntentFactory.createIntent(uri);
                            url = createdUri.toString();
                            try {
            					ExternalLinkOpener.openUrl(view.getContext(), url);
            				} catch (ActivityNotFoundException e) {
            					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            				}
                            lastUrl = url;
                        } else {
                            lastUrl = uriString;
                            handled = false;
                        }
                    } catch (Exception e) {
                    	// createdUri shows whether the failure came before or after IntentFactory
                    	// built the outgoing URI. The toast and lastUrl then use whichever form of
                    	// the link had been reached.
                    	if (UriUtils.isLocalUrl(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        } else {
                            if (createdUri != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(createdUri)), Toast.LENGTH_SHORT).show();
                                lastUrl = url;
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                                lastUrl = uriString;
                            }
                            
                        }
                    }
                } else {
                    // The webkit asset directory itself is passed to the WebView without updating
                    // lastUrl.
                    if ("file:///android_asset/webkit/".equals(uriString)) {
                        handled = false;
                    } else if ("about:blank".equalsIgnoreCase(uriString)) {
                        // A blank page after a non-web link: hand the previous link out again or reload it
                        Uri lastUri = Uri.parse(lastUrl);
                        // Only the schemes sent to other apps, plus andromo, count as non-web. For
                        // example, if lastUrl is "tel:123", the dialer opens again; otherwise
                        // lastUrl is reloaded in the view. Either way handled stays true, so the
                        // blank page itself is not loaded.
                        boolean nonHttpScheme = false;
                        if (null != lastUri) {
                            String lastScheme = lastUri.getScheme();
                            nonHttpScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
                        }
                        if (nonHttpScheme) {
                            handleUrl(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                    } else {
                        // Any other link loads in the WebView and becomes the page that a later
                        // about:blank reloads.
                        lastUrl = uriString;
                        handled = false;
                    }
                }        
            }
            return handled;
        }
        
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean status;
            // A null or empty URL is consumed (true), so the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                status = true;
            } else {
                Uri uri = Uri.parse(url);
                status = handleUrl(view, uri);
            }
            return status;
        }
        
		@Override
        public final void onLoadResource(WebView view, String url) { }
        
		@Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (null != refreshMenuItem) {
                // Removing the action view restores the plain refresh icon that
                // showLoadingIndicator replaced.
                refreshMenuItem.setActionView(null);
            }
            // Flushes cookies to storage once the page has finished.
            CookieSyncManager.getInstance().sync();
        }
        
		@Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the indicator call so that a menu built later still knows a load is
            // running.
            loading = true;
            Html77030.this.showLoadingIndicator();
        }
        
		@Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
        
        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
        
		@Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request to the default handling, so no response is replaced.
            return super.shouldInterceptRequest(view, url);
        }
    }
	
	/**
	 * A location request is denied outright while geolocationEnabled is false, and granted at once
	 * when both location permissions are held. Otherwise it is parked in the pending fields while
	 * the permissions are requested, sometimes after a rationale dialog. The third invoke argument
	 * false stops WebView from remembering the answer, so each new prompt runs this again.
	 */
	private final class GeolocationChromeClient extends WebChromeClient {
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html77030.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html77030.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// A single slot: a second prompt arriving before the permission result
					// replaces the first.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html77030.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html77030.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
				        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton)
							        {
							            case DialogInterface.BUTTON_POSITIVE:
							            	// Request code 1 is the one onRequestPermissionsResult
							            	// matches.
							            	ActivityCompat.requestPermissions(Html77030.this, locationPermissions, 1);
							                break;
							            case DialogInterface.BUTTON_NEGATIVE:
							            	// Declining the rationale answers the page with a
							            	// denial without asking the system.
							            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							                break;
							        }
							}
				        };
				        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
				            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
				        };
						new android.app.AlertDialog.Builder(Html77030.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setNegativeButton(android.R.string.cancel, clickListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					}
					else {
						ActivityCompat.requestPermissions(Html77030.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB sets the quota to
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
	/**
	 * Both permissions are requested together, and the result counts as granted only if every
	 * entry is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String name) {
		if (null != webView) {
			try {
				// getMethod finds only public methods, and the lookup asks for one with no
				// parameters; here it is used for onPause and onResume.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Null until onCreateOptionsMenu runs, which is why every user checks it first.
	 */
	MenuItem refreshMenuItem;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means no theme has been resolved yet.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolveTheme(this);
		}
		setToolbarTitle(R.string.Html77030_activity_title);
		// The getInstance calls in onPageFinished, onPause and onResume need this instance to have
		// been created first.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlOverrideClient());
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so "com.seldatra.pantun" gives
		// "/data/data/com.seldatra.pantun/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and the third-party cookie setting exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		// Built-in zoom, pinch support, overview mode and wide viewport follow zoomEnabled, while
		// the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
				// First offers the file to an app registered for its MIME type. If none exists,
				// the URL is opened as a plain link instead.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					ExternalLinkOpener.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// The order of choice is a non-empty NAVIGATION_PAGE extra, then saved WebView state, then
		// the default URL resource. Because the extra is checked first, a recreated activity whose
		// intent still carries it reloads that page rather than restoring state.
		String navigationPage = "";
		Intent commandIntent = getIntent();
		if (commandIntent != null) {
			navigationPage = commandIntent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			final String url = "file:///android_asset/Html77030" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html77030_webview_content));
		}
		findViewById(R.id.contentAdLayout);
		
		
		AdLoader.load();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Catches a page that started loading before the menu existed.
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first walks the WebView history. Only when there is none does the key reach the
        // activity, so onBackPressed runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (null != webView) {
					webView.reload();
				}
				// Reports the item as handled even when there is no view to reload.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses WebView work and stops cookie syncing; onResume undoes both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    	case 1: {
	    		// If no request is pending, control falls through to the default case and the base
	    		// class handles the result.
	    		if (pendingGeoCallback != null && pendingGeoOrigin != null) {
	    			boolean granted = false;
		    		// Granted only when at least one result exists and all are PERMISSION_GRANTED,
		    		// so an empty array counts as a denial.
		    		if (grantResults.length > 0) {
		    			granted = true;
			    		for (int grantResult : grantResults) {
			    			if (grantResult != PackageManager.PERMISSION_GRANTED) {
			    				granted = false;
			    				break;
			    			}
			    		}
		    		}
		        	pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		        	// Clearing the pair means a repeated result for code 1 is passed on to the
		        	// base class.
		        	pendingGeoCallback = null;
		        	pendingGeoOrigin = null;
		        	break;
	    		}
	    	}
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
	    // Pairs with restoreState in onCreate, which uses it only when no navigation page is
	    // requested.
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
		setContentView(R.layout.webview_main);
	}
	
	protected final void showLoadingIndicator() {
		if (null != refreshMenuItem) {
			// Swaps the refresh icon for an indeterminate progress view until onPageFinished
			// clears it.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
}
