package com.seldatra.pantun;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Base of the app's screens: sets the screen's layout, shows or hides the action bar with its Up
 * button, and logs the screen's start for analytics.
 */
public abstract class AndromoActivity extends Activity {
    private static final String TAG = AndromoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Both branches use the action bar, so each screen's theme must give the window one.
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled()) {
            actionBar.show();
            // Up shows only on a visible bar, and only when the subclass says the parent is
            // reachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            actionBar.hide();
        }
        // No analytics service is present, so the screen's start is only logged.
        Log.i(TAG, getActivityTypeForAnalytics() + " started: " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called from onCreate before the action bar is set up, so the layout is in place by then.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The simple class names of the app's screens, which app links may open. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public static class ActivityHelper {
        /** True when the Up style is not "none" and the activity has a parent activity. */
        public boolean isReachable(Activity activity, String upStyle) {
            return !"none".equals(upStyle) && activity.getParentActivityIntent() != null;
        }
    }
}
