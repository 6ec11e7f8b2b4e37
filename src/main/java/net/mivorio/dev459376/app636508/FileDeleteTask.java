/*
 * Runs File.delete on a background thread and passes the boolean result to the callback on the
 * main thread.
 */
package net.mivorio.dev459376.app636508;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False covers both a missing file and one that could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
