/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and lets
 * the user play, download, share, inspect or set each track as a system sound. onCreate either
 * builds the playlist from resource arrays or asks Audio177986_PlaylistManager to load or expand
 * it. The result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds
 * AudioService for playback and AudioCacheService for downloads and registers three local
 * receivers, and onStop undoes all of it. Service broadcasts update the seek bar, title and
 * buttons only while the service holds this activity's playlist, as checked by
 * isCurrentPlaylistPlaying. Shuffle and repeat modes persist in shared preferences so they survive
 * while no service is bound.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity shows a playlist and lets the user download and play
 * playlist items.
 */
public class Audio177986 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Keys under which onSaveInstanceState stores dialog, refresh and title state and onCreate
     * reads it back; changing a key's text makes a recreated activity lose that value once.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key for lastBadHtml, so the URL that isNewBadHtml compares against survives recreation.
     */
    private final static String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    private static boolean firstLaunch = true;

    /*
     * Background color of the music controls.
     */
    private int controlsColor;

    /*
     * Text shown in the track title view, kept so that it can be restored
     * when the activity is recreated.
     */
    private String statusText;

    /**
     * Index handed to DisplayNames.getName to build the fallback "listening to" share text when no
     * description is available.
     */
    int currentTrack = -1;

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null, and that null check keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart for the ringtone service's
     * result actions, dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Same lifecycle as audioServiceReceiver; it receives the playlist manager's load, expand,
     * save and error broadcasts that deliver the playlist.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; all three receivers use it, so they see only broadcasts sent inside
     * this app's process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled and dropped in onStop, so at most
     * one sync runs per binding.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog; onPrepareDialog scrolls back to
     * it after the dialog is recreated.
     */
    int infoScrollY;
    /**
     * Dialog contents filled by showTrackInfo and round-tripped through the instance state;
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /*
     * Item we're fetching track info for. We keep a record so that we can
     * restore the instance state of the activity after we get rotated.
     */
    AudioItem pendingItem;

    /*
     * This will be set if we are in the process of retrieving track info.
     */
    TrackInfoTask pendingTask;

    /*
     * Last 7.html URL known to be bad; saved with the instance state.
     */
    volatile String lastBadHtml;

    /*
     * Playlist for this instance of the app.
     */
    private Playlist playlist;

    /*
     * Do we allow the playlist the user is looking at to be re-expanded.
     */
    private boolean playlistExpandable;

    /*
     * True if the first track should be played once the playlist is ready.
     */
    private boolean restorePending;

    /*
     * True while the track information dialog is shown.
     */
    boolean showingTrackInfoFlag;

    /*
     * True if a non-configuration instance was retained.
     */
    private boolean retainedInstance;

    private CacheBinding cacheListener;

    /*
     * The recycler view manager.
     */
    protected LinearLayoutManager layoutManager;

    /*
     * true if the refresh spinner should be started once the refresh action
     * is ready.
     */
    private boolean refreshing;

    /*
     * true if the refresh action should be displayed
     */
    private boolean needRefresh;

    /*
     * Button to pause a track
     */
    private ImageButton pauseButton;

    /*
     * used for the seek bar
     */
    private SeekBar seekBar;

    /*
     * Views used in the player
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;

    /*
     * Used to save a permission request until we can process it.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /*
     * The default playback mode for the app.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /*
     * Reused for short status messages.
     */
    private Toast toast = null;

    /*
     * The list showing the tracks and their status.
     */
    protected RecyclerView recyclerView;

    /*
     * Refresh action.
     */
    private MenuItem refreshItem;

    /*
     * Theme colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Set by onServiceConnected and cleared by onStop or a service crash. Together with
     * serviceBinding, which is set when bindService is called, it keeps onStart from binding again
     * while a bind is still in flight.
     */
    private boolean serviceBound = false;

    /*
     * Player service flag.
     */
    private boolean serviceBinding = false;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds only while
     * this is false.
     */
    private boolean cacheBound;

    /*
     * Defines if ringtone setting is allowed or not.
     */
    private boolean canSetRingtone = false;
    /**
     * Each flag gates both the context-menu entry and its handler in onContextItemSelected. With
     * false, the entry never appears and a stray selection is a no-op.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick; it tells the next tick whether to show or hide the
     * elapsed-time view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each tick sets currentTimeView from the flag and then flips the flag. Starting from false,
     * the first tick hides the view, the second shows it, and so on, which makes the elapsed time
     * blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Display rotation captured at the end of onCreate; it stays -1 if no display is available.
     */
    private int rotation = -1;

    /**
     * Track to start playing, taken from the launch intent. Whichever of onServiceConnected or
     * updateAdapter first has both a service and a playlist plays it and resets the index to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs once the player service binds. It refreshes the UI, then reconciles playlists: a
     * service with an empty playlist gets ours without autoplay, and a service already holding the
     * same playlist has its instance adopted so the list shows the service's index and state.
     * Pending autoplay or restore runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // A null result is tolerated: every later use of audioService in this callback checks
            // for null first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on our playlist, refreshPlaybackUi may have left the time
            // blinking, so the blinker is stopped.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState ps = audioService.
                        getState();
                if (ps == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is queued, so ours is handed
                // over with startIndex 0 and autoplay off; the user still has to press play.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Adopting the service's own instance keeps this screen and the service
                    // pointing at one object, so index changes made by the service show up in the
                    // list.
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.
                            getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(p);
                    }
                }
                // An explicit autoplay index wins over restorePending; each flag is consumed here
                // so updateAdapter doesn't start playback a second time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            // Indicators read the saved preferences, so they reflect the user's last choice even
            // when the service is playing something else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service binds. It switches the service to the shared cache file, merges
     * this activity's own cache file into it, and then starts a sync of entries against disk and
     * playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177986_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field must be set before execute.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio177986.this;
            syncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Updates seek bar and elapsed time once a second. It reposts itself only while the service
     * reports playing, so the loop ends by itself after a pause or stop; refreshPlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String current = TimeFormat.format(position);
                        setCurrentTime(current);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".
                    equals(action)) {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls: state changes, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service may be playing another activity's playlist, and its broadcasts must not
            // overwrite this screen.
            if (!isCurrentPlaylistPlaying()) {
                /*
                 * Another playlist is playing, so we ignore the broadcasts.
                 */
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the service must send an exact
                // PlaybackState constant name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.
                        valueOf(stateName);
                switch (playerState) {
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    showTrackTitle();
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showTrackTitle();
                    // After a stop the title is blanked unless it already shows the "no track"
                    // text, so the last track's name doesn't linger.
                    if (statusText != null && !statusText.equals(getString(
                            R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                    break;
                // Preparing shows the service's now-playing text right away and resets progress to
                // 0:00 before the new track's position arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showTrackTitle();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }

                // Rows show each track's playback status, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    String current = TimeFormat.format(pos);
                    setCurrentTime(current);
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                // Empty text becomes the "no track" string. While the service is stopped, a
                // non-empty text is blanked instead, matching the Stopped branch, so a late text
                // broadcast cannot bring back the old title.
                String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState ps =
                            audioService.getState();
                    if (ps == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(
                            R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without a message leaves the
                // title alone.
                String tmp = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (tmp != null) {
                    setTrackTitle(tmp);
                }
            }
        }
    }

    /**
     * Receives results from Audio177986_PlaylistManager, which works as a service and hands the
     * playlist over through its static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // && binds tighter than ||, so this is false when no service is bound or when the
                // service holds a different playlist. It stays true when the service has no
                // playlist or the same one.
                boolean sameAsPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsPlaying = false;
                }
                // Modes are read before the swap, so the loaded playlist's own shuffle and repeat
                // settings are overwritten by the saved preferences.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist tmp = Audio177986_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, with the preference
                    // modes applied.
                    savePlaylist();
                    if (sameAsPlaying) {
                        // sameAsPlaying can only be true with a bound service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState ps = audioService.
                                getState();
                        if (ps == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No saved copy could be loaded, so the playlist is built by expanding the
                // resource arrays instead.
                startPlaylistExpand();
            } else if ("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here; the expand
                // request already asked the manager to save afterwards.
                boolean sameAsPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsPlaying = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist tmp = Audio177986_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back, so the refresh action never
                // stays stuck spinning.
                stopRefreshSpinner();
            } else if ("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                String statusName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING changes the UI by stopping the refresh spinner; valueOf
                    // throws if the status extra is not an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    @Override
    protected final void applyColors(int toolbar, int darkToolbar) {
        // -1 means no toolbar colour, which leaves the controls' background as it is; darkToolbar
        // is passed on, and there -1 means derive colours from the theme.
        if (toolbar != -1) {
            controlsColor = toolbar;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(darkToolbar);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names listed in the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177986_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared adHelper for this activity.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    // Implements PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // A negative position (for example -1 when no row is resolved) is ignored; otherwise the
        // track plays and a play event is logged.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio177986_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177986");
    }

    // Implements PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the playlist position; onContextItemSelected decodes
        // both.
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires isOnWifi, which is the same check setAsRingtone applies
        // to ringtones.
        if (canSetRingtone && isOnWifi()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // write-settings screen. If writing is now allowed, the saved ringtone request continues
        // with the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestCode,
                                pendingItemIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Helper to display a toast message.
     *
     * @param message
     */
    private void showToast(String message) {
        // One Toast is reused, so a fast run of messages replaces the visible text instead of
        // queueing several toasts; null or empty messages are skipped.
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

    // Implements View.OnClickListener
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, which also takes playback over from any other
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                            playlist != null ? playlist.
                            getCurrentIndex() : 0);
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio177986_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177986");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.
                            getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays our playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode sr = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a tap always returns to
                // SEQUENTIAL from it.
                if (sr == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(
                                    R.
                                    string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rr = getRepeatMode();
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (rr) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(
                                    R.
                                    string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this
                            .getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this
                            .getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position and the group id is the action, as set by
        // onCreateItemContextMenu; groups 11 to 19 use the same encoding for cache and playback
        // actions.
        int position = item.getItemId();
        if (position != -1) {
            int category = item.getGroupId();
            switch (category) {
            case 1: {
                if (canSetRingtone) {
                    // Setting a system sound first needs write-settings access; without it the
                    // user is sent to the system screen, and onActivityResult resumes the same
                    // request.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (canShare) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeItem always wraps its text in the listening_to format; the
                            // DisplayNames fallback covers an empty result.
                            String desc = describeItem(audioItem);
                            if (desc.length() == 0) {
                                desc = this.getString(R.string.listening_to,
                                        DisplayNames.getName(this, currentTrack));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;
            }
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Both branches store the item and show the progress dialog;
                        // onPrepareDialog for dialog 3 then decides between a stream query and a
                        // file metadata read.
                        if (audioItem.type.isLive()) {
                            pendingItem = audioItem;
                            showDialog(3);
                        } else {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-then-play applies only to cacheable, non-live items.
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {
                        int code = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        // The play intent carries everything the service needs to rebuild state
                        // after the download, even if this activity is gone: track index, playlist
                        // id, manager prefix, title and a PendingIntent that reloads the saved
                        // playlist.
                        Intent playIntent = new Intent(
                                "pro.holy.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177986_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio177986_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio177986_playlist.json");
                        // PendingIntents are matched by action, data and component and not by
                        // extras, and flag 0 returns an existing match unchanged. Distinct request
                        // codes from RequestCodes.next keep these intents from reusing each
                        // other's extras.
                        PendingIntent loadPi =
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0);
                        playIntent.putExtra(
                                "pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPi);
                        PendingIntent playPi =
                                PendingIntent.getService(this, code,
                                        playIntent, 0);
                        if (playPi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).
                                    show();
                            return true;
                        }
                        // Goes through the bound cache service directly; unbound, the same request
                        // is sent as a DOWNLOAD intent with the autoplay extras.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri,
                                    false, true, playPi);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playPi);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio177986_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177986");
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {
                        // Download-only variant of case 11, without the autoplay intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio177986_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177986");
                return true;
            }
            case 16: {
                // Pause applies only when the row is the service's current track in this playlist;
                // other rows consume the click without effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track now playing, playback seeks to 0 and the stored progress
                    // resets. For any other row only the stored progress resets, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Removes the cached file, through the bound service or, when unbound,
                            // with a DELETE intent.
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                // Unknown groups, and an item id of -1, are passed on to the base class.
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177986_activity_title);
        // The stub is swapped for the music_controls layout. NO_ID lets the inflated root keep the
        // id it has in its layout, and applyColors later looks it up as a LinearLayout under
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons route to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        /*
         * Main list for this activity.
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical linear list; savePlaylistPosition and updateAdapter use this manager to save
        // and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needInfoUpdate = false;
        if (savedInstanceState != null) {
            showingTrackInfoFlag = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // A stored item means a track-info request was interrupted by recreation, so the
            // playlist load below asks for maximum age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needInfoUpdate = true;
            }
            infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Putting the saved title back here means it shows before the services reconnect.
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        /*
         * If we were sent a request to autoplay a track then we remember
         * it and start playing once the service is bound.
         */
        Intent intent = getIntent();
        // Read only on a fresh launch. On recreation the activity keeps the same intent, and
        // reading it again would replay the track after every rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restorePending = false;
        if (Audio177986_PlaylistManager.isLoading(this) == false) {
            // Whether the playlist can be expanded is decided from the track type and file arrays.
            // Expandable playlists are loaded by the manager service and arrive through
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177986_track_types, R.array.Audio177986_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177986.PlaylistManager.action.LOAD", null,
                        this, Audio177986_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio177986_playlist.json");
                // Normally 24*60*60*1000 = 86,400,000 ms, one day; when the info dialog was
                // showing or a fetch was pending, 0 is sent instead.
                long maxAge = 0;
                if (showingTrackInfoFlag == false && needInfoUpdate == false) {
                    // one day
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built at once from the resource arrays, with the
                // saved modes and this class's name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177986/playlist_513723_552196_177986";
                expander = expander.fromResources(this, R.array.Audio177986_track_files, R.array.Audio177986_track_titles, R.array.Audio177986_track_descriptions, R.array.Audio177986_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // The manager is already working. A fresh launch decides needRefresh itself, while
            // recreation keeps the restored values, and the playlist arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177986_track_types, R.array.Audio177986_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Audio177986_PlaylistManager.isExpanding(this);
            if (expanding) {
                // May run before the menu exists; startRefreshSpinner then records the request for
                // onCreateOptionsMenu.
                startRefreshSpinner();
            }
            /*
             * If we are loading/expanding then we need to wait for the
             * playlist manager to fire the receiver in order to get the
             * playlist.
             */
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive accent and icon colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Create a track info or progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 is the spinner shown while it is fetched.
        // Closing dialog 2 either way clears showingTrackInfoFlag, so a later save won't reopen
        // it.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).
                    setPositiveButton(android.R.string.yes, new DialogInterface.
                            OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                            showingTrackInfoFlag = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.
                            OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfoFlag = false;
                        }
                    }).
                    create();
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.
                    string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling aborts the fetch and forgets the item. removeDialog discards the dialog,
            // so the next showDialog(3) creates a new one and runs onPrepareDialog again.
            pd.setOnCancelListener(new DialogInterface.
                    OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return pd;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar with its icon; when disabled it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A refresh that started before
        // the menu existed (refreshing true) starts its spinner now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater, which
        // supplies the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch so its callback cannot post dialogs to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, because the expanded playlist's updateAdapter
            // scrolls back to the saved index.
            savePlaylistPosition();
            startPlaylistExpand();
            getEventName();
            getString(R.string.Audio177986_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio177986");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null) {
                // Menu choices pass a null message, so no toast is shown, unlike the indicator
                // taps.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String desc = "";
            // The service's now-playing text and its current item's URI, when shareable, make up
            // the text. Without a service track, the local current item is described instead. The
            // fallback uses DisplayNames with currentTrack.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                desc = describeItem(playlist.getCurrentItem());
            }
            if (desc.length() == 0) {
                desc = this.getString(R.string.listening_to, DisplayNames.getName(this, currentTrack));
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(i);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            // Shuffle entries report not handled, so the base class also receives them after the
            // mode is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause, so updateAdapter can
        // restore them later.
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * Prepares the track info view based on the data saved for it and
     * the current track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while the info is meant to be showing and the view exists.
            if (showingTrackInfoFlag && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleText.setText(infoTitle);
                    } else {
                        titleText.
                                setText(getString(R.string.track_has_no_title));
                    }
                }
                // Heading, divider and text of each section are shown or hidden together,
                // depending on whether that string has text; album, year, shoutcast and
                // description follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.
                        findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so it runs after layout; before that the text has no height
                            // and the scroll would be clamped to 0.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items are queried as streams, unless their URL equals lastBadHtml, in which
                // case empty metadata is shown without a request.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio177986TrackLoadListener listener = new Audio177986TrackLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio177986TrackInfoListener(
                            this, item);
                    // Bundled tracks are read from the APK assets through a file descriptor; other
                    // tracks are read by URI string.
                    if (item.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fromUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path;
                            // A folder "audio" and URI "a.mp3" give the asset path "audio/a.mp3";
                            // a null or empty folder uses the URI unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + fromUri;
                            } else {
                                path = fromUri;
                            }
                            AssetFileDescriptor afd = getAssets().
                                    openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio177986ShowInfoFallback(this, item));
                            }
                        }
                    } else {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The progress dialog was shown without an item, as after a restore that had none;
                // an error toast is posted and the case is logged.
                if (handler != null) {
                    handler.post(new Audio177986ErrorToast(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                // The checked shuffle and repeat entries come from the saved preferences, so the
                // menu matches the indicators.
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones requestRingtonePermission uses for ringtone,
        // notification and alarm. The saved index is read before the reset at the end.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case 2:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case 3:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared whatever the outcome, so a later result cannot act on a stale request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.resume();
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause sets it back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /*
         * We save this info regardless of which dialog is present.
         */
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfoFlag);
        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // value is written and onCreate reads 0.
        if (showingTrackInfoFlag && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshing);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is reread on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Skipped while already bound or binding. The START action and player type travel with the
        // bind intent, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "pro.holy.bible.king.james.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection callback switches cache files and starts the sync task once bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered here and unregistered in onStop, so broadcasts are received only while the
        // activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection callback, so the controls may first show "no track" and
        // update once the service connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file don't
        // overlap.
        if (playlistExpandable) {
            if (!Audio177986_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        /*
         * Stop receiving broadcasts while the activity is not visible.
         */
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped; setTrackTitle and resetSeekBar look them up again
        // when next used.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the share text. Title "T", artist "A", album "B" give "T (A, B)", and a title alone
     * stays "T". A shareable item adds a space and its URI. Without a title the URI is used, and
     * the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if (item.isShareable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file separate from the activity-private getPreferences file that
        // savePlaylistPosition uses; it holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Return the saved repeat mode. This is a workaround for the fact
     * that the service may not be bound.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored names go through valueOf, which throws on an unknown name; the fallbacks
            // below apply only when getPrefs returns null.
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Return the saved shuffle mode. This is a workaround for the fact
     * that the service may not be bound.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1 (no row fully visible) becomes 0. commit
            // writes the change before returning.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.
                                getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * We need to know if the current playlist is the one associated with the
     * running audioService, because its broadcasts may belong to another
     * playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that isSamePlaylist with ours, whether or not it
        // is playing.
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(p);
        }
        return isPlaying;
    }

    /*
     * Hands a newly loaded playlist to the service, keeping the position of
     * the track the service is playing.
     */
    private void updateServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list matches our previous one, no repositioning is needed.
                // When the service holds another playlist altogether, it is left untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept if the new list has the same item there.
                    // Otherwise the playing item is found by identity, then by URI. For example, a
                    // track at 3 in the old list and at 5 in the new one gives index 5.
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newList.indexOf(playing);
                            if (index == -1) {
                                index = newList.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode sr) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = accentColor;
            // OFF shows the repeat icon tinted with iconColor. ALL_TRACKS and ONE_TRACK end tinted
            // with accentColor by the final setColorFilter, with the repeat and repeat-one icons
            // respectively.
            switch (sr) {
            case OFF:
                iv.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            default:
                iv.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode sr) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = accentColor;
            // SHUFFLE keeps the current drawable tinted with the accent; SEQUENTIAL sets the
            // shuffle icon tinted with iconColor.
            switch (sr) {
            case SHUFFLE:
                color = accentColor;
                break;
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            default:
                ib.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to service, playlist, indicator and preferences, so it survives even when
        // no service is bound.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Entering SHUFFLE reorders our playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                /*
                 * Don't reset the shuffle list unnecessarily.
                 */
                boolean reshuffle = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a grant the user gives in system settings;
        // before that the manifest permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private String getRingtoneTypeName(int type) {
        int textResourceId;
        // Callers pass only RingtoneManager's three sound types; any other value throws.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            textResourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            textResourceId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            textResourceId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textResourceId);
    }

    private boolean isNewBadHtml(String url) {
        // A null URL is never new; otherwise any URL other than lastBadHtml counts as new.
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    private boolean isOnWifi() {
        // Returns true unless a telephony manager exists and reports PHONE_TYPE_NONE; if the
        // system returns no telephony service, the default true stands.
        boolean wifi = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            wifi = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return wifi;
    }

    /*
     * True if the cache service has a file on disk for the given cache name.
     */
    private boolean cachedFileExists(String name) {
        // Callers pass an item URI as the name; the cache service maps it to a file path whose
        // existence is checked.
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    /*
     * Saves the current playlist to disk.
     */
    private void savePlaylist() {
        Intent i = new Intent("pro.holy.bible.king.james.Audio177986.PlaylistManager.action.SAVE", null, this,
                Audio177986_PlaylistManager.class);
        i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177986_playlist.json");
        // The manager reads the playlist from its static holder, so it is set before the SAVE
        // service starts.
        Audio177986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /*
     * Set the item as ringtone, notification or alarm sound once the
     * storage permission is granted; asks for it if needed.
     */
    private void requestRingtonePermission(int requestCode, int item) {
        // The request is stored first, because onRequestPermissionsResult and the dialogs below
        // need it later.
        pendingRequestCode = requestCode;
        pendingItemIndex = item;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirm dialog runs first. Yes
            // asks for the permission with the stored code, while no or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.
                        string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // showConfirmDialog passes the same listener to both buttons, so the
                        // button is told apart here.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.
                                    requestPermissions(
                                            Audio177986.
                                            this,
                                            new String[]{
                                                    Manifest.permission.
                                                    WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(
                            DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The result returns to onRequestPermissionsResult with requestCode 1, 2 or 3.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.
                        WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        int rt;
        // Permission is already held, so the sound is set at once and the pending request cleared.
        switch (requestCode) {
        case 1: {
            rt = RingtoneManager.TYPE_RINGTONE;
            setAsRingtone(item, rt);
            break;
        }
        case 2: {
            rt = RingtoneManager.TYPE_NOTIFICATION;
            setAsRingtone(item, rt);
            break;
        }
        case 3: {
            rt = RingtoneManager.TYPE_ALARM;
            setAsRingtone(item, rt);
            break;
        }
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(
            int requestCode, int item) {
        // Request 50 opens the system write-settings page for this package; onActivityResult
        // continues once the user returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = item;
        showConfirmDialog(getString(
            R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /*
     * Asks the ringtone service to set the item as the given sound type.
     */
    private void setAsRingtone(final int position, final int type) {
        // Several checks must pass in order: external storage mounted, a valid item, not a live
        // stream, and for ringtones isOnWifi. Then SetRingtoneService receives item, folder and
        // type, and its result broadcasts reach SetRingtoneReceiver.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isOnWifi() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.
                                unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even if the view is missing, so onSaveInstanceState can keep it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showTrackTitle() {
        // Starts the blink and makes the elapsed time visible at once, so the first tick hides it.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startPlaylistExpand() {
        // A base playlist without tracks is published as the manager's current playlist. EXPAND
        // then carries the resource array ids and save flag, and its result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177986.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio177986_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177986/playlist_513723_552196_177986";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177986_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177986_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177986_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177986_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177986_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177986_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves even without a service, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Playback starts only with a row item and a bound service object. A not-yet-bound service
        // is bound with the play intent itself, and its connection callback refreshes the UI.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cleared so setTrackTitle finds the title view again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then given each new playlist, after which the list
        // scrolls to the saved index.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177986));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playingCurrent = false;
            if (autoPlayIndex >= 0) {
                Playlist p = audioService.getPlaylist();
                playingCurrent = playlist.isSamePlaylist(p);
                // Starts playback only when the service is stopped, or paused on another playlist;
                // a track from this playlist that is playing or paused is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (restorePending) {
                Playlist p = audioService.getPlaylist();
                playingCurrent = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: restorePending stays as it is.
                return;
            }
            restorePending = false;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean playerActive = audioService.hasTrack();
                if (playerActive) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when missing or showing "no track", so error or
                    // status text stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String current = TimeFormat.format(position);
                        setCurrentTime(current);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The duration becomes the seek bar maximum and the total label; -1 shows
                    // 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String total = TimeFormat.format(duration);
                        setTotalTime(total);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored.
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored.
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Dragging seeks only while our playlist is in the service, but the label
                        // always follows the thumb.
                        if (fromUser && audioService != null) {
                            /*
                             * If another playlist is playing then we don't
                             * let the user seek in it.
                             */
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String current = TimeFormat.format(progress);
                            setCurrentTime(current);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The service is missing or holds another playlist, so the controls are reset to
                // an idle "no track" state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitle();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        /*
         * We have to check this since our receiver can be getting
         * broadcasts from another playlist in the audioService.
         */
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // Yes and no share one listener, which must switch on the button; cancelling goes to
        // cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Called when a fetch ends. The pending state clears at once, and the dialog work is posted to
     * the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                public void run() {
                    removeDialog(3);
                    String cr = System.getProperty("line.separator");
                    // The identity comparison with StreamMetadata.empty() catches the shared empty
                    // result used for a known-bad URL and stream-less results.
                    if (result == null || result == StreamMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        // With a current song, the title is the item title, a blank line, then the
                        // song, for example "Station", empty line, "Song".
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = item.title + cr + cr +
                                    result.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        int current = result.currentListeners;
                        int peak = result.peakListeners;
                        int max = result.maxListeners;
                        // Five lines: online or offline from status (nonzero means online),
                        // current and unique listeners, peak, maximum and bitrate.
                        infoShoutcast =
                                getString(result.status
                                != 0 ? R.string.
                                metadata_status_online : R.
                                string.metadata_status_offline) +
                                cr +
                                getString(R.
                                string.metadata_current_listeners,
                                        current,
                                        result.uniqueListeners) +
                                cr +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        peak) + cr +
                                getString(
                                        R.string.metadata_max_listeners,
                                        max) + cr +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are hidden and
                    // the scroll starts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfoFlag = true;
                    showDialog(2);
                    // The event is labelled "Valid 7.html" when the URL differs from lastBadHtml
                    // and "Invalid 7.html" otherwise.
                    String description = "Invalid 7.html";
                    if (isNewBadHtml(item.uri)) {
                        description = "Valid 7.html";
                    }
                    Analytics.logEvent("Audio", "Show Track Info", description);
                }
            };
            handler.post(r);
        }
    }

    private void startRefreshSpinner() {
        // With the menu item present the spinner starts now. Otherwise refreshing records the
        // request and onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // refreshing is cleared even without a menu, so onCreateOptionsMenu won't start a spinner
        // that has already stopped.
        refreshing = false;
    }

    private void applyThemeColors(int darkToolbar) {
        // -1 derives the accent from the toolbar theme's primary text colour; if the theme
        // attribute is missing, the accent keeps its current value (initially 0xDFFFFFFF).
        if (darkToolbar == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                darkToolbar = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
                accentColor = darkToolbar;
            }
        } else {
            accentColor = darkToolbar;
        }
        // Icon colour defaults to the accent; with a toolbar theme it becomes the theme's
        // secondary text colour, derived from the accent.
        iconColor = accentColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), accentColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased type name.
     */
    private static String getEventName() {
        String type = "Audio";
        String text = type.toLowerCase() + "_event";
        return text;
    }

    /**
     * Checks cache entries against disk and against playback state in the background;
     * onPostExecute redraws the list when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio177986 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Reads activity fields from a background thread; onStop cancels the task, which stops
            // the loops at the next item.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean netFlag = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    // With a service, the item it is playing from our playlist is compared against
                    // each row. AudioItem.empty() stands for "nothing of ours playing".
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // An entry flagged downloaded whose file is gone is cleared, so
                                // the row stops claiming a local copy.
                                if (ci.downloaded) {
                                    // A kept file that is no longer on disk is marked as not
                                    // downloaded.
                                    boolean exists = activity.cachedFileExists(url);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.cachedFileExists(url);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads resume only with a network connection and only
                                // for cacheable, non-live items.
                                if (netFlag && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (playing == false || currentItem == false) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && currentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // The service is neither playing nor paused, so the current
                                    // item's entry is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only disk consistency is checked; nothing is marked as
                    // playing or stopped.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded) {
                                    boolean exists = activity.cachedFileExists(url);
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = activity.cachedFileExists(url);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
