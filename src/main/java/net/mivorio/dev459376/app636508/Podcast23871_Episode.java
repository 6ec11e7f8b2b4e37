/*
 * Shows one episode from a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. onStart restores the playlist from Podcast23871_PlaylistManager, binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves the
 * cache file, unbinds both services and unregisters the receivers, so each start and stop cycle
 * pairs them. The fields playlist and trackIndex select the shown item, and showTrack refreshes
 * every view for a new index. Service callbacks, broadcasts and menu handlers compare the shown
 * item with the service's playlist and track to decide whether live playback state belongs on this
 * screen.
 */
package net.mivorio.dev459376.app636508;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Relies on the base activity for the toolbar, the swatch callback overridden below and the
 * three-argument onCreateOptionsMenu that finishes menu creation.
 */
public class Podcast23871_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate finds this class in the activity name array; it is then used only to
     * look up the label appended in showTrack.
     */
    int activityIndex = -1;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when nothing is shown; showTrack sets it only for
     * an index that has an item, and it survives recreation through the "Track" key.
     */
    private int trackIndex = -1;
    /**
     * True only after onServiceConnected received a non-null service; startAndBindService uses it
     * to choose between binding and syncing immediately.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
     * second time while a connection is pending or after a disconnect.
     */
    private boolean serviceBindRequested;
    /**
     * Null until the bind completes and again after a disconnect or onStop, so every use below
     * checks it first.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * These menu item references are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why each updater checks them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private boolean showShareAction = true;

    private ServiceConnection audioServiceConnection;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Starts as STREAM and is replaced from the preferences in every onStart; the play button and
     * the plain Play context item both use it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the no-argument constructor, so it posts to the thread that constructs the
     * activity; the delete broadcast uses it for the delayed status refresh.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance; it gates the Download entries in both the context
     * menu and the options menu.
     */
    private static boolean downloadEnabled = true;

    private AudioCacheService audioCache;
    /**
     * Same pattern as serviceBound and serviceBindRequested, but for AudioCacheService; onStop
     * resets both flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection audioCacheServiceConnection;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Current visibility phase of the blinking time text
    private boolean blinkVisible;

    private int toolbarColor;
    /**
     * Default tint for the play and pause icons and header texts until applyToolbarColor picks a
     * color from the theme or from the toolbar swatch.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Static helper shared across instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    {
        // Connection to AudioService that reconciles this screen's playlist with the one the
        // service holds once the bind completes.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iservice) {
                // The binder wraps a service reference whose get() may yield null; in that case
                // serviceBound stays false and nothing else runs.
                audioService = (AudioService) ((ServiceBinder) iservice).service.get();
                if (audioService != null) {
                    serviceBound = true;
                    // Syncs the seek bar and buttons first, so the time and play state are right
                    // even when the playlist reconciliation below changes nothing.
                    syncWithService();

                    // Three cases when this screen has a playlist: the service has none or an
                    // empty one, the service has the same one, or the service has a different one.
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service simply takes this playlist, and the player type is set
                        // to 2 so later STATE_CHANGED broadcasts pass the player type check in
                        // AudioServiceReceiver.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        else if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance means both sides share one object,
                            // so getCurrentIndex and playbackState read here always match the
                            // service.
                            playlist = servicePlaylist;
                        }
                        else {
                            // A different playlist replaces the service's only when it is idle; if
                            // it is preparing, playing or paused, opening this episode must not
                            // cut off what the user is listening to.
                            if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                                    || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                                    || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                                // Leave current playing/paused/preparing playlist alone
                            }
                            else {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }

                        // Rebuilds the options menu so the Go to current track item reflects the
                        // reconciled playlist.
                        supportInvalidateOptionsMenu();

                        if (audioService != null) {
                            // When the service is paused on exactly the shown track, the current
                            // time starts blinking, as it would after a Paused broadcast.
                            if (playlist.getCurrentIndex() == trackIndex
                                    && audioService.currentState == AudioService.PlaybackState.Paused) {
                                AudioItem item = playlist.getCurrentItem();
                                if (item != null) {
                                    if (item.isSameAs(audioService.getCurrentItem())) {
                                        startBlinking();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without its own playlist, this screen adopts the service's only if it
                        // was started with player type 2 and was created by this activity class,
                        // matched by full class name or by the playlist's activityKey appearing in
                        // it; it then shows the service's current track.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() > 0) {
                            if (audioService.getPlayerType() == 2) {
                                String className = Podcast23871_Episode.this.getClass().getName();
                                String playlistActivityClassName = servicePlaylist.activityClassName;
                                if (className.equals(playlistActivityClassName)
                                        || className.contains(servicePlaylist.activityKey)) {
                                    playlist = servicePlaylist;
                                    showTrack(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // serviceBindRequested is left true here, so onStart does not bind again and
                // onStop still calls unbindService for this connection.
                serviceBound = false;
                audioService = null;
            }
        };

        // Connection to AudioCacheService that loads the podcast's cache file and fills in status,
        // saved progress and download menu items for the shown track.
        audioCacheServiceConnection = new ServiceConnection() {
            // Called when the connection with the service is established
            @Override
            public final void onServiceConnected(ComponentName className, IBinder iservice) {
                // Because we have bound to an explicit
                // service that is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                audioCache = (AudioCacheService) ((ServiceBinder) iservice).service.get();
                cacheBound = true;

                if (audioCache != null) {
                    // Asks the cache to load this podcast's cache file; its LOADED broadcast
                    // carrying the same file name makes AudioCacheServiceReceiver refresh the
                    // download menu items.
                    audioCache.requestCacheFile("Podcast23871_cache.dat");
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Shows the cache status of the shown item as soon as the cache is
                            // reachable.
                            updateCacheStatus(item.uri);
                            boolean playingCurrentTrack = false;
                            if (audioService != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSameAs(servicePlaylist)) {
                                    if (audioService.trackIndex == trackIndex) {
                                        playingCurrentTrack = true;
                                    }
                                }
                            }
                            // Saved progress is applied only when the service is not on this
                            // track; otherwise the live position set by syncWithService would be
                            // overwritten with a stale value.
                            if (!playingCurrentTrack) {
                                updateCacheProgress(item.uri);
                            }
                        }
                        updateDownloadMenuItems();
                    }
                }
            }

            // Called when the connection with the service disconnects unexpectedly
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                audioCache = null;
            }
        };
    }

    /**
     * Kept as single field instances so updatePlayButtons can swap the same listener objects onto
     * the button area without allocating new ones.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes this screen may navigate up to, read from the same array
        // that onCreate searches.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23871_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing either button or the button area opens the episode context menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks this class up in each name array; a match at entry n of array a gives
        // activityIndex = n + 100 * a, so with a single array a match at entry 3 gives 3.
        if (activityIndex == -1) {
            // First determine which activity number we are
            int[] activityArrays = {R.array.activity_000_classes
            };
            String[] activityNames = null;
            String packagePrefix = getPackageName() + ".";
            // Compared with the package name plus each array entry, so a match needs both the
            // package name and the entry to line up with this literal.
            String activityName = "net.mivorio.dev459376.app636508.Podcast23871";
            for (int activityArrayIdx = 0; activityArrayIdx < activityArrays.length; ++activityArrayIdx) {
                activityNames = getResources().getStringArray(activityArrays[activityArrayIdx]);
                for (int activityNameIdx = 0; activityNameIdx < activityNames.length; ++activityNameIdx) {
                    if (activityName.equals(packagePrefix + activityNames[activityNameIdx])) {
                        activityIndex = activityNameIdx + (100 * activityArrayIdx);
                        break;
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // The saved index is kept even though the views are not filled yet; onStart shows it
            // once the playlist has been restored.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Restore from previous activity
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Hands the content layout to the ad loader; a missing layout is passed through as null.
        AdLoader.loadAd(this, adLayout);

        // Set control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor choose a contrasting color from the toolbar theme
        // until onToolbarSwatchReady supplies a better one.
        applyToolbarColor(-1);
    }

    /**
     * Adds an item only if no item with that id exists yet, so calling it twice for the same id
     * leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, stringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            // Episode
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // First branch: a downloadable item not yet cached can offer download,
                // download-and-play, cancel and stream, depending on its current cache status.
                if (item != null && item.isDownloadable() && !audioCache.isCached(getCurrentFileUri())) {
                    if (downloadEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, Podcast23871.CACHE_ITEM, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, Podcast23871.CACHE_ONLY, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, Podcast23871.CANCEL_CACHE, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(getCurrentFileUri())) {
                        addMenuItem(menu, Podcast23871.PLAY_STREAM, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackActive is true only with a non-null service, so the isPlaying
                    // call behind it is never reached without one.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, Podcast23871.PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Podcast23871.STOP, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    // Cached or non-downloadable item with a bound service: Play is offered unless
                    // this track is already playing, and Pause and Stop follow the service state.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast23871.PLAY_ASSET, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, Podcast23871.PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Podcast23871.STOP, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // Here audioService is null, so isCurrentTrackActive is false and the negated
                    // check short-circuits; Play is therefore always added.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast23871.PLAY_ASSET, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered only when the seek bar has moved off zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, Podcast23871.REWIND, R.string.audio_context_menu_rewind);
                }

                // Delete appears for any cached item, whichever branch above ran.
                if (audioCache.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, Podcast23871.DELETE_FROM_CACHE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Download is refused without a cache or when the item is queued, downloading, already
     * downloaded or playing; any other status, NONE included, allows it.
     */
    private boolean canDownload(String fileUri) {
        boolean canDownloadFlag = false;
        if (audioCache != null) {
            final CacheItem.CacheStatus status = audioCache.getItemStatus(fileUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED
                    || status == CacheItem.CacheStatus.PLAYING) {
                // Can't download
            }
            else {
                canDownloadFlag = true;
            }
        }
        return canDownloadFlag;
    }

    /**
     * Streaming is refused when the item is already streaming, downloading, downloaded, playing or
     * paused, and also when no cache is bound.
     */
    private boolean canStream(String fileUri) {
        boolean canStreamFlag = false;
        if (audioCache != null) {
            final CacheItem.CacheStatus status = audioCache.getItemStatus(fileUri);
            if (status == CacheItem.CacheStatus.STREAMING
                    || status == CacheItem.CacheStatus.DOWNLOADING
                    || status == CacheItem.CacheStatus.DOWNLOADED
                    || status == CacheItem.CacheStatus.PLAYING
                    || status == CacheItem.CacheStatus.PAUSED) {
                // Can't stream
            }
            else {
                canStreamFlag = true;
            }
        }

        return canStreamFlag;
    }

    /**
     * True only for QUEUED or DOWNLOADING; this decides whether a cancel option is offered.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean isDownloadingFlag = false;
        if (audioCache != null) {
            final CacheItem.CacheStatus status = audioCache.getItemStatus(fileUri);
            if (status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.QUEUED) {
                isDownloadingFlag = true;
            }
        }

        return isDownloadingFlag;
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on; Stop
     * and Rewind use this looser check.
     */
    private boolean isCurrentPlaylistActive() {
        boolean playingFlag = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            playingFlag = true;
        }

        return playingFlag;
    }

    /**
     * Stricter than isCurrentPlaylistActive: the service must also be on the track shown here.
     */
    private boolean isCurrentTrackActive() {
        boolean activeFlag = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            activeFlag = true;
        }

        return activeFlag;
    }

    /**
     * Handles context menu picks; cache actions call the bound cache directly and otherwise fall
     * back to starting AudioCacheService with an action intent that carries the file uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case Podcast23871.CACHE_ONLY:
                // Download
                // File should be presumed to not already be in cache - it should not have
                // "Download" menu item if it is
                if (audioCache != null) {
                    // The last argument matches the AUTOPLAY extra in the fallback intent: false
                    // here, so the file is only downloaded.
                    audioCache.downloadItem(getCurrentFileUri(), false, false);
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case Podcast23871.CANCEL_CACHE:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                break;

            case Podcast23871.CACHE_ITEM:
                // Download and Play
                // File should be presumed to not already be in cache - it should not have
                // "Download" menu item if it is
                if (audioCache != null) {
                    // With AUTOPLAY true, the DOWNLOADED broadcast handled in
                    // AudioCacheServiceReceiver starts playback once the file arrives.
                    audioCache.downloadItem(getCurrentFileUri(), false, true);
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;

            case Podcast23871.PLAY_STREAM:
                // Stream
                playTrack(PlayMode.STREAM);
                // Forces streaming whatever the default play mode is.
                break;

            case Podcast23871.PLAY_ASSET:
                // Play
                playTrack(playMode);
                break;

            case Podcast23871.PAUSE:
                // Pause
                if (isCurrentTrackActive()) {
                    // Pausing is only meaningful when the service is on the shown track; otherwise
                    // the pick does nothing.
                    pausePlayback();
                }
                break;

            case Podcast23871.STOP:
                // Stop
                if (isCurrentPlaylistActive()) {
                    // Stop is sent whenever the service holds this playlist, even when it is on
                    // another track.
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case Podcast23871.REWIND:
                // Rewind
                if (isCurrentPlaylistActive()) {
                    // Seeks the service to zero and clears the saved progress of the playlist's
                    // current item; the visible seek bar is reset only if that item is also the
                    // shown track.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case Podcast23871.DELETE_FROM_CACHE:
                // Delete
                if (audioCache != null) {
                    // Deletion goes to the cache; its DELETED broadcast later updates the status
                    // text and menu.
                    audioCache.deleteItem(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            default:
                // Unknown ids go to the base class, which returns its own result; handled ids
                // return true below.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Backing out of this episode, we are done
        finish();
        super.onBackPressed();
    }

    /**
     * A suggestedColor of -1 means choose one: the toolbar theme's color is read and a contrasting
     * color derived from it; a theme id of 0 keeps the previous color.
     */
    private void applyToolbarColor(int suggestedColor) {
        // General foreground color that will work anywhere
        if (suggestedColor == -1) {
            // No good color supplied, select our own
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Pick a color that contrasts with the toolbar theme
                toolbarIconColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        }
        else {
            toolbarIconColor = suggestedColor;
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN tints only the icon's opaque pixels, so the button shapes keep their outline
            // in the new color.
            iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The header and time texts share the icon color so they stay readable on the same
        // toolbar-colored background.
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
        // A mainColor of -1 means no swatch was found, so the control and header backgrounds keep
        // their layout colors.
        if (mainColor != -1) {
            // Apply toolbar background color to buttons
            toolbarColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        // titleColor may also be -1, in which case applyToolbarColor falls back to the theme
        // color.
        applyToolbarColor(titleColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Captures the items that later updaters toggle, then either pins Share to the toolbar or
        // removes it.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Use black because of ABS color, not toolbar color
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class's three-argument form completes menu creation and returns the result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown only when the service holds this playlist, its current
        // index is set, and it differs from the shown track; with the service at index 4 and the
        // shown track at 2, the item appears.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSameAs(servicePlaylist);
                int serviceTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsCurrent
                        && serviceTrackIndex != -1
                        && serviceTrackIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // cacheable means downloadable and not cached yet; Download and Cancel need it, while
        // Delete needs the opposite, an item already cached.
        if (downloadEnabled && audioCache != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = item != null && item.isDownloadable() && !audioCache.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(cacheable && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                // Cancel is shown here for both queued and downloading items.
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isCached(getCurrentFileUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Builds "title (artist, album, date)" from whichever parts exist; with an artist
                // and a parseable date but no album it becomes "title (artist, date)", and the
                // item uri is appended after a space.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.pubDate;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            StringBuilder builder = new StringBuilder(title);
                            builder.append(" (");
                            if (hasArtist) {
                                builder.append(artist);

                                if (hasAlbum) {
                                    builder.append(", ").append(album);
                                }

                                if (hasDate) {
                                    // An unparseable date is dropped without adding its separator.
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        builder.append(", ").append(
                                                DateUtils.formatDateTime(this, publishDate.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                builder.append(album);

                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        builder.append(", ").append(
                                                DateUtils.formatDateTime(this, publishDate.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    builder.append(DateUtils.formatDateTime(this, publishDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }

                            builder.append(")");
                            title = builder.toString();
                        }
                        shareText = title + " " + item.uri;
                    }
                }
                else {
                    // Without a playlist, only the activity title is shared.
                    shareText = title;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to string resource and sent as a plain-text
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }

            case R.id.stop:
                // Stop
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Download
                // File should be presumed to not already be in cache - it should not have
                // "Download" menu item if it is
                if (audioCache != null) {
                    audioCache.downloadItem(getCurrentFileUri(), false, false);
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the service's current track in the shared playlist; a -1 index means
                // none is set, which is reported with a toast.
                if (playlist != null) {
                    int newTrackIndex = playlist.getCurrentIndex();
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                // Rewind
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCache.setItemProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.delete:
                // Delete
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                // Default play mode changes made there take effect in the next onStart, which
                // rereads the preference.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
            Playlist currentPlaylist = Podcast23871_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key, so recreation returns to the same episode.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restore entire playlist
        if (playlist == null) {
            // Keeps an existing playlist, for example one adopted from the service, and only fills
            // a missing one from the manager.
            playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null ) {
            // A saved or already shown track index wins over the launch intent's extra.
            if (trackIndex != -1) {
                // Make sure we are showing the correct track
                showTrack(trackIndex);
            }
            else {
                // Restore from previous activity
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Get default mode and try default playing it
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service to make sure it is running and thus persists
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // Bind to AudioService
                Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                // BIND_AUTO_CREATE creates the service if needed; the connection callback runs
                // later, so audioService is still null for the rest of onStart.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;

                // Bind to AudioCacheService
                Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are registered only when their field is null; onStop unregisters and nulls
        // them, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Finds the seek bar again after onStop released it; the service part of the sync happens
        // in onServiceConnected once the bind completes.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (audioCache != null) {
            audioCache.saveCache("Podcast23871_cache.dat");
        }
        else {
            Intent intent = new Intent("net.mivorio.dev459376.app636508.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev459376.app636508.extra.FILENAME", "Podcast23871_cache.dat");
            startService(intent);
        }

        // A requested bind is undone even if it never connected or was disconnected. Both flags are
        // reset, so the next onStart binds again.
        if (serviceBindRequested) {
            // A pending or disconnected bind is still undone, since serviceBindRequested stays
            // true until here.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Release resources
        statusText = null;
        // Dropping these views makes the lazy getters look them up again, and a pending
        // progressUpdater run finds seekBar null and stops rescheduling.
        seekBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Starts the audio service and binds to it unless already bound
    private void startAndBindService(Intent intent) {
        // Starting the service as well as binding lets playback continue after onStop unbinds.
        startService(intent);
        //If the service hasn't been bound, start and bind it now
        //Otherwise, just sync with the service
        if (!serviceBound) {
            //We'll sync with the service once the activity is bound to the service
            serviceBindRequested = true;
            // The sync is left to onServiceConnected, which runs once this bind completes.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            //Already bound. Sync immediately
            syncWithService();
        }
    }

    /**
     * Pauses only when the service is on the shown track of the same playlist; the cache entry is
     * marked PAUSED before the PAUSE action is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist) && audioService.trackIndex == trackIndex) {
                // Already playing
                // Pause
                if (audioCache != null) {
                    audioCache.setItemStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Looks the view up on first use, so it works before or after onStop cleared other view
     * fields.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    /**
     * Used when playback stops or another track takes over, putting the bar and time text back at
     * zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Two sources for the bar: if the service is prepared on the shown track, live duration and
     * position in milliseconds; otherwise the position saved in the cache for the shown item.
     */
    private void syncWithService() {
        // SeekBar reset
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean playingCurrentTrack = false;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (audioService.trackIndex == trackIndex) {
                        playingCurrentTrack = true;
                    }
                }

                if (audioService.isPrepared() && playingCurrentTrack) {
                    // The bar's maximum is the duration in milliseconds, so progress values can be
                    // passed straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int seekDuration = audioService.getDuration();
                    if (seekDuration > 0) {
                        setTotalTimeText(FormatUtils.formatMillis(seekDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (audioCache != null && item != null) {
                        int seekPosition = audioCache.getItemProgress(item.uri);
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }

                // Reinstalled on every sync; only user drags act, and the position is saved to the
                // cache even when the service is elsewhere, so the next play starts there through
                // getSeekPosition.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean playingCurrentTrack = false;
                            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.trackIndex == trackIndex) {
                                    playingCurrentTrack = true;
                                }
                            }
                            if (playingCurrentTrack) {
                                // Seeking the service is limited to the shown track, so dragging
                                // on another episode cannot move the current playback.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatMillis(progress));
                            if (audioCache != null) {
                                audioCache.setItemProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                // The pause button appears only when the service plays the shown track.
                updatePlayButtons(audioService.isPlaying() && playingCurrentTrack);
            }
        }
    }

    /**
     * Shows exactly one of the two buttons and points the button area's click at the opposite
     * action, so tapping anywhere in it toggles play and pause.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Tapping the button area toggles between play and pause
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chooses how to start the shown track: local files and assets play directly; remote
     * downloadable non-stream items play from the cache if cached, stream in STREAM mode, or are
     * downloaded with autoplay.
     */
    private void playTrack(PlayMode selectedPlayMode) {
        if (playlist != null && playlist.hasTrack(trackIndex)) {
            if (audioService != null) {
                // Play hands this playlist to the service even when it holds another one, so
                // pressing Play takes over playback.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.type.isStream() && item.isDownloadable()) {
                        if (audioCache != null) {
                            if (audioCache.isCached(item.uri)) {
                                // Already in the cache - play it from there
                                Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                                // The start position comes from the seek bar in milliseconds and
                                // is also saved in the cache, keeping the saved progress equal to
                                // where playback begins.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("net.mivorio.dev459376.app636508.extra.SEEK_TO", seekPosition);
                                audioCache.setItemProgress(item.uri, seekPosition);
                                // If the service is already streaming this same file, the status
                                // keeps saying streaming rather than playing.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                startAndBindService(intent);
                            }
                            else if (selectedPlayMode == PlayMode.STREAM) {
                                // Not cached - stream it
                                Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("net.mivorio.dev459376.app636508.extra.SEEK_TO", seekPosition);
                                audioCache.setItemProgress(item.uri, seekPosition);
                                // Conversely, a file the service already plays from the cache
                                // keeps the playing status while streaming is requested.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                else {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAndBindService(intent);
                            }
                            else if (canDownload(item.uri)) {
                                // Not cached - download it and play when done
                                String fileUri = item.uri;
                                if (fileUri != null && fileUri.length() > 0) {
                                    // Download needs storage to be available; otherwise a toast
                                    // explains why nothing started.
                                    if (StorageChecker.isAvailable()) {
                                        audioCache.setItemProgress(item.uri, getSeekPosition());
                                        // downloadItem returns false when the download cannot be
                                        // queued, which is reported with a toast.
                                        if (!audioCache.downloadItem(fileUri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Item needs no caching - play it directly
                    Intent intent = new Intent("net.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("net.mivorio.dev459376.app636508.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.setItemProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindService(intent);
                }
            }
        }
    }

    /**
     * Lazy lookup shared by the seek and rewind code, since onStop nulls the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * READY and STOPPED clear the text; any other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.READY || status == CacheItem.CacheStatus.STOPPED) {
                // Just checked - clear status
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Prefers the cache's status and falls back when it reports NONE: a Playing broadcast for an
     * item with no cache entry shows PLAYING, while a DOWNLOADED item keeps showing DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus alternateStatus) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (audioCache != null) {
            cacheState = audioCache.getItemStatus(fileUri);
        }
        // Fall back when the cache has no status for this item
        if (cacheState == CacheItem.CacheStatus.NONE) {
            cacheState = alternateStatus;
        }
        return cacheState;
    }

    /**
     * Writes raw text, used for buffering, deletion, download progress and error messages that
     * have no status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Zero when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Reacts to AudioService broadcasts: state changes, position ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.mivorio.dev459376.app636508.extra.CURRENT_ITEM");
                // A state change applies only when it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item matches that item;
                // anything else resets this screen.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state;
                    try {
                        // valueOf throws on a null or unknown name, which the catch treats as
                        // nothing to act on.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        // A missing or unknown state name is no state to act on.
                        return;
                    }
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // Syncing here also restarts the progress loop, which had stopped while
                        // paused.
                        syncWithService();
                        stopBlinking();

                        CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(cacheState);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the time text blink and marks the status paused.
                        startBlinking();

                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the position and shows the cache status, or blank when
                        // the cache has none.
                        resetSeekBar();
                        stopBlinking();

                        CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        setStatusText(cacheState);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing stops any blinking; the buffering message is shown only when
                        // the item must still come over the network.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Only a remote item that is not cached yet needs buffering
                            if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.isCached(item.uri))) {
                                setStatusMessage(Podcast23871_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    // Another track or playlist took over, so this screen shows play, a zero
                    // position and no blinking.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            }
            else if ("net.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks for other files are ignored; matching ones move the bar and are
                // saved as the item's progress.
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FILE");
                if (!isCurrentFile(fileName)) {
                    return;
                }

                int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app636508.extra.SEEK_POSITION", 0);
                // Update seek bar
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                }

                if (audioCache != null) {
                    audioCache.setItemProgress(fileName, seekPosition);
                }
            }
            else if ("net.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; an index with no item, such as -1, leaves
                // the screen unchanged in showTrack.
                int newTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("net.mivorio.dev459376.app636508.broadcast.ERROR".equals(action)) {
                // Errors are shown only while a service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Runs once a second while playing: updates the bar only for the shown track and reschedules
     * itself only if the service is still playing, so a pause ends the loop after one run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean playingCurrentTrack = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (audioService.trackIndex == trackIndex) {
                            playingCurrentTrack = true;
                        }
                    }
                    if (playingCurrentTrack) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Go to current track is visible when the service holds this playlist and its current index
     * differs from the shown one; the menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean gotoVisible = gotoCurrentTrackItem.isVisible();
            boolean newGotoVisible = audioService != null
                    && trackIndex != -1
                    && isCurrentPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (gotoVisible != newGotoVisible) {
                gotoCurrentTrackItem.setVisible(newGotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Fills every view for a new index; an index with no item is ignored and trackIndex keeps its
     * old value.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;

                String articleTitle = item.title;
                String summary = item.summary;

                String publishDateStr = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date publishDate = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (publishDate != null) {
                        // The publish date is shown relative to now at minute resolution; a date
                        // the parser rejects is shown as its raw text.
                        publishDateStr = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        publishDateStr = item.pubDate;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(articleTitle);
                }

                String trackStr = null;
                // Converts to one-based numbering: index 2 in a playlist of 10 passes 3 and 10 to
                // the x_of_y string.
                int trackNumberBase1 = trackIndex + 1;
                int totalTracks = playlist.size();
                if (trackIndex != -1 && playlist != null) {
                    trackStr = getString(R.string.x_of_y, trackNumberBase1, totalTracks);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackStr != null) {
                    if (trackText != null) {
                        trackText.setText(trackStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (publishDateStr != null && publishDateStr.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(publishDateStr);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A missing summary shows the no_description text instead of an empty area.
                    if (summary != null) {
                        descriptionText.setText(summary);
                    }
                    else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The cache status and saved position load first; if the service is on this track,
                // the state handling below replaces them with live values.
                updateCacheStatus(item.uri);
                updateCacheProgress(item.uri);

                if (item.duration > 0) {
                    setTotalTimeText(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // item.duration is in seconds and the bar works in milliseconds, so 1800
                        // seconds gives a maximum of 1,800,000.
                        seekBar.setMax(item.duration * 1000);  // seconds to milliseconds
                    }
                }

                // Both menu updaters run after trackIndex changes, since their visibility depends
                // on the shown item.
                updateGotoItem();
                updateDownloadMenuItems();

                // Update status if current track is playing or stopped
                if (audioService != null) {
                    // The play and pause buttons always reflect the service, even when the track
                    // it plays is not this one.
                    updatePlayButtons(isCurrentTrackActive() && audioService.isPlaying());
                    // This mirrors the state handling in AudioServiceReceiver, so opening a track
                    // shows the same status a broadcast would. A track the service is not on keeps
                    // its cache status and saved position, and does not blink.
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (!isCurrentTrackActive()) {
                        stopBlinking();
                    }
                    else if (playbackState == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();

                        CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(cacheState);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        setStatusText(cacheState);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            // Only a remote item that is not cached yet needs buffering
                            if (playlistItem != null && playlistItem.isDownloadable() && (audioCache == null || !audioCache.isCached(playlistItem.uri))) {
                                setStatusMessage(Podcast23871_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                StringBuilder report = new StringBuilder("Podcast (");
                report.append(ActivityLabels.getLabel(this, activityIndex)).append(")");
            }
        }
    }

    /**
     * Null or empty uris never match, so when no track is shown every incoming uri is treated as
     * another file.
     */
    private boolean isCurrentFile(String fileUri) {
        boolean currentFileFlag = false;

        if (fileUri != null && fileUri.length() > 0) {
            String currentFileUri = getCurrentFileUri();
            if (fileUri.equals(currentFileUri)) {
                currentFileFlag = true;
            }
        }

        return currentFileFlag;
    }

    /**
     * Posts the toggler's runnable after its delay only when not already running, so repeated
     * Paused states do not stack callbacks.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            DelayedToggler toggler = blinkHelper;
            if (!toggler.running) {
                toggler.handler.postDelayed(toggler.runnable, toggler.delayMillis);
                toggler.running = true;
            }
        }
    }

    /**
     * Cancels the pending toggle and forces the time text visible, so it never stays hidden in
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (timeCurrent != null) {
                DelayedToggler toggler = blinkHelper;
                toggler.handler.removeCallbacks(toggler.runnable);
                toggler.running = false;
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This returns "" without a playlist or without an item at trackIndex.
     */
    private String getCurrentFileUri() {
        String currentFileUri = "";
        if (playlist != null && playlist.hasTrack(trackIndex)) {
            currentFileUri = playlist.getItem(trackIndex).uri;
        }

        return currentFileUri;
    }

    /**
     * Reacts to AudioCacheService broadcasts; LOADED is matched by this podcast's cache file name
     * and every other action by the shown item's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("Podcast23871_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already cached file are handled alike: the progress
                // bar is hidden and the menu updated.
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        // Make sure progress is hidden
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();
                        // With autoplay the cache entry is marked PLAYING and a PLAY action for
                        // the shown track is sent through startAndBindService.
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent playIntent = new Intent("net.mivorio.dev459376.app636508.audio.action.PLAY", null, Podcast23871_Episode.this.getApplicationContext(), AudioService.class);
                            setStatusText(CacheItem.CacheStatus.PLAYING);

                            if (audioCache != null && fileUri != null && playlist != null) {
                                // -1 marks no service position; then only the status is stored and
                                // the item's saved progress is left unchanged.
                                int seekPosition = -1;
                                if (audioService != null) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCache.setItemProgressStatus(fileUri, seekPosition, CacheItem.CacheStatus.PLAYING);
                                }
                                else {
                                    audioCache.setItemStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                                }
                            }

                            playIntent.putExtra("net.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                            startAndBindService(playIntent);
                        }
                        else {
                            // Without autoplay the entry is marked DOWNLOADED, keeping the service
                            // position when a service is bound.
                            setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                            if (audioCache != null && fileUri != null && playlist != null) {
                                int seekPosition = -1;
                                if (audioService != null) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCache.setItemProgressStatus(fileUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                                }
                                else {
                                    audioCache.setItemStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        // Shows the deleted message, then after 4500 ms restores the normal
                        // status: playing or paused from the service, otherwise the cache's
                        // status.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (audioService != null) {
                                                            if (audioService.isPlaying()) {
                                                                setStatusText(CacheItem.CacheStatus.PLAYING);
                                                            }
                                                            else if (audioService.isPaused()) {
                                                                setStatusText(CacheItem.CacheStatus.PAUSED);
                                                            }
                                                            else {
                                                                if (audioCache != null) {
                                                                    setStatusText(audioCache.getItemStatus(getCurrentFileUri()));
                                                                }
                                                            }
                                                        }
                                                        else {
                                                            if (audioCache != null) {
                                                                setStatusText(audioCache.getItemStatus(getCurrentFileUri()));
                                                            }
                                                        }

                                                        updateDownloadMenuItems();
                                                    }
                                                }, 4500
                            );
                        }
                        // The toast appears at once, while the status text returns after the
                        // delay.
                        Toast.makeText(Podcast23871_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        // A cancelled download shows its status and brings the Download item back
                        // through the menu update.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);

                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message from the cache is shown in the
                            // error_message format; otherwise the generic ERROR label is used.
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileName.equals(currentFileUri)) {
                        String statusName = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.STATUS");
                        if (statusName != null) {
                            // The status arrives as an enum name and is converted with valueOf
                            // before display.
                            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(newStatus);

                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the file downloader's progress, cancel and error broadcasts for the shown item
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                String currentFileUri = getCurrentFileUri();
                if (!fileUri.equals(currentFileUri)) {
                    return;
                }

                long currentBytes = intent.getLongExtra("net.mivorio.dev459376.app636508.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app636508.extra.TOTAL_BYTES", 0);
                // With a known total, the text shows current of total and the bar works in
                // kilobytes as int values, hiding itself once current reaches total.
                if (totalBytes > 0) {
                    setStatusMessage(FormatUtils.formatProgress(context, currentBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                    int currentKBytes = FormatUtils.toKilobytes(currentBytes);
                    int totalKBytes = FormatUtils.toKilobytes(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalKBytes);
                        downloadProgress.setProgress(currentKBytes);
                        downloadProgress.setVisibility(currentKBytes < totalKBytes ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    // An unknown total shows only the bytes received so far.
                    setStatusMessage(FormatUtils.formatSize(context, currentBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }

                updateDownloadMenuItems();
            }
            else if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                String currentFileUri = getCurrentFileUri();
                if (!fileUri.equals(currentFileUri)) {
                    return;
                }

                // Cancelling hides the progress bar and shows the cancelled status.
                setStatusText(CacheItem.CacheStatus.CANCELLED);

                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }

                updateDownloadMenuItems();
            }
            else if ("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                String currentFileUri = getCurrentFileUri();
                if (!fileUri.equals(currentFileUri)) {
                    return;
                }

                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Errors hide the progress bar too, so a stalled bar does not stay on screen.
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }

                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }

                updateDownloadMenuItems();
            }
        }
    }

    /**
     * Only a positive saved position moves the bar; zero leaves whatever the bar already shows.
     */
    private void updateCacheProgress(String fileUri) {
        if (audioCache != null) {
            int seekPosition = audioCache.getItemProgress(fileUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                }
            }
        }
    }

    /**
     * Without a bound cache the status text is left unchanged.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCache != null) {
            setStatusText(audioCache.getItemStatus(fileUri));
        }
    }

    /**
     * Recomputes Download, Cancel and Delete visibility for the shown item and rebuilds the menu
     * only when one of them changes.
     */
    private void updateDownloadMenuItems() {
        if (audioCache != null && playlist != null) {
            boolean needInvalidate = false;
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = item != null && item.isDownloadable() && !audioCache.isCached(fileUri);
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = cacheable && canDownload(fileUri);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Here Cancel is shown only while the item is actually downloading.
                boolean newVisible = cacheable && audioCache != null
                        && audioCache.getItemStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCache.isCached(getCurrentFileUri());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }

            if (needInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            // Hide entire menu - Downloads not set up yet
            boolean needInvalidate = false;
            // Without a cache or playlist, all three items are hidden, again rebuilding only on a
            // change.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }

            if (needInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Each run flips the current time text between visible and invisible, using blinkVisible to
     * alternate the phase.
     */
    private DelayedToggler blinkHelper = new DelayedToggler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
}
