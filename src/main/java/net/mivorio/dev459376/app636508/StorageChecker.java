/*
 * Reads the external storage state afresh on every call, with nothing cached. Downloads are
 * allowed exactly when storage is mounted for writing, so a read-only or unmounted volume stops
 * them.
 */
package net.mivorio.dev459376.app636508;

import android.os.Environment;

/** Whether the external storage that holds the cache can be used. */
public final class StorageChecker {
    private StorageChecker() {
    }

    /** External storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start: the cache's storage can be written. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
