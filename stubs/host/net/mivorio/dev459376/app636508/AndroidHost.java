/*
 * Stand-in for the Android system's side of the app's services, for tests and runs only (not built
 * into the app). Under Robolectric, startService only records the intent and bindService connects
 * only what is registered: this creates AudioService and AudioCacheService once, hands their
 * binders to every bind, and runs each recorded start as the system would: onStartCommand for those
 * two, a fresh IntentService for the others.
 */
package net.mivorio.dev459376.app636508;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AndroidHost {
    public final Application app;
    public final AudioCacheService cache;
    public final AudioService audio;
    private int startId;

    public AndroidHost(Application app) {
        this.app = app;
        // AsyncTasks run on the calling thread, so each step finishes before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        register(AudioCacheService.class, cache, "net.mivorio.dev459376.app636508.AudioCache.action.START");
        audio = Robolectric.buildService(AudioService.class).create().get();
        register(AudioService.class, audio, "net.mivorio.dev459376.app636508.audio.action.START",
                "net.mivorio.dev459376.app636508.audio.action.PLAY");
    }

    private void register(Class<? extends Service> type, Service service, String... actions) {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
    }

    /** Runs one recorded start; false when none is left. */
    public boolean runNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String type = intent.getComponent().getClassName();
        if (type.equals(AudioService.class.getName())) {
            // One startId counter serves both services, unlike Android, which numbers each
            // service's starts from 1. A first cache start after one audio start gets 2.
            audio.onStartCommand(intent, 0, ++startId);
        } else if (type.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, ++startId);
        } else {
            try {
                Class<? extends IntentService> service = Class.forName(type).asSubclass(IntentService.class);
                // Unlike Android, which queues the intent to the service's worker thread, this
                // handles it at once on the test's thread and destroys the service before
                // returning.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** Delivers what is posted and runs every recorded start until nothing is left. */
    public void settle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (runNextService());
        ShadowLooper.idleMainLooper();
    }
}
