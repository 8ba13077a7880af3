/*
 * A FrameLayout that paints a drawable over the system-window inset bands around its edges.
 * fitSystemWindows stores the insets and turns drawing on only when a scrim drawable was set in
 * the layout attributes. draw then paints the top and bottom bands across the full width and the
 * left and right strips between them.
 */
package com.seldatra.pantun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Read from the insetForeground attribute; it may be null, in which case nothing is painted.
     */
    private Drawable scrim;
    /**
     * Null until fitSystemWindows runs, so draw paints nothing before the first insets arrive.
     */
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Drawing stays off until insets are known; fitSystemWindows turns it on if a scrim is
            // present.
            setWillNotDraw(true);
        }
    }

    /**
     * The canvas is moved by the scroll position so the bands stay fixed to the visible edges. For
     * example, at 1080 by 1920 with top 63 and bottom 126 insets, the bands cover rows 0 to 63 and
     * 1794 to 1920, and the side strips have zero width when the left and right insets are 0.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // The insets are copied, and drawing is enabled only when there is a scrim to paint.
        setWillNotDraw(scrim == null);
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering the view as the drawable's callback lets the scrim's invalidations
            // redraw this view; the callback is removed again on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }
}
