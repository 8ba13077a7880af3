package com.seldatra.pantun;

import android.net.Uri;

/**
 * Cleans a link into the URI that an outside app is given, as its flag bits say.
 */
public class IntentFactory {
    /** Drops a "//" written after the scheme, as in tel://555. */
    private static final int DROP_SLASHES = 0x01;
    /** Keeps the query; without it the query is dropped. */
    static final int KEEP_QUERY = 0x08;
    /** Writes a # part into the address as %23, so that tel:*123# dials *123#. */
    static final int ENCODE_FRAGMENT = 0x10;
    /** Trims spaces, plain or escaped, around the address. */
    static final int TRIM = 0x20;

    /** For tel:, mailto: and geo: links. */
    public static final int BASE_FLAGS = DROP_SLASHES;
    /** For market: links, whose "//" stays. */
    public static final int MARKET_FLAGS = 0;
    /**
     * The one-argument form keeps the query and the # part as they are, with no trimming and no
     * dropped slashes.
     */
    private static final int KEEP_AS_IS = KEEP_QUERY;

    public static Uri createIntent(Uri uri) {
        return createIntent(uri, KEEP_AS_IS);
    }

    public static Uri createIntent(Uri uri, int flags) {
        // The encoded form keeps escapes such as %20, so TRIM can match them; it holds no
        // fragment.
        String part = uri.getEncodedSchemeSpecificPart();
        int queryStart = part.indexOf('?');
        String address = queryStart < 0 ? part : part.substring(0, queryStart);
        String query = queryStart < 0 ? null : part.substring(queryStart);
        String fragment = uri.getEncodedFragment();
        if ((flags & TRIM) != 0) {
            // Runs before DROP_SLASHES, so spaces in front of "//" cannot hide it.
            address = address.replaceAll("^(\\s|%20)+|(\\s|%20)+$", "");
        }
        if ((flags & DROP_SLASHES) != 0 && address.startsWith("//")) {
            address = address.substring(2);
        }
        if ((flags & ENCODE_FRAGMENT) != 0 && fragment != null) {
            // The fragment goes ahead of any query: tel:1?x#y becomes tel:1%23y?x.
            address += "%23" + fragment;
            fragment = null;
        }
        StringBuilder result = new StringBuilder(uri.getScheme()).append(':').append(address);
        if ((flags & KEEP_QUERY) != 0 && query != null) {
            result.append(query);
        }
        if (fragment != null) {
            // A fragment left apart comes back after the query, so vnd.youtube:abc?t=1#x stays as
            // it was.
            result.append('#').append(fragment);
        }
        return Uri.parse(result.toString());
    }
}
