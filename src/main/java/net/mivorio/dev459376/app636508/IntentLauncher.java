/*
 * Holds a context and an intent, and starts that activity whenever run is called, so the launch
 * can be handed to code that takes a Runnable.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.Intent;

/** Starts an activity when run, for example once an ad is done. */
public class IntentLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
