/*
 * Holds one episode's cache record as plain public fields. Each status value carries its display
 * text as a string resource, and one shared instance stands for episodes the cache lacks.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;

/** What the cache knows of one episode: its file, whether it is downloaded, its status and resume position. */
public class CacheItem {

    /**
     * Each value keeps the id of its label string. EpisodeAdapter shows PLAYING, PAUSED and
     * DOWNLOADED directly, and otherwise shows the status the cache reports.
     */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /** The status line's text. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * This is a single instance with public mutable fields, so a write to it is seen by every
     * caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Path of the episode's file in the cache, "" until one is made. */
    public String path = "";
    /** Resume position in milliseconds. */
    public int progress;
    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;

    /** The shared item that stands for an episode the cache doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
