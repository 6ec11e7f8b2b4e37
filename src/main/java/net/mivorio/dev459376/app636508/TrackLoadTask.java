/*
 * Base of the track info tasks. Subclasses read in doInBackground and then call deliver from
 * onPostExecute, so the result is routed on the main thread. The callback field must be set before
 * the task finishes, while the listener is fixed by the constructor and may be null.
 */
package net.mivorio.dev459376.app636508;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background read of a track's info, which the list screen cancels when it goes. The tag
 * readers hand what they read to callback, and tell listener when they read nothing.
 */
public abstract class TrackLoadTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfoLoaded();
    }

    /** Gets the tags; without it, or without tags, the listener is told. */
    TrackInfoCallback callback;
    private final Listener listener;

    protected TrackLoadTask(Listener listener) {
        this.listener = listener;
    }

    /** The retriever's tags, or null when it holds none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with only a year still counts as tagged; null is returned only when all three
        // keys are missing.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    /** For the tag readers: the tags go to the callback, or the listener hears that there are none. */
    protected void deliver(TrackInfo info) {
        // A missing callback falls through to the listener even when tags were read, and those
        // tags are then dropped.
        if (info != null && callback != null) {
            callback.onResult(info);
        } else if (listener != null) {
            listener.onTrackInfoLoaded();
        }
    }
}
