// Stand-in for the Android support library's NestedScrollingChildHelper, which no registry here
// serves. It reports a view's nested scrolls to the nearest ancestor that accepts them.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    private final int[] windowStart = new int[2];
    private ViewParent parent;
    private boolean enabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Only stores the flag; the library first stops any active nested scroll.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    /**
     * Ignores type, so all scroll types share one parent; the library keeps one per type.
     */
    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (enabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    /**
     * A null consumed throws here, and zero dx and dy still reach the parent; the library uses a
     * temporary array and skips zero deltas.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!enabled || parent == null) {
            return false;
        }
        consumed[0] = 0;
        consumed[1] = 0;
        markWindowStart(offsetInWindow);
        parent.onNestedPreScroll(view, dx, dy, consumed);
        measureWindowOffset(offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!enabled || parent == null) {
            return false;
        }
        markWindowStart(offsetInWindow);
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        measureWindowOffset(offsetInWindow);
        return true;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return enabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return enabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private void markWindowStart(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(windowStart);
        }
    }

    /** Sets offsetInWindow to how far the view moved in its window since markWindowStart. */
    private void measureWindowOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= windowStart[0];
            offsetInWindow[1] -= windowStart[1];
        }
    }
}
