/*
 * Reads tags off the main thread. The background step points a MediaMetadataRetriever at the part
 * of the asset file that the descriptor covers and reads tags through the inherited readTags.
 * onPostExecute then hands the result to deliver on the main thread.
 */
package net.mivorio.dev459376.app636508;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset. */
public class AssetTrackInfoTask extends TrackLoadTask<AssetFileDescriptor, TrackInfo> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor refers to a region inside a
            // larger file, not to a whole file.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                afds[0].close();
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
