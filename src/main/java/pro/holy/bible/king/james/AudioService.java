package pro.holy.bible.king.james;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's audio player. It plays the items of one playlist at a time with a MediaPlayer: asset
 * tracks through an AssetFileDescriptor, remote tracks from the audio cache when it holds their
 * file and streamed otherwise. The screens bind to it (ServiceBinder) to read its state and hand
 * it their playlist, start it with the play, pause, stop, next and previous actions, and follow it
 * through its local broadcasts: STATE_CHANGED (with the PlaybackState's name), TRACK_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. While a track plays it is a foreground
 * service with a notification.
 *
 * A PLAY intent that names a playlist the service doesn't hold (the service was restarted after
 * the screen had gone, e.g. by a download's autoplay) has that playlist loaded through the
 * intent's PLAYLIST_LOAD_INTENT; the playlist manager hands it over with onPlaylistLoaded and the
 * track starts then.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "pro.holy.bible.king.james.audio.action.START";
    public static final String ACTION_PLAY = "pro.holy.bible.king.james.audio.action.PLAY";
    public static final String ACTION_PAUSE = "pro.holy.bible.king.james.audio.action.PAUSE";
    public static final String ACTION_STOP = "pro.holy.bible.king.james.audio.action.STOP";
    public static final String ACTION_NEXT = "pro.holy.bible.king.james.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "pro.holy.bible.king.james.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "pro.holy.bible.king.james.broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "pro.holy.bible.king.james.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "pro.holy.bible.king.james.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "pro.holy.bible.king.james.broadcast.ERROR";

    public static final String EXTRA_STATE = "pro.holy.bible.king.james.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "pro.holy.bible.king.james.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "pro.holy.bible.king.james.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_POSITION = "pro.holy.bible.king.james.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "pro.holy.bible.king.james.extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "pro.holy.bible.king.james.extra.TITLE";
    public static final String EXTRA_CURRENT_ITEM = "pro.holy.bible.king.james.extra.CURRENT_ITEM";

    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' static calls; null while none runs. */
    private static AudioService instance;

    /**
     * The track a pending start plays once its playlist arrives (see setAutoPlay). A screen that
     * hands the service its own playlist sets it back to 0.
     */
    public int startIndex;
    /** Whether a playlist arriving through onPlaylistLoaded/onPlaylistExpanded starts playing. */
    private boolean autoPlay;
    /** The id of the playlist a PLAY intent asked for and its manager is loading; else null. */
    private String pendingPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private CacheBinding cache;
    private boolean cacheBound;

    /**
     * cache stays null until the binding connects and after it drops. While it is null, cachedFile
     * returns null and remote tracks stream.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                Object service = ((ServiceBinder) binder).serviceRef.get();
                if (service instanceof CacheBinding) {
                    cache = (CacheBinding) service;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * A playlist manager has loaded a playlist. It becomes the service's when the service has
     * none or is waiting for that playlist; a waiting start then plays its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where the service's other state changes, so managers may call
        // this from any thread. instance is read when the post runs, because the service may have
        // ended in between.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist; it is handed the playlist it expanded. Like a
     * loaded one, it becomes the service's when the service has none or is waiting for it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void playlistArrived(Playlist arrived) {
        if (arrived == null) {
            return;
        }
        // A playlist that is neither awaited nor filling an empty slot is dropped, so a manager
        // can't replace the playlist a screen handed over.
        boolean awaited = pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id);
        if (awaited || playlist == null) {
            pendingPlaylistId = null;
            playlist = arrived;
            if (awaited && autoPlay) {
                // Cleared before play, so a second arrival of the same playlist doesn't start the
                // track again.
                autoPlay = false;
                play(startIndex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The player uses its own channel. On O and later, startForeground needs the
        // notification's channel to exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Binding brings AudioCacheService up. cacheBound records whether bindService succeeded,
        // so onDestroy unbinds only a live binding; unbindService throws for one that isn't bound.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player and its wake lock go first, before the notification and the cache binding.
        releasePlayer();
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cache = null;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding screen's PLAYER_TYPE extra takes effect here, just as it does on start
        // commands.
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    /** Nothing left to play for: the service ends when the last screen unbinds while stopped. */
    @Override
    public boolean onUnbind(Intent intent) {
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning false means later bindings go through onBind again rather than onRebind.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it. A null intent or a missing action is ignored anyway.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        readPlayerType(intent);
        switch (intent.getAction()) {
            case ACTION_PLAY:
                handlePlay(intent);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_NEXT:
                next();
                break;
            case ACTION_PREVIOUS:
                previous();
                break;
            default:
                // START only brings the service up
                break;
        }
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // An ordinal outside PlayerType falls back to STREAM. Without the extra, the last type
            // stays.
            int ordinal = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            PlayerType[] types = PlayerType.values();
            playerType = ordinal >= 0 && ordinal < types.length ? types[ordinal] : PlayerType.STREAM;
        }
    }

    private void handlePlay(Intent intent) {
        // -1, the value when the extra is missing, means "resume, or play the current track" in
        // play().
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no PLAYLIST_ID, the service's own playlist is played, whatever it is.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            // Set before send(). The manager answers through onPlaylistLoaded, which is posted and
            // so runs after this method returns.
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Shown while the playlist loads, before any track is prepared.
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The start is abandoned, so a later arrival of that playlist does not start
                // playing.
                pendingPlaylistId = null;
                autoPlay = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        play(index);
    }

    // ---------------------------------------------------------------------------------------------
    // Bound calls
    // ---------------------------------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes this the playlist the service plays; the track playing goes on until another is
     * started. A start that was waiting for a playlist is dropped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        pendingPlaylistId = null;
    }

    /** Whether a playlist that arrives while a start waits for it starts playing (see startIndex). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared in the player (its duration and position are known). */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /** Whether the current track is played from the network rather than an asset or cached file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** The current track's length in ms, or -1 while none is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the current track in ms, or -1 while none is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null && repeatMode != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Moves in the prepared track; the screens are told with POSITION_CHANGED. */
    public void seekTo(int position) {
        if (!hasTrack()) {
            return;
        }
        // The position is in ms and is not checked against the duration here.
        player.seekTo(position);
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcaster.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------------------------

    /**
     * Plays the playlist's track at index. A paused current track (or index -1) resumes; index -1
     * with nothing paused plays the current track, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resuming needs a prepared player. A pause without one falls through, and the track is
        // prepared anew.
        if (state == PlaybackState.Paused && hasTrack()
                && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1) {
            // E.g. a playlist with no current track (-1) starts at index 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.unable_to_play_track));
            return;
        }
        // Set before preparing, so TRACK_CHANGED and the notification show the new track.
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /** Starts preparing the current item; it plays once onPrepared comes. */
    private void prepareCurrent() {
        // The old player is released first. Its late callbacks then fail the mediaPlayer != player
        // checks and are ignored.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // The title, or the uri when the title is empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent changed = broadcast(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcaster.sendBroadcast(changed);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU running during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Preparing is announced only once a data source is set. A failing source goes
            // straight to Stopped with an error.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset first, so a throwing setDataSource leaves streaming false.
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset uris are relative to the playlist's folder: folder "psalms" and uri "1.mp3"
            // open "psalms/1.mp3".
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed right away. The finally also closes it when setDataSource throws.
                descriptor.close();
            }
            return;
        }
        // A cached copy is preferred. A remote track without one is streamed.
        String cached = cachedFile(item.uri);
        if (cached != null) {
            player.setDataSource(cached);
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    /** The audio cache's file of that uri when the cache holds it, else null. */
    private String cachedFile(String uri) {
        if (cache == null || !cache.isCached(uri)) {
            return null;
        }
        String path = cache.getFilePath(uri);
        // isCached doesn't check the disk, so a file deleted outside the cache falls back to
        // streaming.
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has already been replaced or released are ignored.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        player.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track moves on as the playlist's modes say; at the end the player stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // advance decides, by the repeat and shuffle modes, whether there is a next track. If it
        // returns false, playback ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            releasePlayer();
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void fail() {
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track));
    }

    private void pause() {
        if (state == PlaybackState.Playing && hasTrack()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Skips the Stopped broadcast and the notification change when there is nothing to stop.
        if (player != null || state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void next() {
        // At the playlist's end nothing changes, and the current track goes on.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepareCurrent();
        }
    }

    private void previous() {
        if (playlist != null && playlist.previous()) {
            prepareCurrent();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so hasTrack and isStreaming turn false.
        prepared = false;
        streaming = false;
    }

    // ---------------------------------------------------------------------------------------------
    // State, broadcasts and the notification
    // ---------------------------------------------------------------------------------------------

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        // May be null when there is no playlist.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcaster.sendBroadcast(intent);

        switch (newState) {
            case Preparing:
            case Playing:
                // Called on every Preparing or Playing change, which also refreshes the
                // notification's title and icon.
                startForeground(R.id.audio_player_notification, buildNotification());
                break;
            case Paused:
                // the notification stays, but the service may now be stopped by the system
                stopForeground(false);
                notificationManager.notify(R.id.audio_player_notification, buildNotification());
                break;
            default:
                // Stopped removes the notification, after which onUnbind or the system may end the
                // service.
                stopForeground(true);
                break;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    /** A broadcast without a category, so that it matches the screens' filters with or without one. */
    private static Intent broadcast(String action) {
        return new Intent(action);
    }

    /** The track's title, the playlist's title, and a tap opens the playlist's screen. */
    private Notification buildNotification() {
        // setOnlyAlertOnce keeps the rebuilds on every state change from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        // Without an owner class, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null && playlist.ownerClassName.length() > 0) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means a single PendingIntent, which each new
            // notification updates to the current owner screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
