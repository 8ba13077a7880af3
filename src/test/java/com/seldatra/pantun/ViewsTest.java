/*
 * Exercises the app's custom views with real drawing. It covers NestedScrollWebView's nested
 * scrolling and the coordinates its WebView receives, ScrimInsetsFrameLayout's painting over the
 * system-window insets, and MaxTextureSizeLinearLayout's recording of the canvas limits into
 * TextureLimits. GraphicsMode NATIVE makes bitmaps hold real pixels, which the scrim test reads
 * back.
 */
package com.seldatra.pantun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A parent that takes vertical nested scrolls and records what its child reports. */
    private static class ScrollingParent extends FrameLayout {
        final List<String> calls = new ArrayList<>();

        ScrollingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Only vertical nested scrolls are accepted, so hasNestedScrollingParent shows whether
            // the WebView asked for a vertical one.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    /**
     * Every event is at x 10 with a down time of 0, and only y varies between events.
     */
    private static MotionEvent touch(int action, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void webViewReportsItsDragToTheNestedScrollingParent() {
        ScrollingParent parent = new ScrollingParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Scrolled down 10, the page has exactly 10 to give back when the drag goes down.
        webView.scrollTo(0, 10);

        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        assertTrue(webView.hasNestedScrollingParent());
        // The finger moves down 30: the page can scroll back only 10, the other 20 go to the parent.
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 130));

        // The parent must see the pre-scroll of the whole drag first, then the split between
        // consumed and unconsumed, then the stop on the up.
        assertEquals(List.of("pre -30", "scroll -10 -20", "stop"), parent.calls);
        assertFalse(webView.hasNestedScrollingParent());
    }

    /** Records the y of each touch event that reaches the WebView itself. */
    private static List<Float> touchesSeenBy(WebView webView) {
        List<Float> ys = new ArrayList<>();
        // The WebView's private mProvider field holds the engine, and its view delegate is what
        // finally handles touch events.
        WebViewProvider provider = ReflectionHelpers.getField(webView, "mProvider");
        WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        // The recording delegate notes the y of each onTouchEvent and forwards every call,
        // unchanged, to the real delegate.
        Object recorder = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) {
                        ys.add(((MotionEvent) args[0]).getY());
                    }
                    return method.invoke(delegate, args);
                });
        // The provider proxy returns the recorder for getViewDelegate and passes all other calls
        // to the real provider, so the list shows touches as they reach the WebView after
        // NestedScrollWebView's handling.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? recorder : method.invoke(provider, args)));
        return ys;
    }

    @Test
    public void webViewSeesTheGestureInItsStartingCoordinatesWhileTheParentMovesIt() {
        // Like a collapsing toolbar, the parent moves the view along by what the page did not scroll.
        ScrollingParent parent = new ScrollingParent(context) {
            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                // When the page is at its top, a drag down 30 leaves dyUnconsumed at -30, and the
                // parent moves the view down 30.
                target.offsetTopAndBottom(-dyUnconsumed);
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Attaches the parent, and the WebView with it, to an activity's window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        List<Float> seen = touchesSeenBy(webView);

        // The finger goes down 30 twice; the view follows it, so each event arrives at 130 in the view.
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 130);
        webView.onTouchEvent(move);
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 130));

        // Each y seen is the event's 130 plus everything the parent has moved the view so far,
        // this move included: 130+30=160, then 130+60=190, and the up adds no movement, so 190.
        // The down at 100 is passed unchanged.
        assertEquals(List.of(100f, 160f, 190f, 190f), seen);
        // The caller's event is left at 130, so the shift applies only to what the WebView
        // receives.
        assertEquals(130f, move.getY(), 0);
    }

    @Test
    public void scrimCoversTheInsetsAndNothingElse() {
        // The insetForeground attribute points at the inset_scrim color, which the pixels are
        // compared against.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/inset_scrim").build());
        layout.layout(0, 0, 100, 100);
        // On a 100 by 100 layout, insets of left 5, top 10, right 15 and bottom 20 leave the
        // region x 5 to 84, y 10 to 79 clear.
        layout.fitSystemWindows(new Rect(5, 10, 15, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // One point in each band: top at y 5, bottom at y 90, left at x 2 and right at x 90.
        int[][] scrimmed = {{50, 5}, {50, 90}, {2, 50}, {90, 50}};
        for (int[] p : scrimmed) {
            assertEquals(context.getColor(R.color.inset_scrim), bitmap.getPixel(p[0], p[1]));
        }
        // The center, and the clear region's corners just inside it at (6,11) and (84,79).
        int[][] clear = {{50, 50}, {6, 11}, {84, 79}};
        for (int[] p : clear) {
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void maxTextureSizeIsRecordedFromTheFirstAcceleratedDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // The canvas claims hardware acceleration with limits of 4096 by 2048.
        Canvas accelerated = new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        };
        assertFalse(layout.willNotDraw());
        layout.draw(accelerated);

        assertArrayEquals(new int[] {4096, 2048}, new int[] {TextureLimits.maxWidth, TextureLimits.maxHeight});
        // After recording the limits, the layout sets willNotDraw, so it asks for no further
        // drawing of its own.
        assertTrue(layout.willNotDraw());
    }
}
