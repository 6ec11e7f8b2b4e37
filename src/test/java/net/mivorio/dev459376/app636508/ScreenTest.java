package net.mivorio.dev459376.app636508;

import android.app.Application;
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
    }

    @After
    public void stopHosts() {
        web.stop();
    }

    Podcast23871 openList() {
        Podcast23871 list = Robolectric.buildActivity(Podcast23871.class).setup().get();
        host.settle();
        return list;
    }

    static View row(Podcast23871 list, int position) {
        ListView rows = (ListView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The context menu a long press on the view opens. */
    static ContextMenu contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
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
