/*
 * Plays one playlist track at a time with a MediaPlayer owned by the service, and mirrors every
 * state change into the playlist and out as STATE_CHANGED broadcasts. Commands arrive either as
 * start intents (play, pause, stop, previous, next) or as direct calls from bound screens. play
 * picks a source, trying the cached file first, then the asset, then the uri, and prepares it
 * asynchronously. onPrepared applies any pending seek and starts playback unless a pause came
 * during preparation. On creation the service binds to AudioCacheService, whose map tells which
 * episodes are on disk.
 */
package net.mivorio.dev459376.app636508;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the tracks of the playlist it is given with the framework's
 * MediaPlayer. A cached episode plays from its file, another remote one streams, and assets and
 * local files play directly. Every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means there is no player; Preparing lasts from play until onPrepared or an error.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "net.mivorio.dev459376.app636508.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev459376.app636508.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev459376.app636508.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "net.mivorio.dev459376.app636508.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "net.mivorio.dev459376.app636508.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev459376.app636508.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev459376.app636508.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "net.mivorio.dev459376.app636508.extra.SEEK_TO";

    /** The kind of screen that drives the service; the screens of this app all use 2. */
    public volatile int playerType;
    /** Index of the track being played in the playlist, -1 for none. */
    public int trackIndex = -1;
    public PlaybackState currentState = PlaybackState.Stopped;

    /**
     * Set by a bound screen; without it, play reports error_no_playlist and previous and next do
     * nothing.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; calls such as getCurrentPosition
     * are guarded by it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    /**
     * Milliseconds to seek to once preparation ends; -1 or 0 means start from the beginning.
     */
    private int pendingSeek;
    /**
     * Set by screens through setActive; while true, the last unbind does not stop the service.
     */
    private boolean active;
    private AudioCacheService audioCache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the ServiceBinder that AudioCacheService returns; until this runs,
            // audioCache is null and play treats every track as uncached.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed; the binding lasts until onDestroy.
        bindService(new Intent("net.mivorio.dev459376.app636508.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** An inactive service that plays nothing ends once its last client unbinds. */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!active && currentState == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The extra is optional; without it the last player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // No track chosen yet (-1) plays the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            play(Math.max(0, index), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // If the process is killed, the system does not restart the service to redeliver anything.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist that is not the same one stops what plays. */
    public void setPlaylist(Playlist newPlaylist) {
        // isSameAs decides: an equal playlist keeps the current track and state, while a different
        // one stops playback and forgets the index.
        if (playlist != null && !playlist.isSameAs(newPlaylist)) {
            stop();
            trackIndex = -1;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // A fresh playlist object takes over the service's state and, if a track is loaded,
            // its index, so screens that read the playlist see what is playing.
            playlist.playbackState = currentState;
            if (trackIndex != -1) {
                playlist.setCurrentIndex(trackIndex);
            }
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Puts the state into the playlist and, with broadcast, tells the screens again. */
    public void refreshState(boolean broadcast) {
        if (playlist != null) {
            playlist.playbackState = currentState;
        }
        if (broadcast) {
            broadcastState();
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getPlaybackState() {
        return currentState;
    }

    public boolean isPlaying() {
        return currentState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return currentState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return currentState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** Both flags are cleared with the player, so they hold only while a track is loaded. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /** Milliseconds into the track, -1 without a prepared player. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 without a prepared player. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            // Before preparation the seek is kept for onPrepared; a later play call overwrites it
            // with its own seekTo.
            pendingSeek = millis;
        }
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(trackIndex);
    }

    /** The track being played, or the empty item. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public String getNowPlayingTitle() {
        AudioItem item = hasCurrentTrack() ? getCurrentItem() : null;
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resuming the same paused, prepared track continues the existing player instead of
        // reloading the source.
        if (index == trackIndex && currentState == PlaybackState.Paused && isPrepared()) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Every other case starts over: the old player and its flags are dropped before the index
        // changes.
        releasePlayer();
        boolean trackChanged = index != trackIndex;
        trackIndex = index;
        playlist.setCurrentIndex(index);
        // Track and title broadcasts go out only when the index changes, so replaying a stopped
        // track sends only state broadcasts.
        if (trackChanged) {
            Intent intent = new Intent("net.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            sendBroadcast(intent);
            Intent text = new Intent("net.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED");
            text.addCategory(Intent.CATEGORY_DEFAULT);
            text.putExtra("net.mivorio.dev459376.app636508.extra.NOW_PLAYING_TEXT", getNowPlayingTitle());
            sendBroadcast(text);
        }
        // Kept for onPrepared; next, previous and completion pass -1, which means play from the
        // start.
        pendingSeek = seekTo;
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the data source, so a failure below moves straight from Preparing to Stopped
        // through fail.
        setState(PlaybackState.Preparing);
        try {
            String cachedPath = audioCache != null && audioCache.isCached(item.uri)
                    ? audioCache.getItemFilePath(item.uri) : null;
            // The cached path is also checked on disk; if the file has been removed, playback
            // falls back to the asset or uri branches.
            if (cachedPath != null && new File(cachedPath).exists()) {
                playingFromCache = true;
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Only REMOTE and STREAM items set streaming; a FILE item plays by path with the
                // flag false.
                streaming = item.isDownloadable();
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
    }

    private void pause() {
        // A pause during preparation only records Paused; onPrepared then leaves the player ready
        // but not started.
        if (currentState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        } else if (isPlaying() && isPrepared()) {
            player.pause();
            setState(PlaybackState.Paused);
            // The position goes out so screens can show where playback halted.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        if (currentState != PlaybackState.Stopped) {
            // The position is read before releasePlayer, which drops the player.
            if (isPrepared()) {
                broadcastPosition(player.getCurrentPosition());
            }
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive positions seek, so 0 and -1 both start at the beginning; the value is
        // cleared after use.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // A pause issued while preparing wins: the player stays prepared, and the next play on
        // this index resumes it through the fast path.
        if (currentState == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The end of a track moves on as the playlist's repeat mode says; at the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTO marks the move as the end of a track, as opposed to the MANUAL move made for
        // ACTION_NEXT.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTO)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // A null exception message is replaced by the generic error with codes 0 and 0.
        broadcastError(message != null ? message : getString(R.string.error_playing_track, 0, 0));
    }

    private void setState(PlaybackState state) {
        currentState = state;
        // Every state change is copied into the playlist and broadcast, so screens never need to
        // poll.
        refreshState(true);
    }

    private void broadcastState() {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.STATE", currentState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The empty item is sent when no track is loaded, so receivers always get a non-null
        // extra.
        intent.putExtra("net.mivorio.dev459376.app636508.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current item's uri, which is null when no track is loaded.
        intent.putExtra("net.mivorio.dev459376.app636508.extra.FILE", getCurrentItem().uri);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.SEEK_POSITION", millis);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("net.mivorio.dev459376.app636508.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
