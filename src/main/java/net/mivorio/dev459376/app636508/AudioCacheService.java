/*
 * Keeps a map of audio items keyed by source URI, hands downloads to the FileDownloader service,
 * and writes and reads that map through the AudioCacheSaver and AudioCacheLoader services. Item
 * queries and setters forward to the cache field, returning neutral values while it is null. Three
 * receivers registered in onCreate turn the helper services' broadcasts into item status updates
 * and into this service's own broadcasts, whose names are in Keys. Saves and loads are tracked by
 * the file name in flight. Switching cache files saves the loaded file first and loads the new one
 * when the save reports back. onDestroy unregisters the receivers, saves the loaded file and drops
 * the cache.
 */
package net.mivorio.dev459376.app636508;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import net.mivorio.dev459376.app636508.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheListener
{

    // System
    private final Handler handler = new Handler();
    /**
     * External listener set through setListener; it receives every status change relayed by the
     * cache listener installed in onCreate and again when a cache file is loaded.
     */
    private StatusCallback callback;



    /**
     * Like the other forwarding methods below, this falls back to a neutral value when cache is
     * null, as it is after onDestroy.
     */
    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }


    @Override
    public final CacheItem getItem(final String fromUri) {
        // With no cache, returns CacheItem.empty() instead of null, so callers can use the result
        // without a null check.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }


    @Override
    public final void setItemProgress(final String fromUri, final int value) {
        if (cache != null) {
            cache.setItemProgress(fromUri, value);
        }
    }


    @Override
    public final void setItemProgressStatus(final String fromUri, final int value, final CacheStatus status) {
        if (cache != null) {
            cache.setItemProgressStatus(fromUri, value, status);
        }
    }


    @Override
    public final void setItemPath(final String fromUri, final String path) {
        if (cache != null) {
            cache.setItemPath(fromUri, path);
        }
    }


    @Override
    public final void setItemStatus(final String fromUri, final CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }


    @Override
    public final void setItemDownloaded(final String fromUri, final boolean downloaded) {
        if (cache != null) {
            cache.setItemDownloaded(fromUri, downloaded);
        }
    }


    /**
     * Only stores the callback; the cache's own listener stays the wrapper installed in onCreate,
     * which forwards to this field when it is set.
     */
    @Override
    public final void setListener(final StatusCallback callback) {
        this.callback = callback;
    }


    /**
     * Returns false when nothing can be done (no cache, empty URI, storage unavailable) and true
     * when the item was found in the cache or queued. The download itself finishes later and is
     * reported through FileDownloaderReceiver.
     */
    public final boolean downloadItem(final String fromUri, final boolean overwrite, final boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Example: with overwrite false and a cached item whose file still exists, the item
        // becomes READY and ALREADY_IN_CACHE is sent, with no new download. If the file is gone
        // from disk, the method falls through and queues a fresh download.
        if (!overwrite && cache.isCached(fromUri)) {
            final String path = cache.getItemFilePath(fromUri);
            if (new File(path).exists()) {
                cache.setItemStatus(fromUri, CacheStatus.READY);

                final Intent broadcast = new Intent();
                broadcast.setAction(Keys.BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Keys.EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(Keys.EXTRA_TO_PATH, path);
                broadcast.putExtra(Keys.EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(broadcast);

                return true;
            }
        }

        // Checked only after the cache hit above, so an item already on disk is still reported
        // even when storage is reported unavailable.
        if (!StorageChecker.isAvailable()) {
            return false;
        }

        cache.setItemStatus(fromUri, CacheStatus.QUEUED);

        // Queue item for download
        new File(cache.getCachePath()).mkdirs();
        final String path = cache.createItemPath(fromUri);
        cache.setItemPath(fromUri, path);

        final Intent download = new Intent(this, FileDownloader.class);
        download.putExtra(Keys.EXTRA_FROM_URI, fromUri);
        // The target is read back through getItemFilePath after setItemPath, so the downloader
        // writes to the same path the cache reports for the item.
        download.putExtra(
                Keys.EXTRA_TO_PATH,
                cache.getItemFilePath(fromUri)
        );
        // Asks the downloader for audio content. The list below names text/html as a type it
        // should not accept.
        download.putExtra("net.mivorio.dev459376.app636508.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra(Keys.EXTRA_AUTOPLAY, autoPlay);
        download.putExtra(Keys.EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptedMimeTypes = new ArrayList<String>();
        unacceptedMimeTypes.add("text/html");
        download.putStringArrayListExtra("net.mivorio.dev459376.app636508.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeTypes);
        // Status moves from QUEUED to DOWNLOADING only when the downloader's DOWNLOADING broadcast
        // arrives.
        startService(download);
        return true;
    }


    /* package */ final void broadcastError() {
        // Generic error broadcast with an empty EXTRA_FILE; used when no message or file name is
        // available.
        final Intent broadcast = new Intent();
        broadcast.setAction(Keys.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Keys.EXTRA_FILE, "");
        sendBroadcast(broadcast);
    }


    /* package */ final void broadcastStatusChange(final String fromUri, final CacheStatus status) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Keys.BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must rebuild it with
        // CacheStatus.valueOf.
        broadcast.putExtra(Keys.EXTRA_STATUS, status.name());
        broadcast.putExtra(Keys.EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }


    @Override
    public final boolean hasItem(final String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }


    @Override
    public final boolean isCached(final String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }


    @Override
    public final int getItemProgress(final String fromUri) {
        // -1 is the progress sentinel when there is no cache.
        return cache != null ? cache.getItemProgress(fromUri) : -1;
    }


    @Override
    public final CacheStatus getItemStatus(final String fromUri) {
        return cache != null ? cache.getItemStatus(fromUri) : CacheStatus.NONE;
    }


    @Override
    public final String getItemFilePath(final String fromUri) {
        return cache != null ? cache.getItemFilePath(fromUri) : "";
    }


    @Override
    public final String getItemName(final String fromUri) {
        return cache != null ? cache.getItemName(fromUri) : "";
    }


    @Override
    public final String createItemPath(final String fromUri) {
        return cache != null ? cache.createItemPath(fromUri) : "";
    }


    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service, so bound clients call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /* package */ interface Keys
    {

        /* Extras */

        String EXTRA_FROM_URI = "net.mivorio.dev459376.app636508.extra.FROM_URI";

        /**
         * Path of the cached file. It is sent to the downloader and echoed in the DOWNLOADING,
         * DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts.
         */
        String EXTRA_TO_PATH = "net.mivorio.dev459376.app636508.extra.TO_PATH";

        String EXTRA_OVERWRITE = "net.mivorio.dev459376.app636508.extra.OVERWRITE";

        String EXTRA_AUTOPLAY = "net.mivorio.dev459376.app636508.extra.AUTOPLAY";

        String EXTRA_STATUS = "net.mivorio.dev459376.app636508.extra.STATUS";

        /**
         * Carries the source URI in status-change and delete-error broadcasts, the downloader's
         * message in download-error broadcasts, and an empty string from broadcastError.
         */
        String EXTRA_FILE = "net.mivorio.dev459376.app636508.extra.FILE";

        /**
         * Read from the downloader's error intents and set on the broadcast sent when a delete
         * fails.
         */
        String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE";

        /**
         * Carries the whole cache map to the saver and back from the loader's LOADED broadcast.
         */
        String EXTRA_AUDIO_CACHE = "net.mivorio.dev459376.app636508.extra.AUDIO_CACHE";

        /**
         * Identifies which cache file a save or load refers to; replies whose name does not match
         * the one in flight are ignored.
         */
        String EXTRA_FILENAME = "net.mivorio.dev459376.app636508.extra.FILENAME";


        /* Broadcasts to send */

        String BROADCAST_DOWNLOADING = "net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADING";

        String BROADCAST_DOWNLOADED = "net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED";

        String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE";

        String BROADCAST_CANCELLED = "net.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED";

        String BROADCAST_DELETED = "net.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED";

        String BROADCAST_ERROR = "net.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR";

        /**
         * Sent for every change the cache listener reports, carrying the status name and the URI.
         */
        String BROADCAST_STATUS_CHANGE = "net.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE";

        String BROADCAST_SAVED = "net.mivorio.dev459376.app636508.AudioCache.broadcast.SAVED";

        String BROADCAST_LOADED = "net.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED";

    }

    /**
     * Set only when a load succeeds; empty means no cache file is loaded. requestCacheFile and
     * onDestroy rely on this.
     */
    private String loadedFileName = "";


    /**
     * Returns without doing anything when the name equals savingFileName, so a second request for
     * the same file while its save is in flight does not start a second save. savingFileName is
     * cleared when the saver replies.
     */
    final void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }

        final Intent save = new Intent(this, AudioCacheSaver.class);
        // The current map is passed as an intent extra, so the saver works on what the map holds
        // at this call.
        save.putExtra(AudioCacheService.Keys.EXTRA_AUDIO_CACHE, ((AudioCacheMap) cache));
        save.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
        isSaving = true;
        savingFileName = fileName;
        startService(save);
    }

    /* Cache persist */
    private boolean isSaving;

    /**
     * Like saveCache, ignores a repeat request for the file already being loaded. The map is
     * replaced only when LOADED arrives.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) {
            return;
        }

        final Intent load = new Intent(this, AudioCacheLoader.class);
        load.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
        isLoading = true;
        loadingFileName = fileName;
        startService(load);
        // A load started for the pending file fulfils that request, so the pending name is cleared
        // to keep the saver receiver from loading it again.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    private String savingFileName;

    private String loadingFileName;

    /**
     * File requested through requestCacheFile while another file was loaded; it is loaded after
     * the save of the current file reports back.
     */
    private String pendingFileName = "";

    private boolean isLoading;

    /**
     * Example: with "a.dat" loaded, requesting "b.dat" records b.dat as pending and saves a.dat;
     * when the saver replies for a.dat, b.dat is loaded. Requesting "a.dat" again only clears any
     * pending name.
     */
    public final void requestCacheFile(final String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        // With nothing loaded there is nothing to save, so the file is loaded directly.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFileName)) {
            pendingFileName = fileName;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }


    /**
     * Starts as a fresh map so the forwarding methods work before onCreate. Replaced by the loaded
     * map on LOADED, and nulled in onDestroy.
     */
    private CacheListener cache = new AudioCacheMap();


    public final void cancelDownload(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        final CacheStatus status = cache.getItemStatus(fromUri);
        // Only an item in DOWNLOADING reaches the cancel request; the downloader's CANCELLED
        // broadcast later sets the item's status.
        if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
            // Built with an explicit component, so the cancel action goes only to FileDownloader.
            final Intent cancel = new Intent("net.mivorio.dev459376.app636508.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancel.putExtra(Keys.EXTRA_FROM_URI, fromUri);
            startService(cancel);
        }
    }

    /* Receiver for saver broadcasts */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        AudioCacheService.Keys.EXTRA_FILENAME);
                // Ignores replies for any save other than the one in flight, including late
                // replies after savingFileName was reset.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                final Intent broadcast = new Intent();
                broadcast.setAction(AudioCacheService.Keys.BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);
                isSaving = false;
                savingFileName = "";

                // Is there a queued request?
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // Loading only after the save reply keeps the current map from being replaced
                    // before it has been handed to the saver.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                // A cancelled or failed save still clears the in-flight state and starts the
                // pending load, so a file switch is not left waiting.
                broadcastCancelled(fileName);
                isSaving = false;
                savingFileName = "";

                // Is there a queued request?
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                broadcastError();
                isSaving = false;
                savingFileName = "";

                // Is there a queued request?
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /* package */ final void broadcastCancelled(final String fileName) {
        final Intent cancelled = new Intent();
        cancelled.setAction(AudioCacheService.Keys.BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
        sendBroadcast(cancelled);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // This branch is a separate if rather than part of the else-if chain below; the
            // actions differ, so at most one branch runs per intent.
            if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI);
                // Only URIs already known to the cache are updated; broadcasts for other URIs are
                // dropped.
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(AudioCacheService.Keys.EXTRA_TO_PATH);
                    cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.Keys.BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.Keys.EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(AudioCacheService.Keys.EXTRA_TO_PATH, toPath);
                    sendBroadcast(broadcast);
                }
            }

            if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(AudioCacheService.Keys.EXTRA_TO_PATH);
                    // Marks the item as downloaded before setting its status, so both are set by
                    // the time DOWNLOADED is sent.
                    cache.setItemDownloaded(fromUri, true);
                    cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
                    // The autoplay flag is read from the downloader's broadcast, defaulting to
                    // false, and passed on so the receiver of DOWNLOADED can decide on playback.
                    final boolean autoPlay = intent.getBooleanExtra(Keys.EXTRA_AUTOPLAY, false);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.Keys.BROADCAST_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.Keys.EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(AudioCacheService.Keys.EXTRA_TO_PATH, toPath);
                    broadcast.putExtra(AudioCacheService.Keys.EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(broadcast);
                }
            }
            else if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // Only the item status is updated here; this branch sends no broadcast of its
                    // own.
                    cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
            else if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheStatus.ERROR);
                    final String message = intent.getStringExtra(AudioCacheService.Keys.EXTRA_ERROR_MESSAGE);
                    // A non-empty message goes out in EXTRA_FILE of the error broadcast; otherwise
                    // the generic broadcastError is used.
                    if (message != null && message.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.Keys.BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.Keys.EXTRA_FILE, message);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Returns false if there is no cache, the URI is empty, storage is unavailable or the item is
     * not cached. Returns true otherwise, even when the item has no path and so nothing is
     * deleted.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !StorageChecker.isAvailable()
                || !cache.isCached(fromUri)) {
            return false;
        }

        final String filePath = cache.getItemFilePath(fromUri);
        // An item with no stored path has no file to delete, so the request counts as done without
        // changing the item.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        // The delete outcome arrives through onResult, so the return value below only means the
        // request was accepted, not that the file is gone.
        if (new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                @Override
                public void onResult(final boolean result) {
                    if (result) {
                        // Deleted. The service's own setters, as the cache is gone after onDestroy.
                        setItemDownloaded(fromUri, false);
                        setItemStatus(fromUri, CacheStatus.READY);

                        final Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.Keys.BROADCAST_DELETED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.Keys.EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(AudioCacheService.Keys.EXTRA_TO_PATH, filePath);
                        sendBroadcast(broadcast);
                    } else {
                        // Error
                        final String message = getString(R.string.unable_to_delete_file, filePath);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.Keys.BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.Keys.EXTRA_ERROR_MESSAGE, message);
                        broadcast.putExtra(AudioCacheService.Keys.EXTRA_FILE, fromUri);
                        sendBroadcast(broadcast);
                    }
                }

            }).execute(filePath);
        } else {
            // The file is already missing, so the item is reset directly and no DELETED broadcast
            // is sent.
            cache.setItemDownloaded(fromUri, false);
            cache.setItemStatus(fromUri, CacheStatus.READY);
        }

        return true;
    }

    @Override
    public void onCreate()
    {
        // Replaces the cache with a fresh map when it is null or the shared EMPTY_CACHE instance.
        if (cache == null || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap();
        }
        // Every status change becomes a STATUS_CHANGE broadcast and is also passed to the external
        // callback if one is set.
        cache.setListener(new StatusCallback() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                broadcastStatusChange(fileName, status);
                if (callback != null) {
                    callback.onStatusChanged(fileName, status);
                }
            }
        });

        /* FileDownloader receiver */
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(
                    "net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        /* Saver receiver */
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter(
                    "net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, saverFilter);
                // Save state starts cleared when the saver receiver is registered.
                isSaving = false;
                savingFileName = "";
            }
        }

        /* Loader receiver */
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(
                    "net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, loaderFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * On Android 13 (TIRAMISU) and later the receivers are registered with RECEIVER_NOT_EXPORTED,
     * so broadcasts from other apps do not reach them; older versions use the plain overload.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Each receiver is unregistered only if it was registered, and the matching in-flight
        // state is cleared with it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // Save any existing downloads to file
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaching the listener stops status changes in the old map from reaching the
            // service's broadcasts or the callback.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Routes the intent's action: SAVE_CACHE and LOAD_CACHE start persistence, DOWNLOAD and
        // DELETE act on one URI, and START, SET_ITEM and unknown actions do nothing.
        final String action = intent.getAction();

        // START needs no handling
        if (!action.equals("net.mivorio.dev459376.app636508.AudioCache.action.START")) {

            // SAVE_CACHE
            if (action.equals("net.mivorio.dev459376.app636508.AudioCache.action.SAVE_CACHE")) {
                final String fileName = intent.getStringExtra(Keys.EXTRA_FILENAME);
                // When no file name is given, a fixed default cache file name is used, so a save
                // and a load without names refer to the same file.
                saveCache((fileName == null || fileName.length() == 0)
                                ? "net.mivorio.dev459376.app636508_cache.dat" : fileName);
            }

            // LOAD_CACHE
            else if (action.equals("net.mivorio.dev459376.app636508.AudioCache.action.LOAD_CACHE")) {
                final String fileName = intent.getStringExtra(Keys.EXTRA_FILENAME);
                loadCache(
                        (fileName == null || fileName.length() == 0)
                                ? "net.mivorio.dev459376.app636508_cache.dat" : fileName);
            }

            // SET_ITEM is accepted but does nothing
            else if (!action.equals("net.mivorio.dev459376.app636508.AudioCache.action.SET_ITEM")) {

                // DOWNLOAD
                if (action.equals("net.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD")) {
                    downloadItem(
                            intent.getStringExtra(Keys.EXTRA_FROM_URI),
                            intent.getBooleanExtra(Keys.EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(Keys.EXTRA_AUTOPLAY, false));
                }

                // DELETE
                else if (action.equals("net.mivorio.dev459376.app636508.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra(Keys.EXTRA_FROM_URI));
                }
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted until another
        // start request arrives.
        return android.app.Service.START_NOT_STICKY;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        AudioCacheService.Keys.EXTRA_FILENAME);
                // Results for a file other than the one being loaded are ignored, which also drops
                // late replies after loadingFileName was reset.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // Replaces the whole map with the parcel from the loader, so anything in the
                    // previous map is dropped. requestCacheFile saves the current file first when
                    // switching.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            AudioCacheService.Keys.EXTRA_AUDIO_CACHE);

                    // Clears a pending request for this same file so a later save reply does not
                    // load it a second time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Hook up to existing listener
                    cache.setListener(new StatusCallback() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                            broadcastStatusChange(fileName, status);
                            if (callback != null) {
                                callback.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    // Broadcast of loaded Cache
                    final Intent loaded = new Intent();
                    loaded.setAction(AudioCacheService.Keys.BROADCAST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
                    sendBroadcast(loaded);
                    // Load state is cleared only after LOADED is sent, so a new loadCache for this
                    // file is ignored until then.
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                // A cancelled or failed load leaves the previous map and loadedFileName unchanged.
                broadcastCancelled(fileName);
                isLoading = false;
                loadingFileName = "";
            }
            else if ("net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                broadcastError();
                isLoading = false;
                loadingFileName = "";
            }
        }

    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
