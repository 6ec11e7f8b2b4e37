/*
 * Exercises the Podcast23871_Episode screen, opened on a track index through the ScreenTest
 * helpers. Tests check its text fields, the service intents its play button starts, how download
 * progress and the cache menus are shown, sharing, jumping to the current track, and behavior
 * without a track index or a reachable cache service. Broadcasts are sent through the app and the
 * main looper is idled, so the screen's receivers update views before the assertions read them.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast23871EpisodeTest extends ScreenTest {
    private static final String EXTRA = "net.mivorio.dev459376.app636508.extra.";

    /**
     * Fails with ClassCastException if the id does not belong to a TextView.
     */
    private static String text(Podcast23871_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisode() {
        Podcast23871_Episode episode = openEpisode(1);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // Index 1 is shown as the one-based position among the three episodes.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Summary of episode 2", text(episode, R.id.description_text));
        // The feed's duration of 150 for episode 2 is shown as minutes and seconds.
        assertEquals("2:30", text(episode, R.id.time_total));
    }

    @Test
    public void playStreamsInStreamMode() {
        Podcast23871_Episode episode = openEpisode(1);
        // In the default stream mode, play starts a PLAY for track 1 from position 0 and the
        // status reads "Streaming".
        episode.findViewById(R.id.play).performClick();
        Intent play = nextStart("net.mivorio.dev459376.app636508.audio.action.PLAY");
        assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(0, play.getIntExtra(EXTRA + "SEEK_TO", -1));
        assertEquals("Streaming", text(episode, R.id.status_text));
    }

    @Test
    public void downloadShowsProgressAndDeleteRemovesTheFile() {
        Podcast23871_Episode episode = openEpisode(1);
        String uri = Podcast23871_PlaylistManager.getCurrentPlaylist().getUri(1);
        // 20480 of 40960 bytes must read "20 kB of 41 kB", which is the byte counts in thousands,
        // rounded; the bar's 20 and 40 match the same counts divided by 1024.
        Intent progress = new Intent("net.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS");
        progress.putExtra(EXTRA + "FROM_URI", uri);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", 20480L);
        progress.putExtra(EXTRA + "TOTAL_BYTES", 40960L);
        app.sendBroadcast(progress);
        ShadowLooper.idleMainLooper();
        assertEquals("Downloading 20 kB of 41 kB", text(episode, R.id.status_text));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(20, bar.getProgress());
        assertEquals(40, bar.getMax());

        // After the download finishes, the file must exist in the cache.
        shadowOf(episode).clickMenuItem(R.id.download);
        host.settle();
        assertTrue(host.cache.isCached(uri));
        File file = new File(host.cache.getItemFilePath(uri));
        assertTrue(file.exists());
        // onPrepareOptionsMenu is called by hand so item visibility reflects the cached state:
        // delete shown, download hidden.
        episode.onPrepareOptionsMenu(shadowOf(episode).getOptionsMenu());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());

        // The context menu built on the buttons view offers "Delete from cache"; choosing it must
        // remove the file and set the status to "Deleted".
        episode.onContextItemSelected(item(contextMenu(episode.findViewById(R.id.buttons)), "Delete from cache"));
        host.settle();
        assertFalse(file.exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void sharesTheEpisodeAndGoesToTheCurrentTrack() {
        Podcast23871_Episode episode = openEpisode(1);
        Playlist playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
        shadowOf(episode).clickMenuItem(R.id.share);
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end are checked because this screen's share text has another field
        // after the podcast title, unlike the list screen's text.
        assertTrue(text, text.startsWith("Listening to Episode 2 (Ann Host, The Test Podcast, "));
        assertTrue(text, text.endsWith(") " + playlist.getUri(1)));

        host.audio.setPlaylist(playlist);
        // Playback of track 0 is started in the service directly, so "go to current track" must
        // move the screen from episode 2 to episode 1.
        host.audio.onStartCommand(new Intent("net.mivorio.dev459376.app636508.audio.action.PLAY")
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYER_TYPE", 2), 0, 1);
        host.settle();
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void anEpisodeOtherThanThePlayingOneShowsPlay() {
        Podcast23871_Episode episode = openEpisode(1);
        host.audio.setPlaylist(Podcast23871_PlaylistManager.getCurrentPlaylist());
        host.audio.onStartCommand(new Intent("net.mivorio.dev459376.app636508.audio.action.PLAY")
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYER_TYPE", 2), 0, 1);
        host.settle();
        assertTrue(host.audio.isPlaying());
        // While track 0 plays, switching the screen to index 2 must show play rather than pause
        // and must not show a "Playing" status, because this is not the playing episode.
        episode.onNewIntent(new Intent(app, Podcast23871_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 3", text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
        assertFalse("Playing".equals(text(episode, R.id.status_text)));
    }

    @Test
    public void withoutATrackIndexTheMenusAndBroadcastsStillWork() {
        openList();
        // Opened with no TRACK_INDEX: download must stay hidden, and a cache LOADED broadcast must
        // be handled. Nothing is asserted after it, so the test fails only if handling it throws.
        Podcast23871_Episode episode = Robolectric.buildActivity(Podcast23871_Episode.class,
                new Intent(app, Podcast23871_Episode.class)).setup().get();
        host.settle();
        episode.onPrepareOptionsMenu(shadowOf(episode).getOptionsMenu());
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        app.sendBroadcast(new Intent("net.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED")
                .putExtra(EXTRA + "FILENAME", "Podcast23871_cache.dat"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playWithoutTheCacheServiceSaysSo() {
        // Makes binding to the cache service fail, so play must show the
        // error_unable_to_access_cache toast.
        shadowOf(app).declareActionUnbindable("net.mivorio.dev459376.app636508.AudioCache.action.START");
        Podcast23871_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        assertEquals(episode.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
    }
}
