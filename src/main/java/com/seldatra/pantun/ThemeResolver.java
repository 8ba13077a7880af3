package com.seldatra.pantun;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Looks up the theme that the manifest gives an activity.
 */
public class ThemeResolver {
    /** The activity's theme resource id, or the application's when the activity sets none. */
    public static int resolveTheme(Activity activity) {
        try {
            // Needs the activity's own component to be in the installed manifest.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is no resource id, so callers can tell a missing component from a real theme.
            return 0;
        }
    }
}
