package net.mivorio.dev459376.app636508;

import android.widget.Toast;

final class Podcast23871ToastRunnable implements Runnable
{
    final Podcast23871 podcast;

    Podcast23871ToastRunnable( Podcast23871 podcast )
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog( Podcast23871.REMOTE_TRACK_INFO_DIALOG );
        // Dismisses the progress dialog first, then reports the failure. The podcast serves as the
        // Context.
        Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
