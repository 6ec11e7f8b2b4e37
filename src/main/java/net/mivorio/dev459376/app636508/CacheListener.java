/*
 * Declares per-episode cache operations keyed by the episode's remote URI, the same string
 * EpisodeAdapter passes as item.uri. They read and write an item's progress, status, path and
 * downloaded flag, and register a status callback.
 */
package net.mivorio.dev459376.app636508;

/** The audio cache map's calls, as AudioCacheMap holds them and AudioCacheService forwards them. */
public interface CacheListener {
    String getCachePath();

    CacheItem getItem(String fromUri);

    void setItemProgress(String fromUri, int value);

    /**
     * Sets progress and status together in one call.
     */
    void setItemProgressStatus(String fromUri, int value, CacheItem.CacheStatus status);

    void setItemPath(String fromUri, String path);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void setListener(StatusCallback callback);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    int getItemProgress(String fromUri);

    CacheItem.CacheStatus getItemStatus(String fromUri);

    String getItemFilePath(String fromUri);

    String getItemName(String fromUri);

    String createItemPath(String fromUri);
}
