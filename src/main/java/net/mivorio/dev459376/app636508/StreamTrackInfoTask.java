/*
 * Reads a track's tags in the background and routes them through deliver on the main thread. A
 * read that fails or finds no tags reaches the listener instead of the callback.
 */
package net.mivorio.dev459376.app636508;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a url: a remote file or a path on the device. */
public class StreamTrackInfoTask extends TrackLoadTask<String, TrackInfo> {

    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs use the overload that takes a URL and headers, here with no headers, and
            // anything else is opened as a file path.
            if (urls[0].startsWith("http:") || urls[0].startsWith("https:")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info);
    }
}
