/*
 * Builds GET connections with redirects, timeouts and optional headers, tests a response's content
 * type against a list, and copies a response body to a file. download drives the transfer: it
 * checks the status, reports the expected size, then loops over 16 KB reads. After each write it
 * reports the running total and stops when the callback asks. The connection it is given is
 * disconnected when it finishes.
 */
package net.mivorio.dev459376.app636508;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP connections and downloads for the feed and the episode cache. */
public final class HttpUtils {

    /** Told of each chunk a download writes; answering true cancels the download. */
    public interface ProgressCallback {
        boolean onProgress(long bytesProcessed);

        void addDownloadedBytes(long bytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection that follows redirects. acceptHeader and userAgent are sent only
     * when given.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // No network traffic happens here; the request is sent when the response code or body is
        // first read.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection does not follow a redirect that switches protocol, such as http to
        // https, even with this set.
        con.setInstanceFollowRedirects(true);
        con.setConnectTimeout(connectTimeoutMillis);
        con.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            con.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        return con;
    }

    /** True when the answer's content type is one of mimeTypes, parameters aside. */
    public static boolean isUnacceptable(HttpURLConnection con, Collection<String> mimeTypes) {
        String contentType = con.getContentType();
        // A response without a content type never matches.
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off and case is ignored, so "text/xml; charset=utf-8" compares as
        // "text/xml".
        contentType = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to file. The callback first gets the expected size through
     * addDownloadedBytes, where the server gives it, then the running count after each chunk. A
     * cancel stops the download and removes the partial file. An HTTP error throws.
     */
    public static void download(HttpURLConnection con, File file, ProgressCallback callback) throws IOException {
        int code = con.getResponseCode();
        // This throws before the output file is opened, so an existing file of that name is left
        // as it was.
        if (code >= 400) {
            throw new IOException("HTTP " + code + " " + con.getResponseMessage());
        }
        long length = con.getContentLengthLong();
        // An unknown length (-1) or a zero length is not reported.
        if (length > 0) {
            callback.addDownloadedBytes(length);
        }
        boolean cancelled = false;
        InputStream in = con.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            // After each write the running total goes to onProgress. With full reads, a 40000-byte
            // body reports 16384, 32768 and 40000.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                total += n;
                if (callback.onProgress(total)) {
                    cancelled = true;
                    break;
                }
            }
        } finally {
            // Runs on every way out of the loop, including read and write errors.
            out.close();
            in.close();
            con.disconnect();
        }
        if (cancelled) {
            // Only a cancel removes the file; after an IOException the partial file stays.
            file.delete();
        }
    }
}
