/*
 * Fetches a Shoutcast status page off the main thread, using an address derived from a stream URL,
 * and hands the parsed figures to the listener on the main thread. Every failure path goes through
 * fail, which stores a message and a code. onPostExecute reads them after the background work
 * ends, so errorListener hears the reason before listener gets null. The TrackLoadTask listener is
 * passed as null, so only this task's own Listener is ever told.
 */
package net.mivorio.dev459376.app636508;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html figures of a stream's Shoutcast server. The listener gets them, or null when
 * the fetch failed; errorListener, where set, is told why first.
 */
public class RemoteTrackInfoTask extends TrackLoadTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);

        /**
         * Why a fetch failed: -1 the server could not be read, -2 its answer holds no figures, -3
         * it answered with an HTTP error, -4 the fetch was cancelled.
         */
        default void onError(String err, int code) {
        }
    }

    /** Told why a fetch failed, before the listener gets null. */
    Listener errorListener;
    /**
     * Set only in the constructor; onPostExecute calls it on every run, with figures or with null.
     */
    private final Listener listener;
    private String error;
    private int errorCode;

    public RemoteTrackInfoTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
            // Shoutcast servers answer 7.html only to browsers.
            HttpURLConnection con = HttpUtils.openConnection(page, "text/html", "Mozilla/5.0", 15 * 1000, 15 * 1000);
            try {
                if (con.getResponseCode() >= 400) {
                    return fail("HTTP " + con.getResponseCode() + " " + con.getResponseMessage(), -3);
                }
                InputStream in = con.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop stops reading as soon as the task is cancelled, so a slow server does
                // not hold the thread for the whole body.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                in.close();
                if (isCancelled()) {
                    return fail("Cancelled", -4);
                }
                // ISO-8859-1 maps every byte to one char, so no body can fail to decode; any
                // failure comes from parse.
                ShoutcastInfo info = ShoutcastInfo.parse(body.toString("ISO-8859-1"));
                return info != null ? info : fail("No Shoutcast figures at " + page, -2);
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), -1);
        }
    }

    private ShoutcastInfo fail(String message, int code) {
        error = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != null && errorListener != null) {
            errorListener.onError(error, errorCode);
        }
        listener.onShoutcastInfoLoaded(info);
    }
}
