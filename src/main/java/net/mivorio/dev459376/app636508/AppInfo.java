/*
 * Reads app-wide values from the given context's theme and resources.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;

/** Facts of the app itself. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's accent colour. */
    public static int getAccent(Context context) {
        // The attribute array has one entry, so index 0 reads colorAccent; -1 is returned when the
        // theme lacks it, and the TypedArray is always recycled.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The app's name; plain text carries no accent colour. */
    public static String getName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
