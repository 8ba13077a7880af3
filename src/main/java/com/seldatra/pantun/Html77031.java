/*
 * Hosts a WebView that shows bundled or configured HTML inside a toolbar screen, and handles link
 * clicks, location prompts, downloads and back-key navigation for it. onCreate configures the
 * view, installs ChromeClient and WebClient, and loads one of three things: an asset page named by
 * an intent extra, the saved WebView state, or a URL taken from a string resource. WebClient keeps
 * the last handled URL in lastUrl and sends special schemes to other apps as intents. ChromeClient
 * keeps a pending location answer in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers it. The loading flag and refreshItem are shared by the page callbacks and the options
 * menu, so a menu created during a load still shows the spinner.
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

public class Html77031 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * These are requested together under request code 1, and onRequestPermissionsResult counts the
     * request as a success only if every entry in this array was granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    int themeResId = -1;
    private int lastState = -1;
    /**
     * When true, handleUrl sends links for which UriUtils.isLocalUrl returns false out of the
     * WebView. With the false default, those links fall through and load in place.
     */
    private boolean externalLinksEnabled = false;


    /**
     * onPageStarted sets this to true and onPageFinished sets it back to false.
     * onCreateOptionsMenu reads it so that a menu inflated during a load starts with the spinner.
     */
    private boolean loading = false;


    /**
     * Controls both the WebView geolocation setting in onCreate and ChromeClient's prompt
     * handling. While it is false, every origin that asks for location is refused.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the pending answer for a location prompt while the permission request or the rationale
     * dialog is open. onRequestPermissionsResult clears it after invoking it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown by the call is ignored, and nothing happens while
     * webView is still null.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try {
                //noinspection JavaReflectionMemberAccess
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (InvocationTargetException e) {
                // Do nothing
            }
        }
    }




    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the site's estimated size, whatever the current usage. For example, an
            // estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html77031.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html77031.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already granted, so the origin is allowed at
                    // once. The third argument is false, so the WebView does not keep this
                    // decision.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the permission result callback does not
                    // receive these values and has to answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If neither permission needs a rationale, the request goes straight to the
                    // system. Otherwise an explanation dialog is shown first, and its OK button
                    // makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html77031.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html77031.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html77031.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html77031.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelling the dialog refuses location without asking
                                        // the system for the permission.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Closing the dialog with back or an outside touch counts as a
                                // refusal as well.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.app.AlertDialog.Builder(Html77031.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }



    /**
     * Decides which navigations stay inside the WebView, records the last URL, and starts and
     * stops the refresh spinner.
     */
    private final class WebClient extends WebViewClient
    {
        /**
         * The most recent URL this client handled or allowed. An about:blank navigation reloads it
         * or dispatches it again.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon)
        {
            loading = true;
            // Shows the spinner only if the menu already exists; otherwise onCreateOptionsMenu
            // starts it later from the loading flag.
            startRefreshAnimation();



        }

        @Override
        public void onPageFinished(WebView view, String pageUrl)
        {
            loading = false;
            if (refreshItem != null)
            {
                // Clearing the action view brings back the plain refresh icon.
                refreshItem.setActionView(null);
            }

            // Flushes in-memory cookies to storage each time a page finishes.
            CookieSyncManager.getInstance().sync();



        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is swallowed: returning true blocks the load, and lastUrl takes
            // that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the WebView calls this overload. Both overloads share handleUrl.
            return handleUrl(view, request.getUrl());
        }

        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme(), urlStr = url.toString();
            boolean ret;
            if (UriUtils.isAppLink(url)) {
                if (!ExternalLinkOpener.openAppLink(Html77031.this, url))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                // The link is consumed even if opening it failed; the toast is the only feedback.
                ret = true;
                lastUrl = url.toString();
            } else if ("tel".equals(scheme)) {
                // phone link
                launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(url, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.dialer_not_available);
                // The result of launchIntent is not checked; the link is consumed either way.
                ret = true;
            } else if ("mailto".equals(scheme)) {
                // email link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_email_clients_configured);
                ret = true;
            } else if ("geo".equals(scheme)) {
                // map link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url, IntentFactory.BASE_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.TRIM), R.string.no_app_found_to_open_map_location);
                ret = true;
            } else if ("market".equals(scheme)) {
                // market link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url, IntentFactory.MARKET_FLAGS | IntentFactory.KEEP_QUERY | IntentFactory.ENCODE_FRAGMENT | IntentFactory.TRIM), R.string.no_app_found_to_open_market_link);
                ret = true;
            } else if ("vnd.youtube".equals(scheme)) {
                // youtube link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(url), R.string.no_app_found_to_open_url);
                ret = true;
            } else if (externalLinksEnabled) {
                // Links not handled inside the WebView are opened in an external app.
                Uri urlToOpenUri = null;
                String urlToOpen = null;
                try {
                    // Even with external links on, local URLs still load inside the WebView.
                    if (UriUtils.isLocalUrl(url)) {
                        ret = false;
                        lastUrl = urlStr;
                        return ret;
                    } else {
                        urlToOpenUri = IntentFactory.createIntent(url);
                        urlToOpen = urlToOpenUri.toString();

                        try
                        {
                            ExternalLinkOpener.openUrl(view.getContext(), urlToOpen);
                        } catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        ret = true;
                        lastUrl = urlToOpen;
                    }
                } catch (Exception e) {
                    // Any exception while converting or opening the URL still consumes the link.
                    // The toast shows the original URL if it is local, the converted URL if
                    // conversion had finished, and the original URL otherwise.
                    ret = true;

                    if (UriUtils.isLocalUrl(url)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    } else if (urlToOpenUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(urlToOpenUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlToOpen;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                // This exact asset directory URL loads in place and leaves lastUrl unchanged.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // A blank page replays the previously requested URL.
                Uri prevUri = Uri.parse(lastUrl);
                // These are the schemes that handleUrl sends to other apps. Passing a previous URL
                // with one of them back through handleUrl launches the intent again, instead of
                // having the WebView load it.
                boolean prevUriIsSpecial;
                if (prevUri == null) {
                    prevUriIsSpecial = false;
                } else {
                    String prevUriScheme = prevUri.getScheme();
                    prevUriIsSpecial = "andromo".equals(prevUriScheme) || "tel".equals(prevUriScheme) || "mailto".equals(prevUriScheme) || "geo".equals(prevUriScheme) || "market".equals(prevUriScheme) || "vnd.youtube".equals(prevUriScheme);
                }

                if (prevUriIsSpecial) {
                    handleUrl(view, prevUri);
                } else {
                    // An ordinary previous URL is loaded again in place of the blank page. lastUrl
                    // starts out as an empty string.
                    view.loadUrl(lastUrl);
                }

                ret = true;
            } else {
                // The default case: a plain navigation inside the WebView, remembered here for
                // later about:blank replays.
                lastUrl = urlStr;
                ret = false;
            }
            return ret;
        }

        /**
         * Records the URI in lastUrl before trying, so even a failed launch can be replayed. If
         * startActivity throws, for example ActivityNotFoundException when no dialer exists, it
         * returns false and shows errMsgId unless that is 0.
         */
        private boolean launchIntent(String action, Uri uri, int errMsgId) {
            boolean ret;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                ret = true;
            } catch (Exception e) {
                ret = false;
                if (errMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return ret;
        }
    }


    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean ret = true;

        switch (item.getItemId())
        {

            // The reload button; any other id is passed to the parent class.
            case R.id.refresh:
                if (webView != null)
                    webView.reload();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's own processing together with the activity. onResume reverses this
        // and the cookie sync stop.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html77031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {



        super.onStop();
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /* Handle Custom Theme */
        if (themeResId == -1)
            themeResId = ThemeResolver.resolveTheme(this);

        setToolbarTitle(R.string.Html77031_activity_title);



        // Must run before any CookieSyncManager.getInstance call, which throws
        // IllegalStateException until an instance exists. onPause, onResume and onPageFinished all
        // depend on this.
        CookieSyncManager.createInstance(this);
        // The layout set by setContentView() must contain R.id.webView1; the rest of the class
        // uses webView without null checks.
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory.
        webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, secure pages may load some insecure subresources, and the next
            // line lets this WebView accept third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden while built-in zooming is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to an app that can view the URL with its MIME type. If no such app
        // exists, the URL goes to ExternalLinkOpener instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    ExternalLinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent myIntent = getIntent();
        if (myIntent != null) {
            navigationPage = myIntent.getStringExtra("com.seldatra.pantun.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String contentUrl = "file:///android_asset/Html77031" + navigationPage;
            webView.loadUrl(contentUrl);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html77031_webview_content));
        }
        /* Handle Ads */
        findViewById(R.id.contentAdLayout);
        AdLoader.load();


    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 1 matches the location request made by ChromeClient. If no prompt is pending,
        // control falls through to the default branch.
        switch (requestCode) {
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    // An empty results array, which Android delivers when the request is
                    // interrupted, counts as a denial; otherwise every entry must be granted.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Cleared so that a later result cannot answer the same prompt a second time.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back moves through the WebView history first. Only when that history is exhausted does
        // the key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreate, which is used only when the intent carries no
        // NAVIGATION_PAGE extra.
        webView.saveState(outState);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a page load that began before the menu existed.
        if (loading)
        {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
}
