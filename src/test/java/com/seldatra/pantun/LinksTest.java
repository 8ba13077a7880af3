/*
 * Checks where each screen's WebViewClient sends tapped links: the intent that Robolectric records
 * as started, the page the WebView loads, or the toast shown. App links must reach listed screens
 * at their page, scheme links must reach outside apps in cleaned form, and about:blank must replay
 * the last link. The helpers from Screens start a fresh activity each time, but the queue of
 * started intents belongs to the application, so every tap is followed by reading off exactly what
 * it started.
 */
package com.seldatra.pantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.seldatra.pantun.Screens.nextStarted;
import static com.seldatra.pantun.Screens.shadowWebView;
import static com.seldatra.pantun.Screens.start;
import static com.seldatra.pantun.Screens.tap;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /** Link, the action and URI that the outside app gets, and the message when no app takes it. */
    private static final Object[][] SCHEME_LINKS = {
            {"tel:*123#", Intent.ACTION_DIAL, "tel:*123%23", R.string.dialer_not_available},
            {"tel://555", Intent.ACTION_DIAL, "tel:555", R.string.dialer_not_available},
            {"mailto:%20ann@example.com?subject=Hi", Intent.ACTION_VIEW, "mailto:ann@example.com?subject=Hi", R.string.no_email_clients_configured},
            {"geo:0,0?q=Melaka", Intent.ACTION_VIEW, "geo:0,0?q=Melaka", R.string.no_app_found_to_open_map_location},
            {"market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:abc?t=1#x", Intent.ACTION_VIEW, "vnd.youtube:abc?t=1#x", R.string.no_app_found_to_open_url},
    };

    @Test
    public void homePageAppLinkOpensTheScreenAtThatPage() {
        // The tap returns true because the app handles the link itself rather than letting the
        // WebView load it.
        assertTrue(tap(start(Html77020.class, null), "andromo://Html77026/index.html"));
        Intent started = nextStarted();
        assertEquals(Html77026.class.getName(), started.getComponent().getClassName());
        assertEquals("file:///android_asset/Html77026/index.html", shadowWebView(start(Html77026.class, started)).getLastLoadedUrl());
    }

    @Test
    public void appLinksReachListedPartsAndFailForOthers() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            assertTrue(tap(activity, "andromo://Html77027"));
            Intent started = nextStarted();
            assertEquals(Html77027.class.getName(), started.getComponent().getClassName());
            // A link with no path must still carry a page extra, and it must be the empty string
            // rather than missing.
            assertEquals("", started.getStringExtra(Screens.PAGE_EXTRA));

            assertTrue(tap(activity, "andromo://Market234430"));
            // Market234430 is listed as well, and its tap must end in a market: intent for this
            // app's own package.
            assertEquals("market://details?id=com.seldatra.pantun", nextStarted().getDataString());

            // Nowhere is not a listed name, so nothing starts. The tap still returns true, so the
            // WebView does not load it, and the toast shows the link with %20 decoded to a space.
            assertTrue(tap(activity, "andromo://Nowhere/a%20b.html"));
            assertNull(nextStarted());
            assertEquals("Failed to open andromo://Nowhere/a b.html", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void schemeLinksGoToTheirAppsCleaned() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            for (Object[] link : SCHEME_LINKS) {
                assertTrue(tap(activity, (String) link[0]));
                // Each tap must start exactly one intent, since nextStarted takes them in order
                // and a missing or extra one would shift every later comparison.
                Intent started = nextStarted();
                assertEquals(screen.getSimpleName(), link[1], started.getAction());
                assertEquals(screen.getSimpleName(), link[2], started.getDataString());
            }
        }
    }

    @Test
    public void schemeLinksWithNoAppShowTheirMessage() {
        // With no app installed for any of these intents, every startActivity now fails, so each
        // link must fall through to its own message.
        Screens.checkActivities();
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            for (Object[] link : SCHEME_LINKS) {
                assertTrue(tap(activity, (String) link[0]));
                // link[3] is a string resource id, so the expected text is resolved through the
                // screen.
                assertEquals(activity.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void webLinksLoadInPlaceAndBlankPageReplaysTheLastLink() {
        for (Class<? extends AndromoActivity> screen : Screens.ALL) {
            Activity activity = start(screen, null);
            assertTrue(tap(activity, "tel:555"));
            assertEquals("tel:555", nextStarted().getDataString());
            // After a scheme link, about:blank starts that same intent again instead of showing a
            // blank page.
            assertTrue(tap(activity, "about:blank"));
            assertEquals(screen.getSimpleName(), "tel:555", nextStarted().getDataString());

            // A web link returns false: the WebView loads it itself and nothing starts.
            assertFalse(tap(activity, "https://example.com/pantun"));
            assertNull(nextStarted());
            assertTrue(tap(activity, "about:blank"));
            // about:blank now reloads the web link in the WebView, because it was the last link
            // tapped.
            assertEquals(screen.getSimpleName(), "https://example.com/pantun", shadowWebView(activity).getLastLoadedUrl());
        }
    }
}
