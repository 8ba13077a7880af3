/*
 * A WebView that acts as a nested-scrolling child, sending vertical drags to a nested-scrolling
 * parent before and after its own scroll. The interface methods pass straight to
 * NestedScrollingChildHelper. onTouchEvent shifts a copy of each event so that the WebView sees
 * steady coordinates while the parent moves the view within the window.
 */
package com.seldatra.pantun;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous touch event in view coordinates, adjusted for how far the view has moved
     * in the window.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    private final int[] offsetInWindow = new int[2];
    private final int[] consumedDelta = new int[2];
    /**
     * Sum of the window offsets applied by the parent since ACTION_DOWN; it is added to each
     * copied event.
     */
    private int totalScrollOffset;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        boolean result = false;
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated offset.
            totalScrollOffset = 0;
        }

        final int y = (int) ev.getY();
        // Puts the copy back into the coordinates the gesture started in, by adding the offset
        // gathered so far.
        trackedEvent.offsetLocation(0, totalScrollOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            {
                lastMotionY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // A positive delta means the finger moved up, so the content should scroll down;
                // for example, going from 500 to 480 gives 20.
                int deltaY = lastMotionY - y;
                // The parent scrolls first and takes its share, for example 8 of 20, which leaves
                // 12 for the WebView.
                if (dispatchNestedPreScroll(0, deltaY, consumedDelta, offsetInWindow)) {
                    deltaY -= consumedDelta[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    totalScrollOffset += offsetInWindow[1];
                }
                int oldY = getScrollY();
                lastMotionY = y - offsetInWindow[1];
                // Scroll cannot go above 0. For example, at scrollY 5 with delta -20, the WebView
                // consumes -5 and the remaining -15 is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastMotionY -= offsetInWindow[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    totalScrollOffset += offsetInWindow[1];
                }
                // Only the shifted copy reaches the WebView on moves, so the drag distance stays
                // true while the view moves.
                result = super.onTouchEvent(trackedEvent);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pointer changes, release and cancel all end the nested scroll before the WebView
                // handles the event.
                stopNestedScroll();
                result = super.onTouchEvent(trackedEvent);
                break;
        }
        // The copy is recycled once the WebView has received it.
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Type 0 is the touch scroll type, the same type used by hasNestedScrollingParent and
        // stopNestedScroll.
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}
