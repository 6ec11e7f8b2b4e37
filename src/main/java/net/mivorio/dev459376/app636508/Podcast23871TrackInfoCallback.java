/*
 * Receives the result of a track-info lookup and copies it into the podcast's track-info fields,
 * then swaps the remote progress dialog for the track-info dialog. Title and description always
 * come from the item. Artist, album and year come from the TrackInfo when one is given.
 */
package net.mivorio.dev459376.app636508;

final class Podcast23871TrackInfoCallback implements TrackInfoCallback
{
    final Podcast23871 podcast;
    final AudioItem item;

    Podcast23871TrackInfoCallback( Podcast23871 podcast, AudioItem item )
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult( TrackInfo trackInfo )
    {
        // Dismisses the progress dialog before the info dialog is shown.
        podcast.removeDialog( Podcast23871.REMOTE_TRACK_INFO_DIALOG );
        podcast.loadTask = null;
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year, just as
        // Podcast23871ShowTrackRunnable fills them.
        if( trackInfo != null )
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog( Podcast23871.TRACK_INFO_DIALOG );
    }
}
