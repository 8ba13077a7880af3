// Stand-in for the Android support library's menu item helper, under the one-letter name that a
// shrunk build gave it; no registry here serves that library.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Puts the item back in place of the progress bar. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows an indeterminate progress bar in the item's place. */
    public static void b(MenuItem item) {
        item.setActionView(com.seldatra.pantun.R.layout.actionbar_indeterminate_progress);
    }
}
