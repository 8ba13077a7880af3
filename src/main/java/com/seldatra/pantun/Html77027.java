/*
 * Shows one WebView screen whose first page comes from one of three sources, checked in order: a
 * bundled asset page named by an intent extra, page history saved in the Bundle, or a URL taken
 * from a string resource. PageViewClient decides for each navigation whether the WebView loads it
 * or another app receives it, and it records the result in lastUrl. It also sets the shared
 * loading flag and swaps the refresh menu item for a progress spinner. PermissionChromeClient
 * answers geolocation prompts, holding the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult reports the runtime permission outcome under
 * request code 1. The lifecycle methods pass pause and resume on to the WebView and stop or start
 * cookie syncing.
 */
package com.seldatra.pantun;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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

public class Html77027 extends AndromoActivity
{
	/**
	 * A value of -1 means no theme has been resolved yet, and onCreate asks ThemeResolver only in
	 * that case.
	 */
	int themeResId = -1;

    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null before touching it.
     */
    MenuItem refreshItem;

    private int pendingState = -1;
    private boolean externalLinks = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built while a page is still loading starts out with the spinner.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling in
     * PermissionChromeClient. While it is false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag that drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, the code that onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static ActivityHelper helper = new ActivityHelper();

    /**
     * Set only when a geolocation prompt must wait for the runtime permission answer.
     * onRequestPermissionsResult invokes the callback and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name; failures are ignored.
	private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds public methods, inherited ones included. If the name is missing,
                // the catch blocks swallow the exception and the call does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
	}

    protected final void refreshMenuItem()
    {
        if (refreshItem != null)
        {
            // Replaces the refresh icon with an indeterminate progress layout. onPageFinished sets
            // the action view back to null to restore the icon.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

	@Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


	@Override
	protected boolean isDetailActivity()
    {
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }
	
	@Override
	protected boolean isToolbarEnabled()
    {
		return true;
	}

	@Override
	public void onBackPressed()
    {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The theme is resolved only once, so a value already set before onCreate is kept.
        if (themeResId == -1)
        {
        	themeResId = ThemeResolver.resolveTheme(this);
        }

        setToolbarTitle(R.string.Html77027_activity_title);
        
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, because getInstance throws IllegalStateException when no instance has
        // been created.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, so it lies inside this app's own
        // data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These two settings exist only from Lollipop onward. Mixed content is allowed in
        // compatibility mode, and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // When zoomEnabled is true, pinch zoom works but the on-screen zoom buttons stay hidden,
        // and pages use a wide viewport zoomed out to fit. When it is false, all of these are
        // turned off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view its URL and MIME type. If no such activity
        // exists, the URL goes to ExternalLinkOpener instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    ExternalLinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
        	page = intent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so both null and empty mean that
        // no page was asked for.
        if (page != null && !page.equals(""))
        {
            String url = "file:///android_asset/Html77027" + page;
            webView.loadUrl(url);
        }
        else
        {
            // Saved history is used only when no page extra was given, so an explicit page always
            // wins over restored state.
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Html77027_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        AdLoader.load();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.seldatra.pantun.R.menu.webview_options_menu, menu);
        // The item is kept so that the page callbacks can switch it between the spinner and the
        // normal icon.
        refreshItem = menu.findItem(com.seldatra.pantun.R.id.refresh);
        if (loading)
        {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy()
    {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean intercepted = false;
		// The back key first walks back through the WebView's history. Only when there is no
		// history left does the key go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
			webView.goBack();
			intercepted = true;
		}
		if (!intercepted)
        {
			intercepted = super.onKeyDown(keyCode, event);
		}
		return intercepted;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        switch (item.getItemId())
        {
            case com.seldatra.pantun.R.id.refresh:
                if (webView != null)
                {
                    // Reloading fires onPageStarted again, which turns the spinner on.
                    webView.reload();
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

	@Override
	protected void onPause()
    {
		super.onPause();
        // The WebView is paused through reflection, and then cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            // Matches the request code used in PermissionChromeClient. If no callback is waiting,
            // the break inside the if is not reached, so control falls through to default and the
            // superclass gets the result.
            case 1:
            {
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    // Starts false, so an empty grantResults array, as from an interrupted
                    // request, counts as a denial. For example, {GRANTED, DENIED} gives false, and
                    // {GRANTED, GRANTED} gives true.
                    boolean allGranted = false;
                    if (grantResults.length > 0)
                    {
                        allGranted = true;
                        for (int grantResult : grantResults)
                        {
                            if (grantResult != PackageManager.PERMISSION_GRANTED)
                            {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    // The answer is passed with retain set to false, so the WebView will ask again
                    // next time. Clearing both fields afterwards keeps a later result from
                    // invoking a callback that has already been answered.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

	@Override
	protected void onResume()
    {
		super.onResume();
        invokeWebViewMethod("onResume");

        // Resumes cookie syncing, which onPause stopped.
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		// super saves the views' state, and the WebView adds its page history, which onCreate
		// later passes to restoreState.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
    {
        super.onStart();
    }
	
	@Override
	protected void onStop()
    {
        super.onStop();
    }
    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.webView1, because onCreate looks it up and uses it without
        // a null check.
        setContentView(com.seldatra.pantun.R.layout.webview_main);
    }

    private final class PageViewClient extends WebViewClient
    {
        /**
         * Holds the most recent URL that was loaded, launched or attempted. The about:blank branch
         * of handleUrl reads it to replay that navigation.
         */
        String lastUrl = "";

