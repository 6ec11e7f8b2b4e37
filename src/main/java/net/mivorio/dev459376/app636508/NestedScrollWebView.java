/*
 * Makes a WebView report vertical drags to an enclosing nested-scrolling parent. Each
 * NestedScrollingChild method forwards to a NestedScrollingChildHelper. onTouchEvent drives the
 * exchange: it starts a nested scroll on touch down, offers each move to the parent before and
 * after the WebView's own share, and stops on up, cancel or a second pointer. The distance the
 * view has moved in its window during a gesture is accumulated, so later events can be shifted by
 * it before the WebView sees them.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A {@link WebView} that takes part in nested scrolling, so that it can be
 * used inside nested scrolling containers.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Touch y of the previous event, corrected by how far the view moved in its window, so the
     * view's own movement is not read as finger movement.
     */
    private int lastTouchY;
    /**
     * Total distance the view has been shifted in its window since the last ACTION_DOWN, which
     * resets it to zero.
     */
    private int nestedYOffset;
    private NestedScrollingChildHelper childHelper;
    /**
     * Both arrays are reused for every move event instead of being allocated per event; index 1
     * holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here, so each instance has a helper and has nested scrolling switched
     * on before it gets any touch event.
     */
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
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This copy is shifted by the parent's offsets and handed to the WebView on move; it is
        // recycled at the end on every path.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);

        int action = MotionEventCompat.getActionMasked(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }

        // y is read before ev is shifted, so dy is worked out from raw positions while the WebView
        // gets the shifted event.
        int y = (int)ev.getY();
        ev.offsetLocation(0, nestedYOffset);

        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive dy, which scrolls the content down.
                int dy = lastTouchY - y;

                // The parent may take part of dy first; only the remainder is left for the
                // WebView.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastTouchY = y - scrollOffset[1];
                // Example: scrollY 10 and dy -30 give newScrollY 0 and leave dy -20, the part the
                // WebView cannot scroll above its top, which is then offered to the parent.
                // Scrolling down leaves dy 0 because no upper bound is applied.
                int newScrollY = Math.max(0, oldY + dy);
                dy -= newScrollY - oldY;

                if (dispatchNestedScroll(0, newScrollY - dy, 0, dy, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                result = super.onTouchEvent(trackedEvent);
                break;

            // A second pointer going down or up ends the nested scroll just as lifting the finger
            // does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;

            // Other actions are not passed to the WebView and are reported as not handled.
            default:
                result = false;
                break;
        }

        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
