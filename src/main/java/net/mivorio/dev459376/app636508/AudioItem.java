/*
 * Describes one playable track and carries it between components. Builder collects the fields, the
 * private constructor copies them, and writeToParcel with CREATOR moves them through intents in a
 * fixed order. There are three levels of sameness: matches compares only the uri, isSameAs adds
 * the type, and equals compares every field. hashCode uses only the uri, so equal items always
 * hash alike.
 */
package net.mivorio.dev459376.app636508;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, a stream, a bundled asset or a local file. Immutable; made
 * through {@link Builder}.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from. The names are the values of the track-types array.
     */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A remote file that can be streamed or downloaded into the cache. */
        REMOTE,
        /** A live stream, which can only be streamed. */
        STREAM,
        /** A podcast's RSS feed, which the playlist's Expander turns into its episodes. */
        PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built from a fresh Builder, so its uri and texts are null, its type is REMOTE and its
     * duration is 0.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String pubDate;
    public final String summary;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final String artist;
    public final String album;
    public final String year;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        type = builder.type;
        pubDate = builder.pubDate;
        summary = builder.summary;
        duration = builder.duration;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
    }

    /** The shared item with no uri, used where there is no current track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Null-tolerant equality: two nulls are equal, and a null never equals an item.
        return a == null ? b == null : a.equals(b);
    }

    public boolean isDownloadable() {
        // Both REMOTE and STREAM answer true; AudioService uses this to set its streaming flag for
        // tracks that are neither cached nor assets.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same track: the same uri and type, whatever its other facts. */
    public boolean isSameAs(AudioItem other) {
        // Unlike matches, which is false whenever this uri is null, this also requires equal
        // types.
        return other != null && ObjectUtils.equal(uri, other.uri) && type == other.type;
    }

    /** The same audio, by uri alone. */
    public boolean matches(AudioItem other) {
        // Ignores type, so an ASSET entry and a FILE entry with the same uri match.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Starts with isSameAs, so items of different types are never equal, even with identical
        // texts.
        return isSameAs(other) && duration == other.duration
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(pubDate, other.pubDate)
                && ObjectUtils.equal(summary, other.summary)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Equal items share a uri and therefore a hash; items that differ
        // only in other fields simply collide.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly, since a Parcel carries no
        // field names.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // A null type is written as a null string and read back as null instead of failing in
        // valueOf.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(pubDate);
        dest.writeString(summary);
        dest.writeInt(duration);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            String type = in.readString();
            builder.type = type != null ? Type.valueOf(type) : null;
            builder.pubDate = in.readString();
            builder.summary = in.readString();
            builder.duration = in.readInt();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static final class Builder {
        public String uri;
        public String title;
        public String description;
        /**
         * Defaults to REMOTE, so an item built without setting type is treated as a remote file.
         */
        public Type type = Type.REMOTE;
        public String pubDate;
        public String summary;
        public int duration;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
