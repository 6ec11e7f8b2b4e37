/*
 * A plain holder that readTags fills with one field per metadata key.
 */
package net.mivorio.dev459376.app636508;

/** The tags of a track; null where the track has none. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
