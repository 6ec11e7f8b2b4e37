/*
 * Shows an item's track info without remote details. It replaces the remote progress dialog with
 * the track-info dialog, taking the title and description from the item and leaving artist, album,
 * year and Shoutcast text empty.
 */
package net.mivorio.dev459376.app636508;

final class Podcast23871ShowTrackRunnable implements Runnable
{
    final Podcast23871 podcast;
    final AudioItem item;

    Podcast23871ShowTrackRunnable( Podcast23871 podcast, AudioItem item )
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog( Podcast23871.REMOTE_TRACK_INFO_DIALOG );
        // Clears the pending lookup task and the item reference before the dialog opens, and
        // resets the stored scroll position to zero.
        podcast.loadTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog( Podcast23871.TRACK_INFO_DIALOG );
    }
}
