/*
 * Stand-in for the Android Support Library's MotionEventCompat: hands on to the framework's MotionEvent.
 */
package android.support.v4.view;

import android.view.MotionEvent;

public final class MotionEventCompat {
    private MotionEventCompat() {
    }

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
