// Stand-in for the Android support library's view helper, under the one-letter name that a shrunk
// build gave it; no registry here serves that library.
package android.support.v4.view;

import android.view.View;

public class r {
    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
