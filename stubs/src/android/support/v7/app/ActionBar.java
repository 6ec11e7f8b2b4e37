/*
 * Stand-in for the Android Support Library's ActionBar, as this app's build names its members.
 * a(int) sets the title on the framework's action bar. The shortened names a(), b(), c(boolean),
 * a(boolean) and b(boolean) give no clue of what they did, so here they do nothing.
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

    /** Does nothing (unknown shortened call). */
    public void a(boolean flag) {
    }

    /** Does nothing (unknown shortened call). */
    public void b(boolean flag) {
    }

    /** Does nothing (unknown shortened call). */
    public void c(boolean flag) {
    }
}