		/**
		 * Returns true when the WebView must not load the URI itself, because it was handed to an
		 * app or dropped, and false to let the WebView load it. The checks run in order, so app
		 * links and the special schemes are routed even when externalLinks is off.
		 */
		private boolean handleUrl(WebView view, Uri uri)
        {
			String scheme = uri.getScheme();
            boolean handled = true;
            String uriString = uri.toString();
            // An app link goes to ExternalLinkOpener.openAppLink. If that returns false a toast is
            // shown, but handled stays true either way, so the WebView never loads it.
            if (UriUtils.isAppLink(uri))
            {
                if (!ExternalLinkOpener.openAppLink(Html77027.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in. It does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme))
            {
                // This is the only scheme passed to IntentFactory without a flags argument.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri), R.string.no_app_found_to_open_url);
            }
            else if (externalLinks)
            {
                // These are declared outside the try so the catch block can tell whether the
                // failure came before or after intentUri was built. It then reports the
                // rewritten URI when one exists, and the incoming one otherwise.
                Uri intentUri = null;
                String intentUriString = null;
                try
                {
                    // Even in external-links mode, local URLs stay in the WebView. Any other URL
                    // is opened outside the app and the WebView keeps its current page.
                    if (UriUtils.isLocalUrl(uri))
                    {
                        handled = false;
                        this.lastUrl = uriString;
                    }
                    else
                    {
                        intentUri = IntentFactory.createIntent(uri);
                        intentUriString = intentUri.toString();
                        try
                        {
                            ExternalLinkOpener.openUrl(view.getContext(), intentUriString);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // Catching ActivityNotFoundException here means lastUrl is still
                            // updated after the toast. Any other exception skips the next line and
                            // reaches the outer catch.
                            Toast.makeText(getApplicationContext(), com.seldatra.pantun.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = intentUriString;
                    }
                }
                catch (Exception  e)
                {
                    // The toast shows the rewritten URI if IntentFactory produced one, and the
                    // incoming URI otherwise. lastUrl is set from the same choice.
                    if (UriUtils.isLocalUrl(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                    }
                    else
                    {
                        if (intentUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentUriString;
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = uriString;
                        }
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(uriString))
            {
                // This exact asset URL is always left to the WebView and does not update lastUrl.
                handled = false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString))
            {
                // Replays the last requested URL when the page turns into about:blank
                Uri parsedUri = Uri.parse(this.lastUrl);
                String parsedScheme = parsedUri != null ? parsedUri.getScheme() : null;
                boolean handleManually = parsedUri != null && "andromo".equals(parsedScheme);

                if ("tel".equals(parsedScheme))
                    handleManually = true;
                else if ("mailto".equals(parsedScheme))
                    handleManually = true;
                else if ("geo".equals(parsedScheme))
                    handleManually = true;
                else if ("market".equals(parsedScheme))
                    handleManually = true;
                else if ("vnd.youtube".equals(parsedScheme))
                    handleManually = true;

                if (handleManually)
                    handleUrl(view, parsedUri);
                else
                    view.loadUrl(this.lastUrl);
            }
            else
            {
                // Any other URL loads in the WebView and becomes lastUrl.
                handled = false;
                this.lastUrl = uriString;
            }
            return handled;
		}

        /**
         * lastUrl is recorded before the launch is tried, so an about:blank replay sees it even
         * when the launch fails. An errorMessage of 0 suppresses the toast, and the method returns
         * whether startActivity succeeded.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage)
        {
            boolean launched = false;
            this.lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                launched = true;
            }
            catch (Exception e)
            {
                if (errorMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return launched;
        }

        @Override
		public final void onLoadResource(WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Clears the loading flag, restores the refresh icon and flushes cookies to storage
            // once a page has finished loading.
            loading = false;
            if (refreshItem != null)
            {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            loading = true;
            refreshMenuItem();
        }
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // On API 24 and later, the request's URI goes straight to handleUrl with no string
            // parsing.
            return this.handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean handled;
            // A null or empty URL is reported as handled, so the WebView loads nothing, and
            // lastUrl keeps that value.
            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                handled = this.handleUrl(view, uri);
            }
            else
            {
                handled = true;
                this.lastUrl = url;
            }
            return handled;
        }
	}

    private final class PermissionChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page estimated. For example, an estimate of 5 MB allows a
            // quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Access is granted at once, and not retained, only when both location permissions
                // are already held.
                if (ContextCompat.checkSelfPermission(Html77027.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html77027.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The callback and origin are stored before any request, so that either the
                    // permission result or the dialog can answer the page later.
                    Html77027.this.pendingGeoCallback = callback;
                    Html77027.this.pendingGeoOrigin = origin;

                    // When the system says no rationale is needed, the permissions are requested
                    // directly. Otherwise a dialog explains first: OK starts the request, while
                    // Cancel or dismissing it denies the page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html77027.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html77027.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        ActivityCompat.requestPermissions(Html77027.this, locationPermissions, 1);
                    }
                    else
                    {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html77027.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html77027.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelHandler)
                                .create()
                                .show();
                    }
                }
            }
            else
            {
                // With geolocation turned off, every origin is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics uses the same title string as the toolbar.
        return getString(R.string.Html77027_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
}
