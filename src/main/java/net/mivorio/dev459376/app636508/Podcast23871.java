/*
 * Shows a podcast's episode list in a RecyclerView. It plays episodes through a bound audio
 * service and downloads them through a bound audio cache service, and it follows both through
 * broadcast receivers registered in onStart and removed in onStop. A separate playlist manager
 * service loads or expands the playlist and answers with broadcasts that replace the activity's
 * playlist; when the playlist is not expandable, onCreate builds it directly from four resource
 * arrays. When either service connects, or the cache file finishes loading, a background task
 * reconciles each episode's cache status with the files on storage and with the service's current
 * track. Context-menu entries carry the episode position as the item id and the action as the
 * group id, and track-info dialogs load metadata through asynchronous tasks whose state is saved
 * across recreation.
 */
package net.mivorio.dev459376.app636508;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Lists the episodes of a podcast and controls their playback, caching and sharing. */
public class Podcast23871 extends MivorioActivity implements
        View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Shared by every instance. When false, the download-and-play and download entries are left
     * out of episode context menus, while cancel, stream and play entries still appear.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * One helper shared by all instances, used only to answer isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands this activity's playlist to the service before sending the intent, so
        // TRACK_INDEX indexes into that list; with no playlist it starts at index 0. Nothing
        // happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as intents built from the service's own action and class,
            // and are skipped while the service is unbound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next are delegated to it.
            // Otherwise only the local cursor moves and the list is redrawn to mark the new
            // current row, without starting playback. A toast reports a missing playlist.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
            // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    // Change to repeat a single item
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    // Change to repeat all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    // Change to no repeat
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Values 1 to 4 and 6 are context-menu group ids. Values 1 to 3 are also the permission
     * request codes that onRequestPermissionsResult maps back to a ringtone type.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE_ITEM = 4;
    private static final int GET_TRACK_INFO = 6;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They reuse numbers of the
     * menu groups above, but dialog ids and group ids are separate id spaces.
     */
    static final int REMOTE_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Group ids for the cache and playback entries of an episode's context menu;
     * onContextItemSelected switches on them.
     */
    static final int CACHE_ITEM = 11;
    static final int CACHE_ONLY = 12;
    static final int CANCEL_CACHE = 13;
    static final int PLAY_STREAM = 14;
    static final int PLAY_ASSET = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int REWIND = 18;
    static final int DELETE_FROM_CACHE = 19;
    /**
     * Track-info dialog content. It is kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoError;
    /**
     * Episode whose info is being fetched; non-null means a lookup is pending. onCreate then
     * passes a maximum age of zero instead of one day when it loads the playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Running track-info task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackLoadTask loadTask;
    /**
     * URL whose remote stream info last came back null. It is volatile, so a write from one thread
     * is seen by others. That URL is not queried again, and its dialog shows only local data.
     */
    volatile String lastBadUrl;
    /**
     * When true, the first episode is played once both the list and the service are ready.
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Refresh action item, or null before the menu exists or when the menu has no refresh entry.
     * The progress spinner waits for it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh entry.
     */
    private boolean needRefreshAction;
    private String statusText;
    /**
     * Latest reconciliation task. onStop cancels only this one.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Bound playback service. It is null until audioServiceConnection connects and is nulled again
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * cacheBound is set by the connection callback and cacheBindRequested by the bind call. onStop
     * unbinds whenever a bind was requested, even if it never connected.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Episode list shown by the adapter. It is replaced by playlist manager broadcasts and may be
     * swapped for the service's own copy when the service connects.
     */
    private Playlist playlist;
    private int toolbarColor;
    private int unsetIconColor = 0xDFFFFFFF;
    private int unsetToolbarColor = 0xDFFFFFFF;

    /**
     * Read from preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated taps replace the message instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    // Set these true to enable the individual Set as Ringtone etc. options on item context menus.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the Share entry on each episode's context menu and the SHARE_ITEM handler.
     */
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set when the framework retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one episode: the title, then artist, album and formatted year in
     * parentheses when present, then the URI, all inserted into the listening_to string. For title
     * Intro, artist X, no album or year, and URI a.mp3, the inner text is Intro (X) a.mp3. With an
     * empty title only the URI is used, and with neither title nor URI an empty text is inserted.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text;
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date in the device locale; the same formatting is used in all three
                            // branches.
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    text += ")";
                }
                // The title is non-empty at this point, so a separating space always goes before
                // the URI.
                if (text.length() > 0) {
                    text += " ";
                }

                nowPlayingText = text + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        String message = getString(R.string.listening_to, nowPlayingText);
        return message;
    }

    /**
     * Records the request so the permission callbacks can finish it. It then asks for storage
     * write permission, first through an explanation dialog when the platform says one is due. If
     * permission is already granted, it sets the sound at once and clears the pending pair.
     * pendingPosition equals trackIndex at that point, so the immediate branch uses the new
     * position.
     */
    private void requestRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPosition = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // showPermissionDialog attaches this listener to both buttons, so
                                // the id tells them apart. Only OK goes on to the system
                                // permission request, using the stored request code.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast23871.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing the dialog without a button clears the pending request, the same as
                // Cancel.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };

                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Only the three sound request codes do anything here. Any other code just clears
                // the pending pair below.
                case SET_AS_RINGTONE:
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND:
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * -1 in both means no ringtone request is pending. They are filled by requestRingtone or
     * requestWriteSettings and read back after the permission dialog or the settings screen
     * returns.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Connection to the playback service. On connect it reconciles playlists, starts a cache
     * status pass and honors a pending auto-play. It then rebuilds the options menu so the
     * go-to-current-track entry reflects the service state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            // The binder must be a ServiceBinder holding the service; any other binder type fails
            // this cast.
            audioService = (AudioService) ((ServiceBinder) rawBinder).service.get();
            serviceBound = true;

            if (playlist != null &&
                    audioService != null) {

                // If the service has no tracks yet, give it the playlist of this activity.
                // Otherwise, if the service holds the same playlist, use the service's copy
                // because it tracks the status of the currently playing track.
                Playlist current = audioService.getPlaylist();
                // A non-empty service list that is not the same playlist is left untouched, so
                // whatever the service is playing continues.
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        // Adopting the service's instance lets this activity and the adapter see
                        // the same current index and playback state that the service updates.
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.refreshState(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.refreshState(true);
                }
                startCacheStatusTask();
                // Auto-play waits for this point because playItem does nothing without a service.
                if (pendingAutoPlay) {
                    playItem(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On each connect it asks the service to load this activity's
     * cache file, and the resulting LOADED broadcast triggers another status pass.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            audioCache = (AudioCacheService) ((ServiceBinder) rawBinder).service.get();
            cacheBound = true;

            // Every time we connect or reconnect, make sure the cache is loaded.
            audioCache.requestCacheFile("Podcast23871_cache.dat");

            // The service's state is refreshed only when it is playing this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.refreshState(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads cache status through this listener to draw its row icons.
                adapter.setCacheListener(audioCache);
            }

            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect the adapter stops querying the cache, but audioCache itself keeps its
            // last reference.
            cacheBound = false;

            cacheListener = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheListener cacheListener;
    /**
     * True when the playlist comes from the playlist manager. It is saved across recreation and
     * checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when startProgress runs before the refresh menu item exists; onCreateOptionsMenu then
     * starts the spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track-info dialog is open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the app accent color. It is used for the app name in share texts.
     */
    int accentColor = -1;

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only up to
     * maxAgeMillis old. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.LOAD",
                null, this, Podcast23871_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME",
                "Podcast23871_playlist.json");
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share okListener, which switches on the button id; back or an outside touch
     * goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when track metadata is ready, possibly from a task callback. It first clears loadTask
     * and trackInfoItem, so a save from then on records no pending lookup. It then posts the
     * dialog work to the handler, which removes the progress dialog, fills the fields and shows
     * the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        loadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the managed progress dialog is created
                    // fresh the next time it is requested.
                    removeDialog(REMOTE_TRACK_INFO_DIALOG);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Without stream info, or with the shared empty instance, only the
     * episode title is used. Otherwise the song title is appended after a blank line (Live and
     * Song give Live, two line separators, then Song), and the status, listeners, peak, maximum
     * and bitrate lines are joined with the platform line separator. Artist, album and year are
     * always blanked, so onPrepareDialog hides those sections.
     */
    private void updateTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by identity with ShoutcastInfo.empty(), which callers pass when they have no
        // stream info.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online.
            trackInfoShoutcast = (info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + eol + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + eol + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNotLastBadUrl(String url) {
        // A URL is only worth querying again if it is not the one whose track info failed last.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist goes
     * through the manager's static slot rather than the intent.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast23871_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch runs through AdLoader.runAfterAd instead of starting the activity
            // directly.
            AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds the per-episode menu from the episode's cache status and the service's state. Each
     * entry's item id is the row position and its group id is the action. Without a bound cache
     * only Share is offered. For example, a downloadable, uncached remote episode that is not
     * current, has status STOPPED in the cache and has no saved progress gets download-and-play,
     * download, stream and share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCache != null) {
                // This branch covers remote episodes that can still be downloaded. Local,
                // non-downloadable and already cached ones take the else branch below, which reads
                // the playlist's own playback state.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCache.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status;
                        // Downloading is offered only when no download is queued or running and
                        // the file is neither downloaded nor playing from the cache.
                        boolean canDownload = audioCache != null
                                && (status = audioCache.getItemStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is also left out while the episode is streaming;
                            // plain download stays.
                            if (audioCache.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CACHE_ITEM, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CACHE_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCache != null && audioCache.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCache != null
                            && (status = audioCache.getItemStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(PLAY_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Current means the service holds this same playlist and this row is its
                    // current index.
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a current episode that is playing or paused, with rewind
                    // added once its position is past zero. A non-current episode gets rewind only
                    // when the cache has saved progress for it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getItemProgress(item.uri) > 0) {
                        menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Here the state comes from the playlist object, which after a connect may be
                    // the service's own copy.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current episode while it is playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_ASSET, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getItemProgress(item.uri) > 0) {
                        menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for an episode the cache holds.
                    if (item != null && audioCache.isCached(item.uri)) {
                        menu.add(DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache or the service, so it is the only action left
            // when the cache is unbound.
            if (shareEnabled) {
                menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible, starting with
     * invisible. The flag lives in the runnable, so it persists from one run to the next.
     */
    private DelayedToggler blinkHelper = new DelayedToggler(new Runnable() {
        private boolean on = false;

        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (on) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                on = !on;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later while the service is still playing. Pausing or stopping therefore ends the loop
     * on its next run.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is written to the bar as is and shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast23871.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache records with storage and with the playback service off the main thread,
     * then redraws the list on the main thread if anything changed. The result is a Boolean flag,
     * and a cancelled task skips the redraw.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {

            // One playlist for the whole pass, even if a new one is loaded meanwhile.
            final Playlist playlist = Podcast23871.this.playlist;
            boolean dataChanged = false;

            if (playlist != null && audioCache != null) {
                // Make sure that downloaded files are still on external storage and that the
                // cache status of each item mirrors the state of the audio service.
                String state = Environment.getExternalStorageState();
                // Storage mounted read-only still counts when checking that downloaded files
                // exist.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean downloadAllowed = StorageChecker.isDownloadAllowed();

                if (audioService != null) {
                    boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                    // When the service plays another playlist the empty item is used, so no
                    // episode matches as current and every PLAYING or STREAMING mark below is
                    // reset to STOPPED.
                    AudioItem currentTrack = serviceIsCurrent ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = playlist.size();
                    // The loop ends early once the task is cancelled, as happens in onStop.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem nextItem = playlist.getItem(i);
                        if (nextItem != null) {
                            String uri = nextItem.uri;
                            boolean matchesCurrent = nextItem.matches(currentTrack);

                            if (audioCache.hasItem(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);

                                // A downloaded record whose file is gone, or whose storage is not
                                // mounted, is marked not downloaded. Unmounted storage therefore
                                // clears the flag for every downloaded episode of the list.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = mediaMounted && cachedFileExists(uri);
                                    if (!fileExists) {
                                        audioCache.setItemDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads start only while downloading is allowed, and
                                // only for downloadable episodes that are not streams.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    // Start any queued downloads
                                    if (nextItem.isDownloadable() && !nextItem.type.isStream()) {
                                        audioCache.downloadItem(nextItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!serviceIsCurrent || !matchesCurrent) {
                                        audioCache.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // Only the episode the service is on gets a live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state it keeps its cached status.
                            if (serviceIsCurrent && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCache.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only verify that each downloaded file is still there.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem nextItem = playlist.getItem(i);
                        if (nextItem != null) {
                            String uri = nextItem.uri;

                            // Without the service only the downloaded-file check runs, and play
                            // statuses are left as they are.
                            if (audioCache.hasItem(uri) && audioCache.getItem(uri).downloaded
                                    && !(mediaMounted && cachedFileExists(uri))) {
                                audioCache.setItemDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed, and unboxed again in onPostExecute.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean dataChanged = (Boolean) arg;
            // The redraw happens only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && dataChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks the file path the cache assigns to the URI. It returns false when the cache is
     * unbound or the URI is null or empty.
     */
    private boolean cachedFileExists(String uri) {
        if (audioCache != null && uri != null && uri.length() > 0) {
            File file = new File(audioCache.getItemFilePath(uri));
            boolean exists = file.exists();
            return exists;
        }
        return false;
    }

    /**
     * Used when the app may not modify system settings. It stores the pending request and explains
     * the need in a dialog. OK opens the write-settings screen, and onActivityResult continues
     * through requestRingtone once the permission is held.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPosition = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page of this app alone rather
                                // than the list of all apps.
                                myIntent.setData(Uri.parse("package:net.mivorio.dev459376.app636508"));
                                startActivityForResult(myIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Stores the text so it survives recreation, and shows it in the track-title view, which is
     * looked up once and cached. playItem and onStop clear that cache, so the next call looks the
     * view up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the mode to both the service and the local playlist, which may be separate objects,
     * then persists its name under REPEAT_MODE with a synchronous commit. A toast appears only for
     * a non-empty message; the options menu passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Saved by enum name, so the value can be read back with valueOf.
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev459376.app636508.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Prepares a freshly loaded playlist before it is handed to the service. If the activity's
     * list differs from the service's and the service holds a different playlist altogether, it
     * returns and the service keeps its list. Otherwise the loaded list takes the service's
     * current index and playback state and becomes the service's playlist. The index is found by
     * position while it still matches the playing item, else by equality, then by URI.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                // Same means the very object or equal in every listed field; a null current list
                // never counts as same.
                boolean playlistSame = current == serviceList ||
                        ((current instanceof Playlist) &&
                                ObjectUtils.equal(serviceList.type, current.type) &&
                                ObjectUtils.equal(serviceList.activityClassName, current.activityClassName) &&
                                ObjectUtils.equal(serviceList.source, current.source) &&
                                ObjectUtils.equal(serviceList.folder, current.folder) &&
                                ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode) &&
                                ObjectUtils.equal(serviceList.state, current.state) &&
                                ObjectUtils.equal(serviceList.repeatMode, current.repeatMode) &&
                                ObjectUtils.equal(serviceList.timestamp, current.timestamp) &&
                                ObjectUtils.equal(serviceList.items, current.items) &&
                                ObjectUtils.equal(serviceList.name, current.name));

                // When the lists already match, no index mapping is needed and only the playback
                // state is copied below.
                if (!playlistSame) {
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 3 and its item there equals its current
                    // item, so 3 is kept and set on the loaded list if that list has at least four
                    // items.
                    int playingIndex = serviceList.getCurrentIndex();
                    if (playingIndex == -1 ||
                            !AudioItem.areEqual(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                        // Find the item the service is playing in the loaded playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = findItemPositionInPlaylist(loadedPlaylist, currentItem);
                            if (playingIndex == -1) {
                                // Falls back to matching by URI when no item in the loaded list is
                                // equal to the playing item.
                                playingIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one past the loaded list's end, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Without a service list the state is not copied and the loaded list is handed
                // over as it is.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Checks the request and hands the work to SetRingtoneService. The position must name an
     * episode, streams are refused, and a ringtone is refused on a device whose phone type is
     * none, though notification and alarm sounds are still allowed there. Each refusal shows a
     * long toast and returns.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        // Check to see if external storage is available.
        String storageState = Environment.getExternalStorageState();
        // Only fully mounted storage qualifies; storage mounted read-only fails here.
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!storageAvailable) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, message, duration);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isStream()) {
                    // Streams cannot be set as ringtones.
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, message, duration);
                    toast.show();
                    return;
                } else {
                    // A device without telephony cannot use a ringtone.
                    TelephonyManager tm = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);
                    // A null TelephonyManager counts as having a phone.
                    boolean hasNoPhone = tm != null &&
                            tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                    if (hasNoPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int message = R.string.unable_to_set_ringtone_on_wifi;
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                        return;
                    }
                }
            } else {
                int message = R.string.error_could_not_get_selected_item;
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, message, duration);
                toast.show();
                return;
            }

            // The item, the playlist folder and the ringtone type travel in the intent for the
            // service to act on.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev459376.app636508.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev459376.app636508.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev459376.app636508.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            int message = R.string.error_no_playlist;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, message, duration);
            toast.show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so only these three types may be passed.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Linear search by equals that returns the first match, or -1. A null item or a null item list
     * also gives -1.
     */
    private int findItemPositionInPlaylist(Playlist sourcePlaylist, AudioItem itemToFind) {
        if (sourcePlaylist.items != null && itemToFind != null) {
            int itemCount = sourcePlaylist.items.size();
            for (int i = 0; i < itemCount; i++) {
                if (itemToFind.equals(sourcePlaylist.items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts an episode through the service. The local cursor moves first and the item is read
     * from the adapter's playlist. With both an item and a service, the playlist is handed over
     * and a PLAY intent is sent with the track index and a resume offset. Nothing plays when the
     * adapter, the item or the service is missing.
     */
    private void playItem(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter's playlist is the one refreshList and the connection callback set, normally
        // this same playlist.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            Playlist adapterPlaylist = adapter.playlist;
            item = adapterPlaylist != null ? adapterPlaylist.getItem(position) : null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.refreshState(true);

            // Action and class come from the service instance, so the intent targets whichever
            // service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", position);
            if (audioCache != null) {
                // Resume from the saved position of this item.
                int playTime = audioCache.getItemProgress(item.uri);
                // A stored progress of 0 still sends SEEK_TO and so starts from the beginning; a
                // negative value sends no offset.
                if (playTime >= 0) {
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.SEEK_TO", playTime);
                }
            }
            startService(intent);
            // The title view is looked up again on the next status update.
            trackTitleView = null;

            // When the service is not yet bound, it is bound with this same PLAY intent, and the
            // connection callback reconciles the playlist.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. A skeleton playlist with this activity's name, type, modes and episode class is
     * put into the manager's static slot before the intent is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast23871_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Podcast23871/podcast_playlist_636508_459376_23871";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "net.mivorio.dev459376.app636508.Podcast23871_Episode";

        Podcast23871_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast23871_track_files);
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast23871_track_titles);
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast23871_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast23871_track_types);
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME",
                "Podcast23871_playlist.json");
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with status
        // ERROR_EXPANDING arrives.
        startProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use or updating the
     * existing one. It then restores the scroll position saved by saveListState and performs any
     * pending auto-play.
     */
    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                EpisodeAdapter adapter = new EpisodeAdapter(this,
                        this, this, playlist, audioCache);
                recyclerView.setAdapter(adapter);
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        adapter.setCacheListener(audioCache);
                    }
                }
            }

            // listIndex defaults to 0, the top of the list, when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Start playing from the beginning of this playlist unless it is already playing.
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on some other playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                    playItem(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, into this activity's
     * private preferences along with the playlist's playback state and current index. refreshList
     * reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Current-time label, looked up lazily by setTimeCurrentText.
     */
    private TextView timeCurrent;

    private void setTimeCurrentText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * True only when the service is bound and holds this same playlist. It decides whether buttons
     * and receivers talk to the service or act locally.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reacts to cache service broadcasts. It redraws on status changes and starts a finished
     * download that was requested with auto-play and belongs to this playlist. It also warns when
     * one of this playlist's files is deleted, runs a status pass when this activity's cache file
     * finishes loading, and shows cache errors in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Status changes only trigger a redraw; the adapter reads the new icons from the
            // cache.
            if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Redraw so the correct cache status icons are displayed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOf(uri);
                    }
                    // Auto-play needs the episode to be in this playlist, because the track index
                    // sent to the service is its position here.
                    if (index != -1
                            && intent.getBooleanExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.refreshState(true);
                        }

                        // Start playing the downloaded file.
                        Intent playIntent = new Intent(
                                "net.mivorio.dev459376.app636508.audio.action.PLAY", null, Podcast23871.this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        // Binds the service if it is not bound yet, so this activity can follow
                        // the playback it just started.
                        startAudioService();
                    }
                }
            } else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED".equals(action)) {
                // Let the user know one of the files of this playlist was deleted.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                    int message = R.string.downloaded_file_deleted;
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(Podcast23871.this, message, duration);
                    toast.show();
                }
            } else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FILENAME");
                // LOADED broadcasts for other cache file names are ignored.
                if (filename != null && filename.equals("Podcast23871_cache.dat")) {
                    // Now that the cache is loaded, check the status of its items.
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR".equals(action)) {
                final String statusMessage = intent.getStringExtra(
                        "net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                if (statusMessage != null && statusMessage.length() > 0) {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(Podcast23871.this, statusMessage, duration);
                    toast.show();
                }
            }
        }
    }

    /**
     * Receives playback service broadcasts and ignores all of them unless the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when the service is playing this playlist.
            if (isCurrentPlaylistActive()) {

                // Any state change redraws the whole list so that row icons follow the service.
                if ("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED".equals(action)) {
                    // Redraw the list because the play state may have changed.
                    intent.getStringExtra("net.mivorio.dev459376.app636508.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("net.mivorio.dev459376.app636508.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeCurrentText(FormatUtils.formatMillis(seekPos));
                    }
                } else if ("net.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev459376.app636508.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors go to the track-title view rather than a toast, and they survive
                        // recreation through statusText.
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers. A loaded or expanded playlist replaces the current
     * one with repeat reset to OFF, is synchronized with the service and shown. It is then handed
     * to the service when the service had no list or held the previous one. A load that found
     * nothing triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or the same one.
                boolean play = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat OFF.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Podcast23871_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);

                    refreshList();
                    // Only a loaded playlist is saved here; the expand intent already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or outdated saved playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean play = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Podcast23871_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);

                    refreshList();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopProgress();
            } else if ("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "net.mivorio.dev459376.app636508.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the indeterminate spinner in place of the refresh item. Before the menu exists it only
     * sets a flag that onCreateOptionsMenu acts on.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start, so a later menu creation shows no spinner.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves through the manager, which gets the playlist through its static slot and the file name
     * through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.SAVE",
                null, this, Podcast23871_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME",
                "Podcast23871_playlist.json");
        Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both flags are checked, so a bind already in flight is not requested twice.
     */
    private void startAudioService() {
        // Bind the audio service so that we can control audio playback directly.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev459376.app636508.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Each call creates and runs a new task. A task started earlier keeps going, and onStop
     * cancels only the latest one.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Restores saved dialog and status state, then gets a playlist by one of three routes. If the
     * manager is already loading, the activity waits for its broadcast. If the playlist is
     * expandable, it asks the manager to load it. Otherwise it builds the playlist at once from
     * resources and shows it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23871_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccent(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog both count as getting track info.
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        pendingAutoPlay = false;
        // While the manager is loading, its broadcast will deliver the playlist, so no load or
        // build starts here.
        if (!Podcast23871_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to one day old, unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast23871/podcast_playlist_636508_459376_23871";
                builder.state = Playlist.Builder.State.PENDING;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Podcast23871_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast23871_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast23871_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Podcast23871_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.PENDING;
                buildItems:
                {
                    // Items are built only when all four arrays exist and have equal length;
                    // otherwise items stays null while the builder is still marked READY. Example:
                    // three entries in each array give three episodes in order, with the i-th
                    // file, title, description and type forming one episode.
                    if (files != null && titles != null && descriptions != null && trackTypes != null &&
                            files.length == titles.length &&
                            files.length == descriptions.length &&
                            files.length == trackTypes.length) {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, count = files.length; i < count; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break buildItems;
                            }
                            String file = files[i];

                            // valueOf throws if a type string is not an AudioItem.Type constant.
                            AudioItem.Type trackType =
                                    AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder;
                            itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    // Timestamp and READY are set after the loop, and the labeled break skips
                    // both.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.READY;
                }

                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "net.mivorio.dev459376.app636508.Podcast23871_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the flags restored from the bundle are kept; on a fresh start
                // they are computed here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion already under way gets its spinner back.
            if (Podcast23871_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read once at creation; it stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Kept in a field because onPrepareDialog fills this view each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                Dialog alert = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alert;
            }
            case REMOTE_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running lookup and forgets the
                // pending item, so a later save records no lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop loading the track info when the user cancels.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(REMOTE_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists, and a spinner requested earlier
        // starts now that its item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Before API 23 no runtime grant is needed to change system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the stored request continues through
        // requestRingtone if the permission now holds; that call checks storage permission next.
        // Otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean success = canWriteSettings();
            if (success) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestRingtone(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches an episode menu entry: the item id is the row position set in
     * onCreateItemContextMenu and the group id is the action. Unknown groups go to the superclass.
     * Every known group returns true, even when a disabled option does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 cannot name a row, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case SET_AS_RINGTONE:
                // Each of the three sound options goes through the write-settings screen first
                // when that permission is missing, then through requestRingtone for storage
                // permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(SET_AS_RINGTONE, position);
                        break;
                    }
                    requestWriteSettings(SET_AS_RINGTONE, position);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(SET_AS_NOTIFICATION_SOUND, position);
                        break;
                    }
                    requestWriteSettings(SET_AS_NOTIFICATION_SOUND, position);
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(SET_AS_ALARM_SOUND, position);
                        break;
                    }
                    requestWriteSettings(SET_AS_ALARM_SOUND, position);
                }
                break;
            case SHARE_ITEM:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        // Storing the item and showing the progress dialog is enough, because
                        // onPrepareDialog starts the lookup for trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(REMOTE_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Download the item into the cache and play it when done.
                        if (audioCache != null) {
                            audioCache.downloadItem(audioItem.uri, false, true);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;
            case CACHE_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Download the item into the cache without playing it.
                        if (audioCache != null) {
                            audioCache.downloadItem(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case CANCEL_CACHE:
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_STREAM:
                playItem(position);
                break;
            case PLAY_ASSET:
                playItem(position);
                break;
            case PAUSE:
                // Pause and stop act only on the service's current episode of this playlist; any
                // other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.refreshState(true);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.refreshState(true);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case REWIND:
                // Rewind seeks the service to zero for the current episode. In either case it
                // resets the progress the cache saved for the row, which playItem would otherwise
                // resume from.
                if (audioService != null && playlist != null) {
                    boolean rewound;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.refreshState(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(position), 0);
                        rewound = true;
                    } else {
                        rewound = false;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound cache, or through a DELETE intent that starts
                        // the cache service when it is not bound.
                        if (audioCache != null) {
                            audioCache.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.share: {
                message = "";
                // Share text prefers the service's now-playing title, unless that title is the
                // no_track placeholder, followed by the current URI. Without a current track it
                // falls back to this playlist's current episode, and last to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackItemTitle = audioService.getNowPlayingTitle();
                    if (trackItemTitle != null && trackItemTitle.length() > 0
                            && !trackItemTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackItemTitle);
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion rebuilds the list.
                saveListState();
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // These stay unhandled, so the call falls through to the superclass.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Opens the episode screen at the playing episode only when the service holds this
            // playlist with a current index. This is the same rule onPrepareOptionsMenu uses to
            // show the entry.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int playingIndex = playlist.getCurrentIndex();
                    if (playlistIsCurrent && playingIndex != -1) {
                        Intent intent = new Intent(this, Podcast23871_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingIndex);
                        Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so refreshList can restore
        // the position.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section (artist, album, year, stream stats, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden as a group
                // otherwise. A missing title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView;

                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.GONE);
                        }
                        if (trackArtistTextView != null) {
                            trackArtistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistTextView != null) {
                            trackArtistTextView.setText(trackInfoArtist);
                            trackArtistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.GONE);
                        }
                        if (trackAlbumTextView != null) {
                            trackAlbumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbumTextView != null) {
                            trackAlbumTextView.setText(trackInfoAlbum);
                            trackAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.GONE);
                        }
                        if (trackYearTextView != null) {
                            trackYearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackYearTextView != null) {
                            trackYearTextView.setText(trackInfoYear);
                            trackYearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastStats = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.GONE);
                        }
                        if (shoutcastStats != null) {
                            shoutcastStats.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastStats != null) {
                            shoutcastStats.setText(trackInfoShoutcast);
                            shoutcastStats.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.GONE);
                        }
                        if (trackDescriptionTextView != null) {
                            trackDescriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionTextView != null) {
                            trackDescriptionTextView.setText(trackInfoDescription);
                            trackDescriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the dialog
                                // lays out its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            // Starts the lookup for trackInfoItem each time the progress dialog is prepared. With
            // no pending item, a runnable is posted instead.
            case REMOTE_TRACK_INFO_DIALOG: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // Streams are queried remotely unless this URL failed last time. A null
                        // result records the URL as bad, and either way showTrackInfo replaces the
                        // progress dialog with the info dialog.
                        if (isNotLastBadUrl(item.uri)) {
                            trackInfoItem = item;
                            RemoteTrackInfoTask.Listener shoutcastListener = new RemoteTrackInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                    if (info == null) {
                                        // Remember the failure so this URL is not queried again.
                                        lastBadUrl = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(shoutcastListener);
                            remoteTask.errorListener = new Podcast23871TrackListener(this, item);
                            loadTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            // The remote info failed before; show the info we already have.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackLoadTask.Listener infoListener = new TrackLoadTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded() {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Non-stream items are read locally, assets through a file descriptor and
                        // other URIs through a stream task. Both report to showTrackInfo with no
                        // stream info.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                            assetTask.callback = new Podcast23871TrackInfoCallback(this, item);
                            loadTask = assetTask;
                            try {
                                String url = item.uri;
                                // Asset files are looked up inside the playlist's folder, if any.
                                String folder = playlist.folder;
                                // Example: folder audio and URI ep1.mp3 open audio/ep1.mp3; a null
                                // or empty folder opens ep1.mp3 directly.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending lookup is cleared and
                                // a runnable is posted instead of running the task.
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast23871ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoListener);
                            streamTask.callback = new Podcast23871TrackInfoCallback(this, item);
                            loadTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Podcast23871ToastRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track entry is visible only when the service holds this playlist with
        // a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                item.setVisible(playlistIsCurrent && playingIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by requestRingtone. On grant, the episode at
     * the stored position becomes the sound of the type matching the request code. The pending
     * pair is cleared in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the activity returns from the background with an expandable playlist, it repeats the
     * step the manager last finished: an expanded list is expanded again, and a saved one is
     * reloaded if at most one day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast23871_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;  // max one day old
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is saved only while the dialog is open; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the four receivers. Each step is guarded
     * by a flag or a null check, so a repeated onStart neither binds nor registers twice. onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made on the preferences screen takes effect when the
        // user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Bind the audio cache service so that we can coordinate caching.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                    "net.mivorio.dev459376.app636508.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when not already present; onStop unregisters each one and
        // sets it to null.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter(
                    "net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636508.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636508.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev459376.app636508.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the status task and unbinds both services. It also detaches the adapter from the cache,
     * unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast23871_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A requested bind is undone even if it never connected or was disconnected.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops querying the cache before the cache is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }

        if (cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * Cancels a track-info lookup that is still running and drops the service reference; unbinding
     * already happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultAccentColor) {
        // -1 means no swatch color, and the previous toolbarColor is kept.
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"net.mivorio.dev459376.app636508.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "net.mivorio.dev459376.app636508.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
}
