/*
 * Keeps the tracks, the current position, and the shuffle and repeat modes that moveNext and
 * movePrevious follow, together with the podcast's title, author and image. A playlist is made in
 * one of three ways: from a Builder filled by hand, from a Store that reads a saved JSON file into
 * a Builder, or from an Expander that turns the podcast's resource arrays, fetching RSS feeds
 * where needed, into a Builder. Store.write is the reverse of Store.load, and the current index is
 * checked against the tracks again whenever a playlist is built.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the modes that move it, and the podcast's facts
 * once the Expander has read its feed.
 */
public class Playlist {

    public enum Type { MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; AUTO is the end of a track. */
    public enum AdvanceMode { MANUAL, AUTO }

    /**
     * Created on first use by ensureInitialized and shared by every playlist for shuffle picks.
     */
    private static Random random;

    /**
     * Always equal to name; isSameAs compares playlists by it.
     */
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String link;
    public String imageUrl;
    public String description;
    /** The address of the feed the tracks came from, if any. */
    public String source;
    /** The asset folder of bundled tracks, or null. */
    public String folder;
    public Type type;
    public String activityClassName;
    /** The activity name prefix of the playlist's name, which the episode screen's class contains. */
    public String activityKey;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public Builder.State state;
    public long timestamp;
    /**
     * The list passed in by the builder is kept, not copied, so an Expander's playlist shares the
     * Expander's list.
     */
    public final List<AudioItem> items;
    /**
     * Not saved by Store.write, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; every other value the class itself assigns is a valid index.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.name;
        name = builder.name;
        title = builder.title;
        author = builder.author;
        link = builder.link;
        imageUrl = builder.imageUrl;
        description = builder.description;
        source = builder.source;
        folder = builder.folder;
        type = builder.type;
        activityClassName = builder.activityClassName;
        // Cuts the name at its first '/': "Podcast23871/feed" gives "Podcast23871", while a name
        // without '/', or one starting with it, is kept whole.
        activityKey = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : name;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        state = builder.state;
        timestamp = builder.timestamp;
        // Items are assigned before the index check below, because that check measures against
        // them.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        // A saved index past the end of the tracks becomes -1, for example 5 with 3 tracks.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
    }

    /**
     * The playlist that a Store has loaded. The context takes no part in it.
     */
    public Playlist(Store store, Context context) {
        // store.loaded is set only when load completed, so this needs a Store in state COMPLETE.
        this(store.loaded);
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the podcast's track arrays hold a feed for the Expander. */
    public static boolean isExpandable(Context context) {
        // Looks for "PODCAST" among the resource array's values, matched exactly against the enum
        // name.
        for (String type : context.getResources().getStringArray(R.array.Podcast23871_track_types)) {
            if (AudioItem.Type.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean hasTrack(int index) {
        return isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks without a uri are skipped. With duplicates the first index wins, and a null
            // uri argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored, so this can never set the position back to -1.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Excludes -1 so that, when nothing is current, asking about -1 does not match.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track as the modes say. At the end of the list only ALL_TRACKS wraps to
     * the first; ONE_TRACK keeps the track when it ended by itself. Returns false when it stays.
     */
    public boolean moveNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats one track; a manual next under ONE_TRACK moves on as
        // usual.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle may pick the current track again and never stops at the end, whatever the repeat
        // mode.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            currentIndex = random.nextInt(items.size());
            return true;
        }
        // With no current track (-1) this moves to 0. With 3 tracks at index 2, it returns false
        // under OFF and ONE_TRACK and wraps to 0 under ALL_TRACKS.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first only ALL_TRACKS wraps to the last. */
    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffle is not consulted here; previous always steps back in list order.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // This is checked before the -1 case, so with no current track ALL_TRACKS jumps to the
        // last track rather than the first.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        // Under OFF or ONE_TRACK, a playlist with no current track starts at the first track. At
        // index 0 it stays put and returns false.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same playlist: the same id, whatever its tracks or position. */
    public boolean isSameAs(Playlist other) {
        // Identity is checked first; two playlists with null ids also count as the same.
        return other != null && (other == this || ObjectUtils.equal(id, other.id));
    }

    /**
     * Holds a playlist's fields before it is built. The defaults give a MANUAL, sequential,
     * non-repeating, READY playlist with no current track.
     */
    public static class Builder {
        public enum State { PENDING, READY, CANCELLED }

        public String name;
        public String title;
        public String author;
        public String link;
        public String imageUrl;
        public String description;
        public String source;
        public String folder;
        public Type type = Type.MANUAL;
        public String activityClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public State state = State.READY;
        public long timestamp;
        /**
         * When left null, the playlist gets a fresh empty list.
         */
        public ArrayList<AudioItem> items;
        /**
         * Package-private, so only code in this package, such as Store.load, can preset the
         * position.
         */
        int currentIndex = -1;

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     */
    public static class Store {
        /**
         * LOADING, COMPLETE, FAILED and CANCELLED are set in this file; write leaves the state as
         * it is.
         */
        public enum State { PENDING, LOADING, SAVING, COMPLETE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED while load runs and have it seen.
         */
        public volatile State state = State.PENDING;
        public long savedTimeMillis;
        private final Playlist playlist;
        private Builder loaded;

        public Store() {
            this(null);
        }

        /**
         * The playlist given here is what write serializes; a Store made without one can only
         * load.
         */
        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes one UTF-8 JSON object holding the save time, the playlist's fields, its current
         * index and every track, but not the play state. shuffleMode, repeatMode and each track's
         * type must be non-null, because their names are read directly.
         */
        public void write(DataOutputStream os) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Android's JSONObject drops a key whose value is null. load reads a missing key
                // back as null, or as MANUAL in the case of type.
                json.put("savedTime", System.currentTimeMillis());
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                json.put("type", playlist.type != null ? playlist.type.name() : null);
                json.put("activityClassName", playlist.activityClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                // Saved raw; the constructor checks it against the tracks again when the playlist
                // is loaded.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("type", item.type.name());
                    i.put("pubDate", item.pubDate);
                    i.put("summary", item.summary);
                    i.put("duration", item.duration);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    items.put(i);
                }
                json.put("items", items);
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Rethrown as IOException so that callers deal with a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException where the app has no such file. A file that is not a saved
         * playlist leaves the store FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Set first, before any file access.
            state = State.LOADING;
            InputStream in = context.openFileInput(filename);
            String text;
            try {
                // The whole file is read into memory before any parsing.
                text = readAll(in);
            } finally {
                in.close();
            }
            // A cancel during reading returns with loaded still null and the state left CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Builder builder = new Builder(context);
                // name, shuffleMode, repeatMode, timestamp, currentIndex, items, each track's type
                // and savedTime are required. A missing one throws JSONException and the store
                // ends FAILED.
                builder.name = json.getString("name");
                builder.title = json.optString("title", null);
                builder.author = json.optString("author", null);
                builder.link = json.optString("link", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.description = json.optString("description", null);
                builder.source = json.optString("source", null);
                builder.folder = json.optString("folder", null);
                builder.type = json.has("type") ? Type.valueOf(json.getString("type")) : Type.MANUAL;
                builder.activityClassName = json.optString("activityClassName", null);
                // valueOf on an unknown name throws IllegalArgumentException, which the catch
                // below also turns into FAILED.
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.timestamp = json.getLong("timestamp");
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                builder.items = new ArrayList<AudioItem>(items.length());
                for (int n = 0; n < items.length(); n++) {
                    JSONObject i = items.getJSONObject(n);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = i.optString("uri", null);
                    item.title = i.optString("title", null);
                    item.description = i.optString("description", null);
                    item.type = AudioItem.Type.valueOf(i.getString("type"));
                    item.pubDate = i.optString("pubDate", null);
                    item.summary = i.optString("summary", null);
                    // A missing duration reads as 0.
                    item.duration = i.optInt("duration");
                    item.artist = i.optString("artist", null);
                    item.album = i.optString("album", null);
                    item.year = i.optString("year", null);
                    builder.items.add(item.build());
                }
                // loaded and COMPLETE are set last, only after every field has parsed.
                savedTimeMillis = json.getLong("savedTime");
                loaded = builder;
                state = State.COMPLETE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from the podcast's parallel track arrays. A PODCAST entry is a feed: its
     * RSS document is fetched and each item with an enclosure becomes an episode. Other entries
     * are added as they are.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread stops the loops in addTracks and
         * readChannel between entries or parser events.
         */
        public volatile State state = State.PENDING;
        /**
         * Filled by readChannel from channel-level tags. With several feeds, each feed overwrites
         * the fields it finds, except imageUrl, which keeps the first value.
         */
        public String author;
        public String link;
        public String imageUrl;
        public String description;
        private final String id;
        private String title;
        private String source;
        /**
         * Collects tracks across every addTracks call and is handed to the built playlist without
         * copying.
         */
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the four arrays in parallel by index, so titles, descriptions and trackTypes must
         * be at least as long as files. Any I/O, XML or runtime error, such as an unknown type
         * name or a short array, ends the loop and marks FAILED unless a cancel came first; tracks
         * added before the error stay in items. Each call appends, and the instance is returned
         * for chaining.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    // A PODCAST entry's file is the feed URL; its title and description entries
                    // are not used.
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        items.add(item.build());
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // An expander still PENDING, one never given tracks, still builds an empty playlist.
            if (state == State.FAILED || isCancelled()) {
                return null;
            }
            state = State.COMPLETE;
            // Builder ignores its context, so null is accepted.
            Builder builder = new Builder(null);
            builder.name = id;
            builder.title = title;
            builder.author = author;
            builder.link = link;
            builder.imageUrl = imageUrl;
            builder.description = description;
            builder.source = source;
            // Every expanded playlist gets this fixed activity class name.
            builder.activityClassName = "net.mivorio.dev459376.app636508.Podcast23871_Episode";
            builder.items = items;
            // Stamped with the build time, which Store.write saves.
            builder.timestamp = System.currentTimeMillis();
            return builder.build();
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Asks for RSS or XML, sends no User-Agent, and allows 30 s to connect and 60 s of
            // waiting per read.
            HttpURLConnection con = HttpUtils.openConnection(url,
                    "application/rss+xml, application/xml, text/xml", null, 30 * 1000, 60 * 1000);
            // Reading the code sends the request. An HTTP error throws before any parsing, and
            // addTracks then marks the expansion FAILED.
            if (con.getResponseCode() >= 400) {
                throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
            }
            InputStream in = con.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names arrive whole, which is why readChannel
                // compares tags such as "itunes:image" literally.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or the bytes.
                parser.setInput(in, null);
                // Moves to the root element; anything other than <rss> fails the whole expansion.
                parser.nextTag();
                if (!"rss".equals(parser.getName())) {
                    throw new XmlPullParserException("Not an RSS document: " + parser.getName());
                }
                // Set only once the root is confirmed, so with several feeds source ends as the
                // last feed read.
                source = url;
                readChannel(parser);
            } finally {
                in.close();
                con.disconnect();
            }
        }

        /**
         * Walks every event of the document with one item builder at a time. Tags inside <item>
         * fill that track, tags inside <image> give the channel image, and the remaining title,
         * link, description and itunes:author tags describe the channel. An item is kept only if
         * it had an enclosure with a url.
         */
        private void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            // Null outside an <item>; this is what tells item tags from channel tags.
            AudioItem.Builder item = null;
            boolean inImage = false;
            // nextText leaves the parser on the element's end tag, and next() then steps past it.
            // So only item and image end tags ever reach the check below, since neither is read
            // with nextText.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag) && item != null) {
                        if (item.uri != null) {
                            if (item.summary == null) {
                                // Falls back to the description when no itunes:summary was given.
                                item.summary = item.description;
                            }
                            // channelTitle holds the channel title seen so far, so items that come
                            // before the channel's <title> get a null album.
                            item.album = channelTitle;
                            items.add(item.build());
                        }
                        // Reset even for a dropped item, so later tags are not taken as its own.
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(tag)) {
                    item = new AudioItem.Builder();
                    item.type = AudioItem.Type.REMOTE;
                } else if ("enclosure".equals(tag)) {
                    if (item != null) {
                        // A missing url attribute gives null, which drops the item at its end tag.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if ("itunes:image".equals(tag)) {
                    // Only a channel-level itunes:image counts. Whichever channel image comes
                    // first, this one or <image><url>, is kept.
                    if (item == null && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if (item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if ("itunes:summary".equals(tag)) {
                        item.summary = parser.nextText();
                    } else if ("pubDate".equals(tag)) {
                        item.pubDate = parser.nextText();
                    } else if ("itunes:duration".equals(tag)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(tag)) {
                        item.artist = parser.nextText();
                    }
                } else if (inImage) {
                    if ("url".equals(tag) && imageUrl == null) {
                        imageUrl = parser.nextText();
                    }
                } else if ("title".equals(tag)) {
                    channelTitle = parser.nextText();
                    // Each feed's channel title replaces the title the Expander was created with.
                    title = channelTitle;
                } else if ("link".equals(tag)) {
                    link = parser.nextText();
                } else if ("description".equals(tag)) {
                    description = parser.nextText();
                } else if ("itunes:author".equals(tag)) {
                    author = parser.nextText();
                }
            }
        }

        /** Seconds from "3600", "59:30" or "1:02:03"; 0 for what it can't read. */
        static int parseDuration(String text) {
            // Each part shifts the total by 60: "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723, and
            // "59:30" gives 3570.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, such as an empty string or "1.5", gives 0 rather than a
                // partial total.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads to the end of the stream and decodes as UTF-8, the encoding Store.write uses.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
