/*
 * Stand-in for the Android Support Library's NestedScrollingChildHelper. It finds the nested-scrolling
 * parent up the view tree and hands each step on to the framework's ViewParent calls.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    private ViewParent nestedScrollingParent;
    private final int[] location = new int[2];
    private boolean mIsNestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (mIsNestedScrollingEnabled) {
            stopNestedScroll();
        }
        mIsNestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return mIsNestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent() {
        return nestedScrollingParent != null;
    }

    public boolean startNestedScroll(int axes) {
        if (hasNestedScrollingParent()) {
            return true;
        }
        if (mIsNestedScrollingEnabled) {
            View child = view;
            ViewParent parent = view.getParent();
            while (parent != null) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (nestedScrollingParent != null) {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!mIsNestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        markWindowOffset(offsetInWindow);
        nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        measureWindowOffset(offsetInWindow);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!mIsNestedScrollingEnabled || nestedScrollingParent == null || (dx == 0 && dy == 0)) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        markWindowOffset(offsetInWindow);
        // Unlike the support library's helper, which falls back to a scratch array when consumed
        // is null, this writes straight into consumed, so callers must pass one.
        consumed[0] = 0;
        consumed[1] = 0;
        nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
        measureWindowOffset(offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mIsNestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mIsNestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }

    /** Notes where the view stands in its window before the parent moves. */
    private void markWindowOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
            offsetInWindow[0] = location[0];
            offsetInWindow[1] = location[1];
        }
    }

    /** Turns the noted position into how far the parent moved the view. */
    private void measureWindowOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
            offsetInWindow[0] = location[0] - offsetInWindow[0];
            offsetInWindow[1] = location[1] - offsetInWindow[1];
        }
    }
}
