/*
 * Called from TrackLoadTask.deliver, and only ever with non-null tags.
 */
package net.mivorio.dev459376.app636508;

/** Gets the tags a track info task read. */
public interface TrackInfoCallback {
    void onResult(TrackInfo trackInfo);
}
