/*
 * Stand-in for the Android Support Library's ActionBar: setTitle, setDisplayHomeAsUpEnabled and
 * setHomeButtonEnabled hand on to the framework's action bar. This app's build shortened the names
 * of three more calls, a(), b() and c(boolean), which give no clue of what they did, so here they
 * do nothing.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the title from a string resource. */
    public void setTitle(int titleRes) {
        actionBar.setTitle(titleRes);
    }

    /** Does nothing (unknown shortened call). */
    public void a() {
    }

    /** Does nothing (unknown shortened call). */
    public void b() {
    }

    /** Shows or hides the up arrow. */
    public void setDisplayHomeAsUpEnabled(boolean flag) {
        actionBar.setDisplayHomeAsUpEnabled(flag);
    }

    /** Lets the home button be chosen. */
    public void setHomeButtonEnabled(boolean flag) {
        actionBar.setHomeButtonEnabled(flag);
    }

    /** Does nothing (unknown shortened call). */
    public void c(boolean flag) {
    }
}
