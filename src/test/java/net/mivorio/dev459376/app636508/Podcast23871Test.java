/*
 * Tests the Podcast23871 list screen. It covers the first start with no saved playlist, opening an
 * episode from a row, the row context menu's cache actions, and the play, next and prev controls
 * with their effect on the shared playlist's cursor. It also covers the options menu (share,
 * repeat modes stored in preferences, refresh, go to current track) and the toast shown when a
 * share has no item. Started services are inspected through the shadow application's queue, so
 * tests can check what the screen asked for before that work is carried out.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast23871Test extends ScreenTest {
    private static final String EXTRA = "net.mivorio.dev459376.app636508.extra.";

    @Test
    public void startsWithTheFeedsEpisodes() {
        Podcast23871 list = Robolectric.buildActivity(Podcast23871.class).setup().get();
        assertEquals("Podcast", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        // LOAD finds no saved playlist, so the screen asks for an expansion with the spinner on.
        while (!shadowOf(app).peekNextStartedService().getAction().endsWith("action.LOAD")) {
            host.runNextService();
        }
        host.runNextService();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(list).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        host.settle();
        // Once the pending work settles, the refresh spinner is removed.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        for (int i = 0; i < 3; i++) {
            assertEquals("Episode " + (i + 1), ((TextView) row(list, i).findViewById(R.id.episode_title)).getText());
        }
    }

    @Test
    public void tapOpensTheEpisodeScreen() {
        Podcast23871 list = openList();
        // Tapping row 1 must start the episode screen with TRACK_INDEX 1.
        row(list, 1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast23871_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        // The ad helper's receiver passes over a state change with no state or an unknown one.
        InterstitialHelperBase.AudioServiceReceiver adReceiver = new InterstitialHelperBase.AudioServiceReceiver();
        Intent stateChanged = new Intent("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
        // Nothing is asserted; the test fails only if either call throws.
        adReceiver.onReceive(app, stateChanged);
        adReceiver.onReceive(app, stateChanged.putExtra(EXTRA + "STATE", "Rewinding"));
    }

    @Test
    public void contextMenuDownloadsAndDeletes() {
        Podcast23871 list = openList();
        ContextMenu menu = ScreenTest.contextMenu(row(list, 0));
        // An uncached row offers these four items in this order; once the download completes,
        // "Delete from cache" must be added.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), titles(menu));
        list.onContextItemSelected(item(menu, "Download"));
        host.settle();
        String uri = Podcast23871_PlaylistManager.getCurrentPlaylist().getUri(0);
        assertTrue(host.cache.isCached(uri));
        assertTrue(titles(ScreenTest.contextMenu(row(list, 0))).contains("Delete from cache"));
    }

    @Test
    public void controlsPlayAndMoveTheCursor() {
        Podcast23871 list = openList();
        Playlist playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
        list.findViewById(R.id.play).performClick();
        // The play intent carries the playlist's current index, with -2 as a default that no real
        // index matches, and the service must be handed this same playlist object.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("net.mivorio.dev459376.app636508.audio.action.PLAY", play.getAction());
        assertEquals(playlist.getCurrentIndex(), play.getIntExtra(EXTRA + "TRACK_INDEX", -2));
        assertTrue(host.audio.getPlaylist() == playlist);

        Playlist.Builder other = new Playlist.Builder(app);
        other.name = "Other/playlist";
        // With the service holding a different playlist, next and prev move only the list's own
        // cursor: two nexts leave it at 1, prev returns it to 0, and no service is started for any
        // of them.
        host.audio.setPlaylist(other.build());
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.next).performClick();
        assertEquals(1, playlist.getCurrentIndex());
        list.findViewById(R.id.prev).performClick();
        assertEquals(0, playlist.getCurrentIndex());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void optionsMenuSharesRepeatsRefreshesAndFindsTheCurrentTrack() {
        Podcast23871 list = openList();
        Playlist playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
        // Setting index 1 makes the share text name Episode 2 and carry its URI.
        playlist.setCurrentIndex(1);
        shadowOf(list).clickMenuItem(R.id.share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2 (Ann Host, The Test Podcast) " + playlist.getUri(1),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Choosing single repeat sets ONE_TRACK and stores its name under REPEAT_MODE in the named
        // preferences file.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences("net.mivorio.dev459376.app636508.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // The repeat indicator steps on from the mode in force: single, all, off.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // Refresh must queue an EXPAND for the playlist manager.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        host.settle();

        Menu menu = shadowOf(list).getOptionsMenu();
        // Go-to-current-track stays hidden until something is playing; after play and settling,
        // the same menu shows it.
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        list.findViewById(R.id.play).performClick();
        host.settle();
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
    }

    @Test
    public void sharingARowWithNoItemSaysSo() {
        Podcast23871 list = openList();
        ContextMenu menu = ScreenTest.contextMenu(row(list, 0));
        // The Share item is added by hand rather than taken from the menu built for the row, so
        // selecting it gives the screen no row item: it must show the error toast and start no
        // activity.
        list.onContextItemSelected(menu.add(4, 7, 0, "Share"));
        assertEquals(list.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
