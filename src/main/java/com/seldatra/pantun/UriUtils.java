package com.seldatra.pantun;

import android.net.Uri;

/**
 * Sorts the links that a page opens and formats them for messages.
 */
public class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** An app link, andromo://Name/page, opens another part of the app. */
    public static boolean isAppLink(Uri uri) {
        // Exact, case-sensitive match on the scheme as written.
        return "andromo".equals(uri.getScheme());
    }

    /** One of the app's own pages, which the WebView loads itself. */
    public static boolean isLocalUrl(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /** The link as a person reads it, its percent-escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        // e.g. a%20b.html shows as a b.html, as in the failure message.
        return Uri.decode(uri.toString());
    }

    /** A displayed local link without its asset prefix. */
    public static String sanitize(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
