/*
 * Wraps a toggle in a runnable that reposts itself on the handler every 500 ms for as long as
 * running is true.
 */
package net.mivorio.dev459376.app636508;

import android.os.Handler;

/**
 * Runs a toggle every delayMillis while running, for example to blink a view. Its owner posts
 * runnable and sets running; clearing running stops the repeats.
 */
public class DelayedToggler {
    boolean running;
    final Handler handler = new Handler();
    final long delayMillis = 500;
    final Runnable runnable;

    public DelayedToggler(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // This is checked after the toggle, so clearing running stops the next repost but
                // not a run that is already queued.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
