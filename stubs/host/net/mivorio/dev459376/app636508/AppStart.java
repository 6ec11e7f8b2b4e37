/*
 * The README's start command, for runs only: launches the manifest's launcher activity under
 * Robolectric, the app's host here, with the podcast web-host stand-in reached through the JVM's
 * proxy setting; lets it settle and prints what the screen shows.
 */
package net.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PodcastHost web = new PodcastHost();
        web.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            host.settle();
            System.out.println("Screen: " + activity.getTitle());
            ListView rows = (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                System.out.println("  " + ((TextView) row.findViewById(R.id.episode_title)).getText()
                        + "  [" + ((TextView) row.findViewById(R.id.episode_status)).getText() + "]");
            }
        } finally {
            web.stop();
        }
    }
}
