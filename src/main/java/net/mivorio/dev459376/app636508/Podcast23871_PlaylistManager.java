/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast, and a PlaylistStatus is saved into private shared
 * preferences so other components can poll it through the static query methods. A loaded or
 * expanded playlist is kept in a static field that the rest of the app reads, and a save writes
 * that playlist to a private file. Cancel intents are caught in onStartCommand on the main thread
 * before they are queued; there they flag the running store or expander, and the volatile fields
 * carry that state between the two threads.
 */
package net.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast23871_PlaylistManager extends IntentService {

    /* Preference keys are prefixed in order to avoid conflict. */
    private static final String PREFIX = "net.mivorio.dev459376.app636508.Podcast23871.";

    /** Key for shared preference */
    private static final String PLAYLIST_MANAGER_PREFS = PREFIX + "PlaylistManager";

    /** Preference key for the status of playlist loading, saving, expanding etc. */
    private static final String PREF_KEY_STATUS = "STATUS";

    /* Actions send Intents to the IntentService. */

    /** Action to load playlist */
    private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";

    /** Action to expand playlist */
    private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";

    /** Action to save playlist */
    private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";

    /** Action to cancel playlist operations */
    private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

    /* Extra data used in Intents */

    // for loading
    /** Extra for filename to load or save */
    private static final String EXTRA_FILENAME = "net.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME";

    /** Extra for max age of file in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev459376.app636508.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // for expanding
    /** Extra for playlist ID */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev459376.app636508.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra for resource ID for file name patterns */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev459376.app636508.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for resource ID for track titles */
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev459376.app636508.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for resource ID for descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev459376.app636508.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for resource ID for track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev459376.app636508.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra for save after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev459376.app636508.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra for status of playlist operations */
    private static final String EXTRA_STATUS  = "net.mivorio.dev459376.app636508.PlaylistManager.extra.STATUS";

    /* Broadcasts are sent after successful completion to notify the UI. */

    /** Broadcast action for playlist loaded */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action for playlist not loaded */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action for playlist expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action for playlist saved */
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action for error */
    private static final String BROADCAST_ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy read it on the main thread
     * to cancel the work in progress; it is volatile so those threads see the latest store.
     */
    private volatile Playlist.Store playlistStore;
    /**
     * Created for each expand request; onStartCommand and onDestroy cancel it from the main
     * thread.
     */
    private volatile Playlist.Expander expander;
    /**
     * Holds the last value passed to setStatus; every broadcast that carries EXTRA_STATUS copies
     * its name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand. The load and expand paths read it and report a
     * cancelled outcome instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    public Podcast23871_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Podcast23871_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is saved before any work starts, so isLoading reports true while the
                // file is being read.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale; a value of zero or
                // less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                if( filename != null && ! "".equals(filename ) )
                {
                    Playlist pl = loadPlaylist( filename, maxAgeMillis );
                    // Cancellation wins over any result: even a playlist that loaded is dropped,
                    // and an ERROR broadcast with CANCELLED_LOADING is sent.
                    if( cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else
                    {
                        // Only a FRESH playlist gets here. It becomes the current playlist before
                        // the broadcast goes out, so receivers can fetch it at once.
                        if( pl != null )
                        {
                            Intent i = new Intent();
                            i.setAction( BROADCAST_PLAYLIST_LOADED );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            setCurrentPlaylist( pl );
                            i.putExtra( EXTRA_FILENAME, filename );
                            sendBroadcast( i );
                        }
                        else
                        {
                            // The status sent here is the one loadPlaylist set, which is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            i.putExtra( EXTRA_STATUS, status.name() );
                            i.putExtra( EXTRA_FILENAME, filename );
                            sendBroadcast( i );
                        }
                    }
                }
                else
                {
                    // A missing or empty filename fails at once, without creating a store.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expanding works on the static current playlist, so a playlist must already be
                // set in this process; with none set, the request ends in ERROR_EXPANDING.
                Playlist pl = getCurrentPlaylist();
                Playlist results = null;
                if( pl != null )
                {
                    String playlistId = pl.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    // Resources.getStringArray throws Resources.NotFoundException for an ID it
                    // cannot find, so callers must supply all four.
                    final int filesResourceId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0 );
                    final int titlesResourceId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResourceId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResourceId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME );
                    // A save needs both the flag and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals( filename ) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                            false );

                    // A cancel received before this point skips building, so results stays null
                    // for the checks below.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, pl.id );
                    } // end if
                    else if( pl != null )
                    {
                        Resources res = getResources();
                        if( res != null )
                        {
                            // A new expander for each request takes the playlist's id and title.
                            // Author, link, image URL and description are copied over so the
                            // expanded playlist keeps them.
                            expander = new Playlist.Expander( pl.id, pl.title );
                            if( expander != null )
                            {
                                String[] files = res.getStringArray( filesResourceId );
                                String[] titles = res.getStringArray( titlesResourceId );
                                String[] descs = res.getStringArray( descriptionsResourceId );
                                String[] trackTypeStrings = res.getStringArray( trackTypesResourceId );

                                expander.author = pl.author;
                                expander.link = pl.link;
                                expander.imageUrl = pl.imageUrl;
                                expander.description = pl.description;
                                // addTracks takes the four parallel resource arrays, and build()
                                // returns the expanded playlist.
                                results = expander.addTracks( files, titles, descs, trackTypeStrings ).build();
                            }
                        }
                    }
                    // A cancel that reached the expander while addTracks ran takes precedence over
                    // any built result.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if( results != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        Intent i = new Intent();
                        i.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the current one before the broadcast, and
                        // the broadcast carries its id rather than a filename.
                        setCurrentPlaylist( results );
                        i.putExtra( EXTRA_PLAYLIST_ID, results.id );
                        sendBroadcast( i );

                        // The save runs after the EXPANDED broadcast, so receivers first see
                        // EXPANDED and then SAVED or an ERROR with ERROR_SAVING; the stored status
                        // ends as the save's outcome.
                        if( saveAfterExpanding )
                        {
                            savePlaylist( results, filename );
                        } // end if
                    } // end else if
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } // end if
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    final String playlistId = null;
                    broadcastError( null, playlistId );
                } // end if
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Convenience method to send an ERROR broadcast.
     * @param filename
     * @param playlistId
     */
    private void broadcastError( final String filename, final String playlistId )
    {
        Intent i = new Intent();
        i.setAction( BROADCAST_ERROR );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        // Every error broadcast carries the current status name, so setStatus must run before this
        // call for receivers to get the right reason. Filename and playlist id are added only when
        // they are non-null.
        i.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            i.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null )
        {
            i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        sendBroadcast( i );
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the store fails or is
     * cancelled. A failed store ends in ERROR_LOADING; after a cancel the caller sets the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist results = null;

        // Each load replaces playlistStore, so a later cancel from onStartCommand or onDestroy
        // reaches this store.
        playlistStore = new Playlist.Store();
        if( playlistStore != null )
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the file's age.
                long currentMillisSinceEpoch = System.currentTimeMillis();

                playlistStore.load( this, filename );
                // If the store was cancelled during the load, this returns null without changing
                // the status, and the caller's cancellation check reports it.
                if( ! playlistStore.isCancelled() &&
                    playlistStore.state != Playlist.Store.State.FAILED )
                {
                    /* A file not saved within the past maxAge is treated as stale. */
                    boolean stale = false;
                    final long age = currentMillisSinceEpoch - playlistStore.savedTimeMillis;
                    // Example with the one-day default of 86,400,000 ms: a file saved 25 hours
                    // earlier has an age of 90,000,000 and is stale. A save time in the future
                    // gives a negative age and is also stale. A maxAgeMillis of 0 skips the check,
                    // so any readable file is fresh.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        stale = true;
                    }

                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch builds a result, so a non-null return always comes with
                        // FRESH.
                        results = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if( playlistStore.state == Playlist.Store.State.FAILED )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } // end try
            catch( FileNotFoundException fe )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException ie )
            {
                ie.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        } // end if

        return results;
    }

    private void savePlaylist( final Playlist playlist, String filename )
    {
        // A null playlist, a null filename or an empty filename skips writing and sends an ERROR
        // broadcast with ERROR_SAVING.
        if( playlist != null && filename != null && ! "".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // The new store replaces playlistStore, so onStartCommand can mark it cancelled;
            // onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.Store( playlist );
            boolean failed = false;
            if( playlistStore != null )
            {
                playlistStore.state = Playlist.Store.State.SAVING;
                DataOutputStream os = null;
                try
                {
                    // openFileOutput with MODE_PRIVATE creates or overwrites the named file in the
                    // app's private files directory. The buffer is pushed out by the flush in the
                    // finally block.
                    os = new DataOutputStream( new BufferedOutputStream( openFileOutput(
                        filename, MODE_PRIVATE ) ) );
                    playlistStore.write( os );
                    playlistStore.state = Playlist.Store.State.COMPLETE;
                } // end try
                catch( IOException ie )
                {
                    // The state becomes FAILED, and the failed flag leads to the ERROR broadcast
                    // once the stream is closed.
                    ie.printStackTrace();
                    playlistStore.state = Playlist.Store.State.FAILED;
                    failed = true;
                } // end catch
                finally
                {
                    if( os != null )
                    {
                        try
                        {
                            // A flush or close failure also counts as a failed save, even when the
                            // write had already finished. The file is closed even when the flush
                            // fails.
                            try
                            {
                                os.flush();
                            }
                            finally
                            {
                                os.close();
                            }
                        }
                        catch( IOException ie )
                        {
                            ie.printStackTrace();
                            failed = true;
                        }
                    }
                } // end finally
            } // end if
            else
            {
                return;
            }

            // The outcome is reported only after the flush and close have run, so a SAVED
            // broadcast means both succeeded.
            if( failed )
            {
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
            else
            {
                setStatus( PlaylistStatus.SAVED );
                Intent i = new Intent();
                i.setAction( BROADCAST_PLAYLIST_SAVED );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                i.putExtra( EXTRA_FILENAME, filename );
                sendBroadcast( i );
            }
        } // end if
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null )
        {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time. A cancel queued behind a long load would otherwise reach the worker
            // only after that load had finished.
            if( ACTION_CANCEL.equals( action ) )
            {
                // Sets the flag, marks any store CANCELLED and cancels any expander, so the worker
                // sees the cancel at its next check.
                cancelled = true;
                if( playlistStore != null )
                {
                    playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if( expander != null )
                {
                    expander.cancel();
                }

                // stopSelf ends the service, which leads to onDestroy and its own cancellation of
                // the store and the expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return( super.onStartCommand( intent, flags, startId ) );
    }

    @Override
    public void onDestroy()
    {
        /* A save in progress is not cancelled. */
        if( status != PlaylistStatus.SAVING )
        {
            // When the status is anything other than SAVING, a store still LOADING or SAVING is
            // marked CANCELLED; a store that is COMPLETE, FAILED or already CANCELLED is left as
            // it is.
            if( playlistStore != null && (playlistStore.state == Playlist.Store.State.LOADING ||
                playlistStore.state == Playlist.Store.State.SAVING ) )
            {
                playlistStore.state = Playlist.Store.State.CANCELLED; // Cancel
            }
        }

        // Only an expander that is PENDING or RUNNING is cancelled; a finished one is left as it
        // is.
        if( expander != null &&
            (expander.state == Playlist.Expander.State.PENDING ||
                expander.state == Playlist.Expander.State.RUNNING) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist()
    {
        return( currentPlaylist );
    }

    static void setCurrentPlaylist( final Playlist pl )
    {
        // The current playlist is static, so it is shared by every service instance and every
        // caller in the same process, and it outlives the service until the process ends.
        currentPlaylist = pl;
    }

    private void setStatus( final PlaylistStatus newStatus )
    {
        // The in-memory copy feeds the broadcasts, while the preference copy lets other components
        // read the status through getStatus.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
            PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if( prefsEd != null )
            {
                prefsEd.putString( PREF_KEY_STATUS, newStatus.name() );
                // commit writes synchronously, so the stored status is up to date before the next
                // step, such as a broadcast, runs on this worker thread.
                prefsEd.commit();
            }
        }
    }

    /**
     * Check if the IntentService is loading or expanding a playlist
     * @return true if a playlist is loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // LOADING or EXPANDING counts as loading; any other status gives false, including UNKNOWN
        // when nothing has been stored.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the IntentService is expanding a playlist
     * @return true if a playlist is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the IntentService is saving or expanding a playlist
     * @return true if a playlist is saving or expanding
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Because EXPANDING counts here too, isSaving and isLoading are both true during an
        // expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status is stored. A stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
