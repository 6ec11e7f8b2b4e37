package net.mivorio.dev459376.app636508;

/**
 * The figures a Shoutcast server's 7.html gives: current listeners, status, peak, max, unique
 * listeners, bitrate and the song playing.
 */
public class ShoutcastInfo {
    /**
     * One instance serves every caller, and since its fields are public, callers must not write to
     * it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the server has a source, 0 when it is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared info that stands for none. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song" from the page's body; null for a page
     * that does not hold them. The song title may itself hold commas.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped before the split, so <html><body>12,1,30,100,25,128,Artist -
        // Song</body></html> becomes 12,1,30,100,25,128,Artist - Song.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: 5,1,9,50,7,128,Hello, World splits into
        // six numbers plus Hello, World.
        String[] parts = body.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Six fields with no title give an empty title, never null.
        info.songTitle = parts.length > 6 ? parts[6].trim() : "";
        return info;
    }
}
