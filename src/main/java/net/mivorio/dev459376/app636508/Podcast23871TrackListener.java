/*
 * Passes a remote lookup's outcome on to the podcast: loaded Shoutcast info goes straight to
 * showTrackInfo with the stored item, while errors only record a message.
 */
package net.mivorio.dev459376.app636508;

final class Podcast23871TrackListener implements RemoteTrackInfoTask.Listener
{
    final Podcast23871 podcast;
    final AudioItem item;

    Podcast23871TrackListener( Podcast23871 podcast, AudioItem item )
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfoLoaded( ShoutcastInfo info )
    {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError( String err, int code )
    {
        // Only codes -3 and -1 store the message. Code -2, code -4 and any other code leave
        // trackInfoError unchanged, and no dialog is touched on this path.
        switch( code )
        {
        case -3:
        case -1:
            podcast.trackInfoError = err;
            break;
        case -2:
        case -4:
        default: break;
        }
    }

}
