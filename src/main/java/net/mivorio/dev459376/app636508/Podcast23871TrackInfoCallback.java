package net.mivorio.dev459376.app636508;

final class Podcast23871TrackInfoCallback implements net.mivorio.dev459376.app636508.TrackInfoCallback
{
    final Podcast23871 podcast;
    final net.mivorio.dev459376.app636508.AudioItem item;

    Podcast23871TrackInfoCallback( Podcast23871 podcast, net.mivorio.dev459376.app636508.AudioItem item )
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult( net.mivorio.dev459376.app636508.TrackInfo trackInfo )
    {
        // Dismisses dialog 3 before dialog 2 is shown.
        podcast.removeDialog( 3 );
        Podcast23871.access$4600(podcast);
        podcast.infoTitle = item.title;
        // A null trackInfo clears artist, album and year. Without this, the dialog would show the
        // previous track's values.
        if( trackInfo != null )
        {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoYear = trackInfo.year;
        }
        else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoComment = "";
        podcast.infoDescription = item.description;
        Podcast23871.access$4300(podcast);
        // Set before showDialog, so the dialog is already flagged when it is built.
        podcast.showingTrackInfo = true;
        Podcast23871.access$4800(podcast);
        podcast.showDialog( 2 );
    }
}
