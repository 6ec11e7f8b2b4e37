/*
 * Drives AudioService directly through onStartCommand with action intents. It checks the state and
 * track broadcasts the service sends, the MediaPlayer it builds and the shared Playlist it
 * updates. setUp keeps a reference to each MediaPlayer created, expands the feed through the
 * playlist manager service so the playlist holds episodes, and gives that playlist to the service.
 * send clears the recorded broadcasts before each command, so states() and changedTrack() see only
 * what that one command produced. Tests that fire player listeners directly clear the broadcasts
 * themselves for the same reason.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest extends ScreenTest {
    private static final String BROADCAST = "net.mivorio.dev459376.app636508.broadcast.";
    private static final String EXTRA = "net.mivorio.dev459376.app636508.extra.";
    private AudioService audio;
    private Playlist playlist;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // The field always holds the most recently created player, so the listener calls and
        // isPlaying checks below go to the player made by the latest PLAY.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        audio = host.audio;
        // Runs the EXPAND intent synchronously so the current playlist already holds the feed's
        // episodes when the next line reads it; without this there would be no tracks to play.
        Robolectric.buildIntentService(Podcast23871_PlaylistManager.class,
                PlaylistManagerTest.expandIntent(app)).create().handleIntent();
        playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
        audio.setPlaylist(playlist);
        // Runs whatever setPlaylist posted to the main thread, so each test starts from a settled
        // service.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A trackIndex of -1 sends a bare action, which is how PAUSE, STOP, NEXT and PREVIOUS are
     * sent. Any other index also adds PLAYER_TYPE 2 and the seek position; a seekTo of -1, as in
     * the last PLAY of playPauseAndStop, resumes without a seek.
     */
    private void send(String action, int trackIndex, int seekTo) {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action." + action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
            intent.putExtra(EXTRA + "SEEK_TO", seekTo);
        }
        // Clearing first means the broadcast list holds only this command's output, so exact
        // checks such as List.of("Paused") do not pick up earlier states.
        shadowOf(app).clearBroadcastIntents();
        audio.onStartCommand(intent, 0, 1);
        // Lets main-thread callbacks, such as the player's prepared listener, run so their
        // broadcasts are recorded before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the STATE extra of every STATE_CHANGED broadcast in the order sent; other actions
     * such as TRACK_CHANGED are skipped.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the index from the first TRACK_CHANGED broadcast, or -1 when none was sent since the
     * last clear, which is how a replay without a track change is detected.
     */
    private int changedTrack() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + "TRACK_CHANGED").equals(intent.getAction())) {
                return intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            }
        }
        return -1;
    }

    @Test
    public void playPauseAndStop() {
        send("PLAY", 1, 5000);
        assertEquals(List.of("Preparing", "Playing"), states());
        // The last broadcast is the "Playing" one, and it carries the current item and the player
        // type.
        Intent playing = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(playlist.getItem(1), playing.getParcelableExtra(EXTRA + "CURRENT_ITEM"));
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        // Uses >= because playback may already have moved past the 5000 ms seek point when the
        // position is read.
        assertTrue(audio.getPosition() >= 5000);
        assertEquals(60000, audio.getDuration());
        assertTrue(audio.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());

        send("PAUSE", -1, 0);
        assertEquals(List.of("Paused"), states());
        send("STOP", -1, 0);
        assertEquals(List.of("Stopped"), states());
        // After STOP the service reports a position of -1.
        assertEquals(-1, audio.getPosition());

        // MediaInfo(60000, 2000) gives a 60 s duration and a 2 s preparation delay, so the next
        // PLAY is still preparing when PAUSE arrives and only "Paused" is broadcast.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 2000));
        send("PLAY", 1, 0);
        send("PAUSE", -1, 0);
        assertEquals(List.of("Paused"), states());
        // Three seconds covers the 2 s preparation; the service must stay paused and must not
        // start the player once preparation ends.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(audio.isPaused());
        assertFalse(player.isPlaying());
        // Resuming the paused track sends only "Playing", with no new "Preparing".
        send("PLAY", 1, -1);
        assertEquals(List.of("Playing"), states());
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextPreviousAndTheEndOfTheLastTrack() {
        send("PLAY", 1, 0);
        send("NEXT", -1, 0);
        assertEquals(2, changedTrack());
        send("PREVIOUS", -1, 0);
        assertEquals(1, changedTrack());

        // Track 2 is the last of the three episodes; with the default repeat mode, its completion
        // ends in a single "Stopped".
        send("PLAY", 2, 0);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Stopped"), states());

        // With ALL_TRACKS, the end of the last track wraps to index 0 and playback continues.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2, 0);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(0, changedTrack());
        assertTrue(audio.isPlaying());

        // With ONE_TRACK, completion replays track 0: no TRACK_CHANGED is sent, but "Preparing"
        // and "Playing" repeat and trackIndex stays 0.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, changedTrack());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, audio.trackIndex);
    }

    @Test
    public void cachedEpisodePlaysFromItsFileAndErrorsAreSent() {
        String uri = playlist.getUri(0);
        // Once episode 0 is cached, PLAY must take its data source from the cached file path
        // rather than from the episode's URI.
        host.cache.downloadItem(uri, false, false);
        host.settle();
        send("PLAY", 0, 0);
        assertTrue(audio.isPlayingFromCache());
        assertEquals(DataSource.toDataSource(host.cache.getItemFilePath(uri)), shadowOf(player).getDataSource());

        shadowOf(app).clearBroadcastIntents();
        // An unknown/IO error from the player must end in an ERROR broadcast with a non-empty
        // message and leave the service stopped.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowLooper.idleMainLooper();
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
        assertTrue(audio.isStopped());
    }
}
