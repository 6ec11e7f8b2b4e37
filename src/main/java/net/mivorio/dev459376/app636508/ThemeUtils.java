/*
 * Static helpers that resolve theme attributes and pick a readable overlay colour.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, 0 where it points at none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, and resourceId is 0
        // when that value is a literal such as an inline colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour that a theme style sets, -1 where it sets none. */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorPrimary});
        try {
            // The default -1 is also opaque white, so a style that sets white can't be told from
            // one that sets nothing.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** Nearly white on a dark colour, nearly black on a light one. */
    public static int getContrastingColor(int color) {
        // Channels are weighted 0.299, 0.587 and 0.114 on a 0 to 255 scale. Pure red scores 76,
        // below 150, so it gets near-white; yellow scores 226 and gets near-black, both at alpha
        // 0xDF.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 150 ? 0xDFFFFFFF : 0xDF000000;
    }
}
