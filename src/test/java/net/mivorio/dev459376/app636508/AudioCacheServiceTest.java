/*
 * Robolectric tests that drive the audio cache service against PodcastHost. They check outcomes
 * through item status, files on disk and the broadcasts the app sent, and each request is followed
 * by host.settle before its outcome is checked. The tests cover a download and its repeat, refused
 * and failed downloads, a cancel in flight, deletion, and switching between cache files that keep
 * downloads and resume positions.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ScreenTest {
    static final String EPISODE = PodcastHost.BASE + "/audio/episode1.mp3";
    private AudioCacheService cache;

    @Before
    public void setUp() {
        cache = host.cache;
    }

    /**
     * Scans every broadcast the app has sent and keeps the last match, giving the newest intent
     * for the action, or null if none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Counts the matching broadcasts so a test can compare the totals before and after a step.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * downloadItem must accept the request and mark it QUEUED at once, before host.settle runs.
     */
    private void download(String uri) {
        assertTrue(cache.downloadItem(uri, false, true));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItemStatus(uri));
        host.settle();
    }

    @Test
    public void downloadsAnEpisodeIntoTheCache() throws Exception {
        download(EPISODE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemStatus(EPISODE));
        assertTrue(cache.isCached(EPISODE));
        File file = new File(cache.getItemFilePath(EPISODE));
        assertArrayEquals(PodcastHost.audio("episode1.mp3"), Files.readAllBytes(file.toPath()));
        assertTrue(last("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADING") != null);
        Intent progress = last("net.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast must report the whole file, with progress equal to the
        // total.
        assertEquals(PodcastHost.AUDIO_BYTES, progress.getLongExtra("net.mivorio.dev459376.app636508.extra.PROGRESS_BYTES", 0));
        assertEquals(PodcastHost.AUDIO_BYTES, progress.getLongExtra("net.mivorio.dev459376.app636508.extra.TOTAL_BYTES", 0));
        Intent downloaded = last(AudioCacheService.Keys.BROADCAST_DOWNLOADED);
        assertEquals(EPISODE, downloaded.getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI));
        // download passed true as its last argument, and the downloaded broadcast carries autoplay
        // true.
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.Keys.EXTRA_AUTOPLAY, false));

        // A second request for a cached episode still returns true, but it answers
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.downloadItem(EPISODE, false, false));
        assertEquals(EPISODE, last(AudioCacheService.Keys.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedAnswersAndCancelEndWithoutADownload() throws Exception {
        // The download is refused with a content-type error, so no file is written.
        String page = PodcastHost.BASE + "/html/page.mp3";
        download(page);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemStatus(page));
        assertEquals("Unacceptable content-type.", last(AudioCacheService.Keys.BROADCAST_ERROR)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FILE));

        // A missing file ends in ERROR, with a message that holds the 404 status.
        String missing = PodcastHost.BASE + "/missing/episode9.mp3";
        download(missing);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemStatus(missing));
        assertTrue(last(AudioCacheService.Keys.BROADCAST_ERROR)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FILE).contains("404"));

        String slow = PodcastHost.BASE + "/slow/episode2.mp3";
        // The FileDownloader is built from the started intent, and onHandleIntent runs on its own
        // thread so the test can cancel it mid-transfer.
        assertTrue(cache.downloadItem(slow, false, false));
        Intent start = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        // Polls every 20 ms, idling the main looper each time, until the item reports DOWNLOADING,
        // so the cancel below meets a running transfer.
        while (cache.getItemStatus(slow) != CacheItem.CacheStatus.DOWNLOADING) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        cache.cancelDownload(slow);
        // cancelDownload starts the downloader again, and that intent is fed to onStartCommand
        // with start id 2 while the worker still runs the first one.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join();
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItemStatus(slow));
        assertFalse(cache.isCached(slow));
        Intent downloaded = last("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED");
        // No DOWNLOADED broadcast may name the cancelled URI, though one for another download is
        // allowed.
        assertTrue(downloaded == null || !slow.equals(downloaded.getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI)));

        // A cancel for another download is passed over when the worker reaches it, and the
        // downloader goes on with the queued downloads.
        int errors = count("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR");
        downloader.onHandleIntent(new Intent("net.mivorio.dev459376.app636508.FileDownloader.action.CANCEL")
                .putExtra(AudioCacheService.Keys.EXTRA_FROM_URI, EPISODE));
        // An unchanged error count shows the stale cancel was passed over quietly.
        assertEquals(errors, count("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR"));
        assertTrue(cache.downloadItem(EPISODE, false, false));
        // The queued EPISODE request runs on the same downloader instance, which must still work
        // after the cancel.
        downloader.onHandleIntent(shadowOf(app).getNextStartedService());
        host.settle();
        assertTrue(cache.isCached(EPISODE));

        // With storage unmounted, downloadItem refuses the request and returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.downloadItem(PodcastHost.BASE + "/audio/episode3.mp3", false, false));
    }

    @Test
    public void deleteRemovesTheFile() {
        download(EPISODE);
        File file = new File(cache.getItemFilePath(EPISODE));
        // deleteItem accepts at once, and the file, the cached flag and the DELETED broadcast are
        // checked after settling.
        assertTrue(cache.deleteItem(EPISODE));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals(EPISODE, last(AudioCacheService.Keys.BROADCAST_DELETED)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI));
    }

    @Test
    public void cacheFilesKeepDownloadsAndResumePositions() {
        // Loading a.dat makes it the current cache file that the download and the progress below
        // go into.
        cache.requestCacheFile("a.dat");
        host.settle();
        assertEquals("a.dat", last(AudioCacheService.Keys.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME));
        download(EPISODE);
        // 1234 is a resume position stored with the item, and it is checked again after a.dat is
        // reloaded.
        cache.setItemProgress(EPISODE, 1234);

        // Switching saves a.dat first, then loads b.dat, which holds nothing yet.
        cache.requestCacheFile("b.dat");
        host.settle();
        assertEquals("a.dat", last(AudioCacheService.Keys.BROADCAST_SAVED)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME));
        assertEquals("b.dat", last(AudioCacheService.Keys.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME));
        assertFalse(cache.hasItem(EPISODE));

        // Switching back reloads a.dat, which restores both the download and the 1234 position.
        cache.requestCacheFile("a.dat");
        host.settle();
        assertTrue(cache.isCached(EPISODE));
        assertEquals(1234, cache.getItemProgress(EPISODE));

        // SAVE_CACHE and LOAD_CACHE as started intents.
        cache.onStartCommand(new Intent("net.mivorio.dev459376.app636508.AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.Keys.EXTRA_FILENAME, "c.dat"), 0, 1);
        host.settle();
        // Progress 99 is set after c.dat was saved, so loading c.dat must bring back 1234 and
        // discard it.
        cache.setItemProgress(EPISODE, 99);
        cache.onStartCommand(new Intent("net.mivorio.dev459376.app636508.AudioCache.action.LOAD_CACHE")
                .putExtra(AudioCacheService.Keys.EXTRA_FILENAME, "c.dat"), 0, 2);
        host.settle();
        assertEquals("c.dat", last(AudioCacheService.Keys.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME));
        assertEquals(1234, cache.getItemProgress(EPISODE));
    }
}
