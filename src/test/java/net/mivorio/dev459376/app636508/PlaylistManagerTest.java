/*
 * Runs the Podcast23871_PlaylistManager intent service on EXPAND, LOAD, SAVE and CANCEL intents.
 * Each test checks the broadcast the service ends with, the status stored for the app, the current
 * playlist and the saved JSON file. A PodcastHost is started before each test and stopped after
 * it. Its feed text and delay are changed to reach the error and cancel paths. run handles one
 * intent on the calling thread and returns the last broadcast, so each check concerns that
 * intent's final outcome.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for actions and broadcasts; unlike EXTRA it includes "Podcast23871.".
     */
    private static final String PREFIX = "net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev459376.app636508.PlaylistManager.extra.";
    private final PodcastHost host = new PodcastHost();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The EXPAND intent as Podcast23871.expandPlaylist sends it, with its item-less playlist. */
    static Intent expandIntent(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Podcast23871/podcast_playlist_636508_459376_23871";
        Podcast23871_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Podcast23871_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23871_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23871_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23871_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23871_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Podcast23871_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * A saved file older than maxAgeMillis loads as STALE: in loadAnswersFreshStaleOrNotFound a 10
     * ms limit after a 20 ms sleep gives STALE, while a one-day limit gives FRESH.
     */
    private Intent loadIntent(String filename, long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Podcast23871_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * The intent is handled on the calling thread, so every broadcast is already recorded when
     * this returns.
     */
    private Intent run(Intent intent) {
        Robolectric.buildIntentService(Podcast23871_PlaylistManager.class, intent).create().handleIntent();
        return lastBroadcast();
    }

    /**
     * Fails with IndexOutOfBoundsException if nothing was broadcast.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Both the ERROR broadcast's STATUS extra and the status stored for the app must name the same
     * PlaylistStatus.
     */
    private void assertError(Intent broadcast, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast.ERROR", broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Podcast23871_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandReadsTheFeedIntoEpisodesAndSaves() {
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expandIntent(app)).getAction());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPANDED is the second-to-last broadcast because the save that follows sends
        // PLAYLIST_SAVED last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());

        Playlist playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("The Test Podcast", playlist.title);
        assertEquals("Ann Host", playlist.author);
        assertEquals(PodcastHost.BASE + "/feed.xml", playlist.source);
        AudioItem second = playlist.getItem(1);
        assertEquals("Episode 2", second.title);
        assertEquals(PodcastHost.BASE + "/audio/episode2.mp3", second.uri);
        assertEquals("Tue, 02 Jun 2026 10:00:00 +0000", second.pubDate);
        assertEquals("Summary of episode 2", second.summary);
        // Episode 2's duration of 150 is what the episode screen shows as 2:30.
        assertEquals(150, second.duration);
        assertEquals(AudioItem.Type.REMOTE, second.type);
        assertTrue(new File(app.getFilesDir(), "Podcast23871_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Podcast23871_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadAnswersFreshStaleOrNotFound() throws Exception {
        run(expandIntent(app));
        Playlist saved = Podcast23871_PlaylistManager.getCurrentPlaylist();
        // Clearing the current playlist forces the LOADs below to read from the file instead of
        // reusing memory.
        Podcast23871_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED",
                run(loadIntent("Podcast23871_playlist.json", DateUtils.DAY_IN_MILLIS)).getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast23871_PlaylistManager.getStatus(app));
        Playlist loaded = Podcast23871_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.isSameAs(saved));

        // Sleeps so the file is more than 10 ms old, which makes the next LOAD answer STALE.
        Thread.sleep(20);
        Intent stale = run(loadIntent("Podcast23871_playlist.json", 10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(loadIntent("none.json", DateUtils.DAY_IN_MILLIS));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is Context.MODE_PRIVATE; content that is not a playlist must give ERROR_LOADING
        // and store that status.
        try (java.io.OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Intent broken = run(loadIntent("broken.json", DateUtils.DAY_IN_MILLIS));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast23871_PlaylistManager.getStatus(app));
    }

    @Test
    public void errorsAndCancelEndInTheirStatus() throws Exception {
        // With no current playlist there is nothing to save, so SAVE must end in ERROR_SAVING.
        Podcast23871_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Podcast23871_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Podcast23871_playlist.json");
        assertError(run(save), PlaylistStatus.ERROR_SAVING);

        // Well-formed XML that is not a feed must give ERROR_EXPANDING.
        host.feed = "<?xml version=\"1.0\"?><html><body>Moved</body></html>";
        assertError(run(expandIntent(app)), PlaylistStatus.ERROR_EXPANDING);

        // A CANCEL while the feed is still arriving.
        host.feed = PodcastHost.feed();
        // The 200 ms delay holds the feed back so the expansion is still running when CANCEL
        // arrives.
        host.feedDelayMillis = 200;
        Intent expand = expandIntent(app);
        IntentServiceController<Podcast23871_PlaylistManager> manager =
                Robolectric.buildIntentService(Podcast23871_PlaylistManager.class, expand).create();
        // onHandleIntent runs on its own thread because it blocks while the feed arrives, leaving
        // the test thread free to deliver CANCEL.
        Thread worker = new Thread(() -> manager.get().onHandleIntent(expand));
        worker.start();
        // Polls every 10 ms until the service reports EXPANDING, so CANCEL is never sent before
        // the expansion has begun.
        while (Podcast23871_PlaylistManager.getStatus(app) != PlaylistStatus.EXPANDING) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // CANCEL arrives through onStartCommand while the worker is still inside onHandleIntent;
        // join waits for the worker to finish, so the last broadcast is the one the cancelled
        // expansion sent.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        worker.join();
        assertError(lastBroadcast(), PlaylistStatus.CANCELLED_EXPANDING);

        host.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        assertError(run(expandIntent(app)), PlaylistStatus.ERROR_EXPANDING);
    }
}
