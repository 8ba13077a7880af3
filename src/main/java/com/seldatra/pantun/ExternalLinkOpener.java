package com.seldatra.pantun;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;

/**
 * Opens app links in the app's own screens, and other links in the apps that view them.
 */
public class ExternalLinkOpener {
    /**
     * Opens the part of the app that andromo://Name/page names: a screen at that page, or another
     * part's runIntent(Context). False when Name is not one of the activity's listed classes or
     * opening fails.
     */
    public static boolean openAppLink(AndromoActivity activity, Uri uri) {
        String name = uri.getHost();
        // Only names in the activity's list go on to be loaded as classes; anything else fails
        // before reflection.
        if (!Arrays.asList(activity.getParentClassNamesArray()).contains(name)) {
            return false;
        }
        try {
            Class<?> target = Class.forName(AndromoActivity.class.getPackage().getName() + "." + name);
            if (Activity.class.isAssignableFrom(target)) {
                // A link with no path passes an empty page rather than none.
                String page = uri.getPath() == null ? "" : uri.getPath();
                activity.startActivity(new Intent(activity, target).putExtra("com.seldatra.pantun.NAVIGATION_PAGE", page));
            } else {
                // Other parts are built with their no-argument constructor and run with the
                // activity as Context.
                target.getMethod("runIntent", Context.class).invoke(target.getDeclaredConstructor().newInstance(), activity);
            }
            return true;
        } catch (Exception e) {
            // Any failure becomes false, including a missing class, constructor or runIntent, or a
            // start that throws.
            return false;
        }
    }

    /** Shows the URL in the app that views it; ActivityNotFoundException reaches the caller. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shows url, or fallbackUrl when no app takes url. */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            // The fallback has no fallback of its own; its ActivityNotFoundException reaches the
            // caller.
            openUrl(context, fallbackUrl);
        }
    }

    public static boolean isAmazonStoreAvailable() {
        // Matches the manufacturer case-insensitively.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungStoreAvailable() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The value of a store sublink's id parameter, "" when it has none. */
    public static String extractId(String sublink) {
        String id = Uri.parse(sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The Samsung store link for a sublink with an id, else null. */
    public static String resolveSamsungLink(Context context, String sublink) {
        String id = extractId(sublink);
        return id.isEmpty() ? null : "samsungapps://ProductDetail/" + id;
    }
}
