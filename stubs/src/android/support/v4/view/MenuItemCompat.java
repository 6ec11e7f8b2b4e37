/*
 * Stand-in for the Android Support Library's MenuItemCompat: hands on to the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static MenuItem setActionView(MenuItem item, int layoutRes) {
        return item.setActionView(layoutRes);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
