/*
 * Stand-in for the Android Support Library's AppCompatActivity: the calls the app makes, handed on to
 * the framework's Activity (its action bar, fragment manager and menu).
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The framework's action bar in the support library's form, or null without one. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // Returns a new wrapper on each call, unlike the support library, which returns the same
        // ActionBar object.
        return actionBar != null ? new ActionBar(actionBar) : null;
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** Nothing is kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
