/*
 * Lets a listener follow cache status changes, keyed by the episode's file name.
 */
package net.mivorio.dev459376.app636508;

/** Told of each change of an episode's cache status. */
public interface StatusCallback {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
