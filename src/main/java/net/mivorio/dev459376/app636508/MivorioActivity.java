/*
 * onCreate asks the subclass a set of abstract questions and uses the answers in order. It sets
 * the layout; then, if a toolbar is enabled and present, it installs it as the action bar, shows
 * the up arrow when a parent is reachable, colours it from the theme and reports the colours
 * through onToolbarSwatchReady. NavigationHelper separately decides whether up navigation applies
 * to an activity.
 */
package net.mivorio.dev459376.app636508;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout, puts its toolbar in the action bar's
 * place with the up arrow where a parent can be reached, and hands the toolbar's colours to the
 * subclass.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen shows one item of its parent's list. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names of the activities this screen can go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Told the toolbar's background and title colours once the toolbar is set up; -1 where there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which otherwise finds no toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view skips all toolbar setup, including the colour
            // callback.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                int backgroundColor = -1;
                int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
                // A zero resource id is taken to mean no toolbar theme, which leaves the
                // background untouched and reports both colours as -1.
                if (toolbarTheme != 0) {
                    backgroundColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                    toolbar.setBackgroundColor(backgroundColor);
                }
                // The title colour is derived from the background only when a background was set.
                onToolbarSwatchReady(backgroundColor,
                        backgroundColor != -1 ? ThemeUtils.getContrastingColor(backgroundColor) : -1);
            }
        }
    }

    /** Shows the title, from a string resource, in the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The menu shows when show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns the base class's answer only when show is also true; the base call still runs
        // either way.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Whether an activity can go up to a parent screen. */
    public static class NavigationHelper {
        /**
         * True when the manifest names a parent of the activity. The style is the screens'
         * navigation style; "material" shows the up arrow in the toolbar.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Both conditions must hold. Comparing from the literal makes a null style simply
            // false.
            return "material".equals(style) && activity.getParentActivityIntent() != null;
        }
    }
}
