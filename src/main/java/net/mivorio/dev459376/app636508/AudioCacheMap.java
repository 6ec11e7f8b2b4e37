/*
 * Keeps download state per episode uri in an insertion-ordered map of CacheItem entries, which are
 * created on first write through getOrAdd. Readers such as getItem never add entries; for unknown
 * uris they answer with CacheItem.empty() or -1. The same fields go out in the same order to a
 * DataOutputStream for the saved file and to a Parcel for intents, and read and CREATOR rebuild
 * them in that order. Only setItemStatus notifies the listener, and only when the status really
 * changes.
 */
package net.mivorio.dev459376.app636508;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The episodes of the cache, by uri. Files live in the app's folder on external storage. Each
 * status change is told to the StatusCallback.
 */
public class AudioCacheMap implements CacheListener, Parcelable {

    /** A shared map that stands for no cache; AudioCacheService never writes into it. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
     * they were first added, and a round trip keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not serialized; a map rebuilt from a file or a parcel has no listener until setListener is
     * called.
     */
    private StatusCallback callback;

    public AudioCacheMap() {
    }

    /**
     * The only place entries are created. Every setter goes through it, so setting any field of an
     * unknown uri adds an entry whose other fields are as a new CacheItem has them.
     */
    private CacheItem getOrAdd(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev459376.app636508/files/audio").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setItemProgress(String fromUri, int value) {
        getOrAdd(fromUri).progress = value;
    }

    @Override
    public void setItemProgressStatus(String fromUri, int value, CacheItem.CacheStatus status) {
        // Progress is set first, so a listener that reads progress when told of the new status
        // already sees the new value.
        setItemProgress(fromUri, value);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        getOrAdd(fromUri).path = path;
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheItem item = getOrAdd(fromUri);
        // Setting the same status again is silent, so repeated progress updates with an unchanged
        // status fire no callbacks.
        if (item.status != status) {
            item.status = status;
            if (callback != null) {
                callback.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        getOrAdd(fromUri).downloaded = downloaded;
    }

    @Override
    public void setListener(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Needs both the downloaded flag and a non-empty path; an entry still downloading, or one
        // without a path, counts as not cached.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public int getItemProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        // -1 tells an unknown uri apart from a known one at 0 progress.
        return item != null ? item.progress : -1;
    }

    @Override
    public CacheItem.CacheStatus getItemStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getItemFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemName(String fromUri) {
        return new File(getItemFilePath(fromUri)).getName();
    }

    /** A file name in the cache folder that is unique to the uri and keeps its extension. */
    @Override
    public String createItemPath(String fromUri) {
        // The hex hash in front keeps apart two uris whose guessed file names match, such as two
        // episode.mp3 files from different hosts; guessFileName supplies the name with its
        // extension.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCachePath(), name).getAbsolutePath();
    }

    /** Writes the map for AudioCacheLoader's read. */
    void write(DataOutputStream out) throws IOException {
        // Format: an int count, then for each entry the uri, path, progress, status name and
        // downloaded flag; read must consume them in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            // Status is stored by enum name, so renaming a constant makes older files fail in
            // valueOf.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.getOrAdd(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.getOrAdd(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
