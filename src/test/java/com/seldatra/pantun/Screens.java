package com.seldatra.pantun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app's eight screens, and what the tests do with them. */
final class Screens {
    /**
     * Every test loops over this list, so a screen left out here is not tested.
     */
    static final List<Class<? extends AndromoActivity>> ALL = Arrays.asList(Html77020.class, Html77026.class,
            Html77027.class, Html77028.class, Html77029.class, Html77030.class, Html77031.class, Html77032.class);
    /**
     * Must equal the extra key ExternalLinkOpener writes, as the requests built here depend on it.
     */
    static final String PAGE_EXTRA = "com.seldatra.pantun.NAVIGATION_PAGE";

    static AndromoActivity start(Class<? extends AndromoActivity> screen, Intent intent) {
        // Runs the lifecycle to resumed; a null intent gives a plain start.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    static ShadowWebView shadowWebView(Activity activity) {
        return shadowOf(webView(activity));
    }

    static String folder(Class<?> screen) {
        return "file:///android_asset/" + screen.getSimpleName();
    }

    /** Hands the link to the screen's WebViewClient as the WebView does; true when it kept the WebView from loading it. */
    static boolean tap(Activity activity, String url) {
        // Calls the client directly, so no real load happens; the screen must have set a
        // WebViewClient.
        return shadowWebView(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    static Intent nextStarted() {
        // Takes the oldest intent not yet read, or null when none is left, so each start must be
        // read once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** From now on startActivity fails unless an app is installed for the intent. */
    static void checkActivities() {
        // Lasts for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Installs an app that views links of the scheme, or of the scheme and MIME type. */
    static void installViewer(String scheme, String mimeType) throws Exception {
        // The name carries scheme and type so each call adds its own activity, e.g.
        // Viewerhttpsnull and Viewerhttpsapplication/pdf.
        ComponentName viewer = new ComponentName("com.example.viewer", "Viewer" + scheme + mimeType);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity adds CATEGORY_DEFAULT to an implicit intent, so the filter must list it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
