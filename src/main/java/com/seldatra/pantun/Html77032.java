/*
 * Shows a bundled HTML page in a WebView and decides which links the WebView loads and which go to
 * other apps. The target page comes from a launch extra, from saved WebView state or from a
 * default string resource. UrlClient sends special schemes to intents and keeps lastUrl so that an
 * about:blank load can go back to the last real target. Its page callbacks flip the loading flag
 * that the refresh menu item reads. ChromeClient stores a geolocation callback and origin while
 * the runtime permission request is open, and onRequestPermissionsResult completes them for
 * request code 1.
 */
package com.seldatra.pantun;

import android.annotation.SuppressLint;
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

public class Html77032 extends AndromoActivity {
	
	/**
	 * Null until onCreateOptionsMenu runs; while a page loads, its action view is swapped for a
	 * progress layout and then cleared in onPageFinished.
	 */
	MenuItem refreshItem;
	WebView webView;
	int themeResId = -1;
	/**
	 * Unused; stays at -1.
	 */
	private int pendingMenuState = -1;
	
	/**
	 * Gates the branch in handleUrl that opens non-local links outside the app instead of loading
	 * them in the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted to onPageFinished, so a menu that is created during a load can still
	 * start the refresh animation.
	 */
	private boolean loading = false;
    /**
     * When false, geolocation stays off in the settings and every page prompt is denied at once.
     */
    private boolean locationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * Held only while a runtime location request is open; onRequestPermissionsResult uses it and
     * then clears it together with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String [] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
	private static ActivityHelper sharedHelper = new ActivityHelper();
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView. A missing method, an access failure or an exception thrown inside the call is
	 * ignored. Does nothing when webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
    /**
     * Sets up the WebView, its clients and its download handling, then picks the first page to
     * show. A non-empty launch extra wins over saved state, and saved state wins over the default
     * content resource.
     */
    @SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// themeResId starts at -1, so the theme is resolved only on the first create for this
		// instance.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolveTheme(this);
		}
		setToolbarTitle(R.string.Html77032_activity_title);
        // Creates the CookieSyncManager singleton, which the getInstance calls in onPageFinished,
        // onPause and onResume depend on.
        CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All zoom-related settings follow zoomEnabled; the on-screen zoom buttons stay hidden, so
		// zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to whichever app handles ACTION_VIEW for the URL and its MIME type.
        // If none is found, the URL goes to ExternalLinkOpener.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });
		// getStringExtra returns null when the extra is absent, so the check below treats null and
		// empty the same.
		String targetUrl = "";
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			targetUrl = launchIntent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");
		}
		if (targetUrl != null && !targetUrl.equals("")) {
			// The extra is appended to the asset prefix as it is; for example "/a.html" becomes
			// the prefix followed directly by "/a.html", so the extra must carry its own leading
			// slash.
			targetUrl = "file:///android_asset/Html77032" + targetUrl;
			webView.loadUrl(targetUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html77032_webview_content));
			}
	    }
		findViewById(R.id.contentAdLayout);
        AdLoader.load();
	}
	
    /**
     * Sends each navigation either to another app or back to the WebView, records the last target
     * in lastUrl, and drives the loading flag and the refresh item.
     */
    private final class UrlClient extends WebViewClient {
    	
    	/**
    	 * The last URL that handleUrl or launchIntent dealt with; the about:blank branch reloads
    	 * it or dispatches it again.
    	 */
    	String lastUrl = "";
    	
    	@Override
		public final void onLoadResource(WebView view, String url) { }
    	
    	/**
    	 * On API 24 and above the WebView calls this overload, which goes straight to handleUrl
    	 * with the request Uri.
    	 */
    	@TargetApi(Build.VERSION_CODES.N)
		@Override
    	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		return handleUrl(view, request.getUrl());
    	}
    	
    	@Override
    	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is blocked by returning true and is stored as lastUrl; anything
    		// else is parsed and sent to handleUrl.
    		if (url != null && !url.equals("")) {
    			return handleUrl(view, Uri.parse(url));
    		} else {
    			lastUrl = url;
    			return true;
    		}
    	}
    	
    	/**
    	 * Returns true when the navigation has been dealt with here and the WebView must not load
    	 * it, and false to let the WebView load it. The checks run in a fixed order: app links,
    	 * then fixed schemes, then the external-open option, then the two special URLs, and last a
    	 * plain load.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();
    		
    		if (UriUtils.isAppLink(uri)) {
    			if (!ExternalLinkOpener.openAppLink(Html77032.this, uri)) {
	                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
	            }
    			lastUrl = uri.toString();
    			return true;
    		} else if ("tel".equals(scheme)) {
    			// Each scheme branch builds its Uri through IntentFactory with its own flag set
    			// and names a message to toast if no app can take the intent. Only tel uses
    			// ACTION_DIAL.
    			launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
    			return true;
    		} else if ("mailto".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
    			return true;
    		} else if ("geo".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
    			return true;
    		} else if ("market".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
    			return true;
    		} else if ("vnd.youtube".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri), R.string.no_app_found_to_open_url);
    			return true;
    		} else if (openExternally) {
    			Uri customUri = null;
	    		try {
	    			if (!UriUtils.isLocalUrl(uri)) {
	    				customUri = IntentFactory.createIntent(uri);
	    				lastUrl = customUri.toString();
	    				try {
	    					ExternalLinkOpener.openUrl(view.getContext(), lastUrl);
	    				} catch(ActivityNotFoundException e) {
	    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    				}
	    				return true;
	    			} else {
	    				lastUrl = url;
	    				return false;
	    			}
	    		} catch(Exception ex) {
	        		if (UriUtils.isLocalUrl(uri)) {
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
	    				lastUrl = url;
	    			} else {
	    				if (customUri != null) {
	    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(customUri)), Toast.LENGTH_SHORT).show();
	    					lastUrl = customUri.toString();
	    				} else {
	    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
	    					lastUrl = url;
	    				}
	    			}
	    		}
	    		return true;
        	} else if ("file:///android_asset/webkit/".equals(url)) {
        		return false;
        	} else if ("about:blank".equalsIgnoreCase(url)) {
        		uri = Uri.parse(lastUrl);
        		boolean isLinkForDeepLinking = false;
        		if (uri != null) {
            		scheme = uri.getScheme();
            		isLinkForDeepLinking = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme);
            	}
        		if (isLinkForDeepLinking) {
        			handleUrl(view, uri);
        		} else {
        			view.loadUrl(lastUrl);
        		}
        		return true;
        	} else {
        		lastUrl = url;
        	}
    		return false;
    	}
    	
    	/**
    	 * Records the Uri in lastUrl before it tries the launch, so the about:blank branch can
    	 * replay it even when the launch fails. Any exception shows the toast unless
    	 * alertMessageId is 0. Callers ignore the boolean result.
    	 */
    	private boolean launchIntent(String action, Uri uri, int alertMessageId) {
    		boolean result = false;
    		lastUrl = uri.toString();
    		try {
    			Intent intent = new Intent(action, uri);
    			startActivity(intent);
    			result = true;
    		} catch(Exception e) {
    			if (alertMessageId != 0) {
    				Toast.makeText(getApplicationContext(), alertMessageId, Toast.LENGTH_SHORT).show();
    			}
    		}
    		return result;
    	}
    	
        /**
         * Ends the refresh animation by removing the action view and pushes cookies to storage
         * after each page.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
            	refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The refresh menu item's reload, a link click and the initial load all come through here
         * and start the animation.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
    }

    private final class ChromeClient extends WebChromeClient {
		
        /**
         * Grants twice the size the page asked for; for example, an estimate of 5 MB gives a quota
         * of 10 MB.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String dbName, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * The third argument to invoke is always false, so the answer is not retained and the page
         * will prompt again later. Requests are granted at once only when both location
         * permissions are already held.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (locationEnabled) {
                if (ContextCompat.checkSelfPermission(Html77032.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html77032.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request is shown, because the answer arrives
                    // later through onRequestPermissionsResult or the dialog listeners.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the platform says a rationale should be shown, a dialog explains it
                    // first: OK requests the permissions, while Cancel or dismissing the dialog
                    // denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html77032.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html77032.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html77032.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener =  new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Html77032.this);
                        builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                    } else {
                        // No rationale is needed, so the permission request goes straight to the
                        // system.
                        ActivityCompat.requestPermissions(Html77032.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Reloading fires onPageStarted again, which brings back the progress view.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and only leaves the activity when there is
		// no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html77032_activity_title);
	}
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Pauses the WebView through the reflective helper and stops cookie sync; onResume undoes both
     * in the same order.
     */
    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Grants the location request only if at least one result came back and every result is
     * granted. For example, granted then denied gives false. The pending pair is cleared
     * afterwards, so a later result with code 1 falls through to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = true;
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation request: falls through to the default handling
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
