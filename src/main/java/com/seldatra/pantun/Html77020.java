/*
 * Shows a bundled HTML page in a toolbar activity's WebView, picking the start page from an intent
 * extra, then saved state, then a string resource. A nested WebViewClient routes every navigation:
 * app links and the tel, mailto, geo, market and vnd.youtube schemes go to other apps through
 * intents, and other URLs load in place. It records the last routed URL so that an about:blank
 * navigation can replay it. A nested WebChromeClient answers storage quota and geolocation
 * prompts, parking a geolocation callback in fields until onRequestPermissionsResult delivers the
 * runtime permission answer. Lifecycle callbacks pause and resume the WebView and cookie syncing,
 * and the refresh item shows a progress view while pageLoading is true.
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

public class Html77020 extends AndromoActivity {
    /**
     * Assigned in onCreate; invokeWebViewMethod and the refresh item check it for null, but
     * onKeyDown and onSaveInstanceState assume it is already set.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateRefreshIcon and onPageFinished
     * both check it before touching the action view.
     */
    MenuItem refreshMenuItem;

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Fine and coarse location are always requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once per instance.
     */
    int themeResId = -1;
    private int savedPosition = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current view. A null view does nothing, and a missing method, an access failure or an
     * exception thrown inside the method is swallowed.
     */
    private void invokeWebViewMethod(String name) {
        if (webView == null) {
            return;
        }
        try {
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
        } catch (NoSuchMethodException e1) {
            // Ignore
        } catch (IllegalAccessException e1) {
            // Ignore
        } catch (InvocationTargetException e1) {
            // Ignore
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html77020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * When true, links outside the special schemes that are not local are handed to an external
     * opener instead of loading in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether geolocation prompts can
     * ever be granted.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation request while the rationale dialog or the system permission dialog is
     * open, because those paths answer through these fields rather than through the original
     * parameters.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Marks the refresh item while a page is loading
    protected final void updateRefreshIcon() {
        // onPageFinished undoes this by setting the action view back to null, which restores the
        // normal refresh icon.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            // ThemeResolver supplies the theme only when none was set, so a value assigned before
            // onCreate is kept.
            themeResId = ThemeResolver.resolveTheme(this);
        }
        setToolbarTitle(R.string.Html77020_activity_title);
        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage databases live under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content runs in compatibility mode and this view accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The plugin state is set only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With zoomEnabled, pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView: the URL and MIME type go to any activity
        // handling ACTION_VIEW, and if none matches, the external opener gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException exception) {
                    ExternalLinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent resultIntent = getIntent();
        if (resultIntent != null) {
            url = resultIntent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");

        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html77020" + url;
            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);

        } else {
            // A fresh launch with no extra and no saved state loads the page named by the string
            // resource.
            webView.loadUrl(getString(R.string.Html77020_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseId, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted at twice the estimated size, for example a 5 MB
            // estimate gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The second argument to invoke grants or denies access, and the third, false, stops
            // the WebView from remembering the decision.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);

            } else {
                // Only when both location permissions are already held is access granted at once.
                if (ContextCompat.checkSelfPermission(Html77020.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html77020.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system says an explanation is due, a dialog comes first: OK starts
                    // the permission request, while Cancel or dismissing it denies the pending
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html77020.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html77020.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html77020.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Html77020.this);
                        dialog.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // Without a rationale to show, the permission request starts directly and
                        // its answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html77020.this, locationPermissions, 1);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Access is granted only if the results are non-empty and every entry is granted,
                // so an interrupted request with an empty array denies. The fields are then
                // cleared so that one request is answered only once. With nothing pending there is
                // no break, and control falls through to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allowed = false;
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Last URL routed through handleUrl or launchIntent, replayed when an about:blank
         * navigation arrives.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URL itself, because another app took it
         * or it was replayed, and false to let the WebView load it. Checks run in order: app
         * links, the fixed schemes, openExternally, the webkit asset folder, about:blank, and
         * finally loading in place.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            boolean result = true;
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // An app link is never loaded in the WebView, even when opening it fails and only the
            // toast appears.
            if (UriUtils.isAppLink(uri)) {
                if (!ExternalLinkOpener.openAppLink(Html77020.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // Each fixed scheme goes through launchIntent with its own action and error
                // message, and the IntentFactory flags choose how the URI is rebuilt for that
                // scheme.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);

            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);

            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);

            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri), R.string.no_app_found_to_open_url);

            } else if (openExternally) {
                Uri intentUri = null;
                try {
                    // Local URLs still load in the view here. In the catch block, the toast names
                    // the original URI for local URLs, the rebuilt intentUri if it was created
                    // before the failure, and otherwise the original URI.
                    if (!UriUtils.isLocalUrl(uri)) {
                        intentUri = IntentFactory.createIntent(uri);
                        String url = intentUri.toString();
                        try {
                            ExternalLinkOpener.openUrl(webView.getContext(), url);
                            lastUrl = url;
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                    } else {
                        lastUrl = urlString;
                        result = false;
                    }
                } catch (Exception e) {
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;

                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri.toString();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                result = false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = lastUri != null ? lastUri.getScheme() : null;
                boolean lastIntentHidden = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
                if (lastIntentHidden) {
                    handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
            } else {
                // Every other URL loads in place and becomes the new lastUrl.
                lastUrl = urlString;
                result = false;
            }
            return result;
        }

        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            boolean result = false;
            // lastUrl is recorded before launching so that an about:blank replay works even when
            // no app could handle the intent.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception inner) {
                // Any failure to start the activity becomes a toast, unless errorMessage is 0, in
                // which case it is silent.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The refresh item may still be null here, and onCreateOptionsMenu re-applies the
            // progress view in that case.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(null);
            }
            // Cookies are pushed to storage after every finished page, not only when the activity
            // pauses.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String resource) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl unchanged.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 on, this overload handles navigation and passes the request's Uri to the
            // same handleUrl routing.
            return handleUrl(view, request.getUrl());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the progress view is
        // applied here if a load is still running.
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // The refresh item counts as handled even when there is no WebView to reload.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and the activity handles the key only when there
        // is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here pairs with the restart in onResume.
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history goes into the same bundle that onCreate passes to restoreState when
        // no navigation page is given.
        webView.saveState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

}
