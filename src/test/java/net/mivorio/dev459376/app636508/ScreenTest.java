/*
 * Shared setup for the Robolectric screen tests. Each test gets a running PodcastHost, mounted
 * external storage, MediaPlayer sources that report a fixed length and a fresh AndroidHost, and
 * the server is stopped after the test. openList and openEpisode end in host.settle(), so posted
 * work and recorded service starts have run before a test asserts. The static helpers read rows
 * and context menus without a real tap or long press.
 */
package net.mivorio.dev459376.app636508;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Starts the web-host and service-host stand-ins, and opens the list screen as the launcher does. */
public abstract class ScreenTest {
    final PodcastHost web = new PodcastHost();
    Application app;
    AndroidHost host;

    @Before
    public void startHosts() throws Exception {
        web.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(60000, 0) makes every source last 60000 ms and prepare with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        // Built after getApplication because its constructor creates the services and registers
        // them on this application; a new one per test gives each test fresh service objects.
        host = new AndroidHost(app);
    }

    @After
    public void stopHosts() {
        // stop() also clears the proxy properties, so a later test cannot reach this server by
        // accident.
        web.stop();
    }

    Podcast23871 openList() {
        Podcast23871 list = Robolectric.buildActivity(Podcast23871.class).setup().get();
        host.settle();
        return list;
    }

    /** The episode screen as a tap on the list's row opens it. */
    Podcast23871_Episode openEpisode(int position) {
        Podcast23871 list = openList();
        list.onItemClick(position);
        // The click only records the start; the episode screen is then built here from the
        // recorded intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast23871_Episode episode = Robolectric.buildActivity(Podcast23871_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    /** The next start of the action, or of the service class named by it. */
    Intent nextStart(String action) {
        // Each call pops a start from Robolectric's queue, so unmatched starts before the match
        // are gone for later calls. A class-name suffix also matches, so "SetRingtoneService"
        // finds an explicit start of that service.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (action.equals(intent.getAction()) || intent.getComponent().getClassName().endsWith(action)) {
                return intent;
            }
        }
        throw new AssertionError("No start of " + action);
    }

    static View row(Podcast23871 list, int position) {
        // The ListView is the recycler's first child; getView with no recycled view builds a new
        // row for the position that is not attached to the screen.
        ListView rows = (ListView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The context menu a long press on the view opens. */
    static ContextMenu contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // Runs the view's own onCreateContextMenu and its listener, as a long press would, into a
        // builder the test can read back.
        view.createContextMenu(menu);
        return menu;
    }

    static List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static MenuItem item(ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No item " + title + " in " + titles(menu));
    }
}
