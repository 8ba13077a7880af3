/*
 * Checks the app's screens through Robolectric shadows. It covers the launcher and each action
 * bar, and the page loaded by default, on request and after the activity is recreated. It also
 * covers refusal of a page outside the screen's asset folder, the refresh item's progress view,
 * Back walking the WebView history, where downloads go, and the WebChromeClient's answers to
 * prompts. Each test starts screens through Screens.start and reads the WebView's state from its
 * shadow.
 */
package com.seldatra.pantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.seldatra.pantun.Screens.checkActivities;
import static com.seldatra.pantun.Screens.folder;
import static com.seldatra.pantun.Screens.installViewer;
import static com.seldatra.pantun.Screens.shadowWebView;
import static com.seldatra.pantun.Screens.start;
import static com.seldatra.pantun.Screens.webView;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The resource name joins the screen's simple name and the suffix, so Html77026 with
     * "_activity_title" gives Html77026_activity_title. getIdentifier returns 0 when no such
     * string exists, and getString then throws, so every screen needs both strings.
     */
    private String string(Class<?> screen, String suffix) {
        return app.getString(app.getResources().getIdentifier(screen.getSimpleName() + suffix, "string", app.getPackageName()));
    }

    @Test
    public void launcherStartsAtHomeWithoutUpAndOtherScreensShowUp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be Html77020, the home screen.
        assertEquals(Html77020.class.getName(), launch.getComponent().getClassName());
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            ActionBar bar = activity.getActionBar();
            // Up shows as the DISPLAY_HOME_AS_UP bit in the bar's display options.
            boolean up = (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
            assertTrue(bar.isShowing());
            assertEquals(string(screen, "_activity_title"), activity.getTitle().toString());
            if (screen == Html77020.class) {
                assertFalse(up);
                assertEquals("file:///android_asset/Html77020/index.html", shadowWebView(activity).getLastLoadedUrl());
            } else {
                assertTrue(screen.getSimpleName(), up);
                // Every other screen must name Html77020 as its parent, which is where its Up
                // button leads.
                assertEquals(Html77020.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
            }
        }
    }

    @Test
    public void screensLoadTheirDefaultOrRequestedPageOrRestoreTheirHistory() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            // Started with no intent, a screen loads the URL in its _webview_content string, and
            // the next line ties that URL to its folder's index.html.
            assertEquals(string(screen, "_webview_content"), shadowWebView(start(screen, null)).getLastLoadedUrl());
            assertEquals(folder(screen) + "/index.html", string(screen, "_webview_content"));

            // The page extra is a path beginning with "/" that is appended to the folder, so
            // "/page.html" loads Html77026/page.html in Html77026's folder.
            Intent page = new Intent(app, screen).putExtra(Screens.PAGE_EXTRA, "/page.html");
            assertEquals(folder(screen) + "/page.html", shadowWebView(start(screen, page)).getLastLoadedUrl());

            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen).setup();
            shadowWebView(controller.get()).pushEntryToHistory(folder(screen) + "/index.html");
            shadowWebView(controller.get()).pushEntryToHistory(folder(screen) + "/page.html");
            // recreate destroys the activity and rebuilds it from its saved state. The new WebView
            // must still hold both entries, showing page.html with index.html behind it.
            controller.recreate();
            WebView restored = webView(controller.get());
            assertTrue(restored.canGoBack());
            assertEquals(folder(screen) + "/page.html", restored.getUrl());
        }
    }

    @Test
    public void pageOutsideItsFolderIsRefused() {
        // "/../Html77020/index.html" would climb into the home screen's folder. The screen must
        // refuse it and load its own index.html instead.
        Intent escape = new Intent(app, Html77028.class).putExtra(Screens.PAGE_EXTRA, "/../Html77020/index.html");
        assertEquals(folder(Html77028.class) + "/index.html", shadowWebView(start(Html77028.class, escape)).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            // The item is fetched before the refresh so that the same MenuItem can be checked for
            // its action view afterwards.
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(1, shadowWebView(activity).getReloadInvocations());

            // Calling the client's callbacks directly stands in for a page load: onPageStarted
            // must put a ProgressBar into the refresh item, and onPageFinished must remove it.
            shadowWebView(activity).getWebViewClient().onPageStarted(webView(activity), folder(screen) + "/index.html", null);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            shadowWebView(activity).getWebViewClient().onPageFinished(webView(activity), folder(screen) + "/index.html");
            assertNull(refresh.getActionView());
        }
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            // With two history entries, exactly one Back can go back before the activity leaves.
            shadowWebView(activity).pushEntryToHistory(folder(screen) + "/index.html");
            shadowWebView(activity).pushEntryToHistory(folder(screen) + "/page.html");

            pressBack(activity);
            assertEquals(1, shadowWebView(activity).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            pressBack(activity);
            // With no history left, the second Back finishes the activity.
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * A down event followed by an up event is sent, as for a real key press, whichever of the two
     * the activity acts on.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadGoesToAViewerForItsTypeElseOpensAsALink() throws Exception {
        // From here on startActivity fails for an intent that no installed activity matches. The
        // first viewer takes https links of no particular type, so an intent typed application/pdf
        // finds no taker.
        checkActivities();
        String url = "https://example.com/poems.pdf";
        Intent viewPdf = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf");
        Intent viewLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        installViewer("https", null);
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            // The arguments are the URL, an empty user agent and content disposition, the MIME
            // type and a length of 10 bytes.
            shadowWebView(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            Intent started = Screens.nextStarted();
            // filterEquals compares action, data, type, class, package and categories but not
            // extras, so the started intent must carry the URL with no type.
            assertTrue(screen.getSimpleName(), started.filterEquals(viewLink));
        }
        // Once a viewer for https with application/pdf exists, the typed intent is the one
        // started.
        installViewer("https", "application/pdf");
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            shadowWebView(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            assertTrue(screen.getSimpleName(), Screens.nextStarted().filterEquals(viewPdf));
        }
    }

    @Test
    public void geolocationIsDeniedAndDatabaseQuotaDoubled() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            final Object[] answer = new Object[3];
            shadowWebView(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = origin;
                            answer[1] = allow;
                            answer[2] = retain;
                        }
                    });
            // The prompt must be answered at once, with the origin, allow false and retain false.
            assertEquals(Arrays.asList("https://example.com", false, false), Arrays.asList(answer));

            final long[] quota = new long[1];
            // The arguments are a current quota of 0, an estimated database size of 5,000,000 and
            // a total quota of 0. The updater must receive 10,000,000, twice the estimated size.
            shadowWebView(activity).getWebChromeClient().onExceededDatabaseQuota("https://example.com", "db", 0, 5_000_000, 0,
                    new WebStorage.QuotaUpdater() {
                        @Override
                        public void updateQuota(long newQuota) {
                            quota[0] = newQuota;
                        }
                    });
            assertEquals(10_000_000, quota[0]);
        }
    }
}
