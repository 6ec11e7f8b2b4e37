/*
 * Stand-in for the Android Support Library's ActionBar, as this app's build names its members.
 * a(int) sets the title on the framework's action bar; a(boolean) and b(boolean) hand on to its
 * setDisplayHomeAsUpEnabled and setHomeButtonEnabled, the pair that a home handler needs. The
 * shortened names a(), b() and c(boolean) give no clue of what they did, so here they do nothing.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the title from a string resource. */
    public void a(int titleRes) {
        actionBar.setTitle(titleRes);
    }

    /** Does nothing (unknown shortened call). */
    public void a() {
    }

    /** Does nothing (unknown shortened call). */
    public void b() {
    }

    /** Shows or hides the up arrow. */
    public void a(boolean flag) {
        actionBar.setDisplayHomeAsUpEnabled(flag);
    }

    /** Lets the home button be chosen. */
    public void b(boolean flag) {
        actionBar.setHomeButtonEnabled(flag);
    }

    /** Does nothing (unknown shortened call). */
    public void c(boolean flag) {
    }
}
