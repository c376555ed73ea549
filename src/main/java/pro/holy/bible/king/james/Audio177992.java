/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. Playback goes through a bound AudioService and download state through a bound
 * AudioCacheService, and local broadcasts from the player, the playlist manager and the ringtone
 * service drive the UI. onCreate either builds the playlist directly from resource arrays or asks
 * Audio177992_PlaylistManager to load it; the manager's LOADED, NOT_LOADED and EXPANDED broadcasts
 * then install the result. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Once the audio service connects, the activity either adopts
 * the service's matching playlist or hands over its own, then plays any pending autoplay track.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both playlists, and
 * context-menu entries lead to track info, sharing, downloads and setting a track as a system
 * sound behind permission checks.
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
 * Screen for one audio playlist. It receives clicks from the transport buttons through
 * View.OnClickListener, and row taps and row context menus through the two PlaylistAdapter
 * listener interfaces.
 */
public class Audio177992
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Dialog id passed to showDialog once track info is ready; onCreateDialog builds the info
     * dialog, and onPrepareDialog fills it from the trackInfo* fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate spinner. Showing it makes onPrepareDialog start the info
     * task for pendingInfoItem, and cancelling it cancels that task.
     */
    private static final int DIALOG_SHOW_TRACK_INFO_PROGRESS = 3;
    /**
     * These three values serve as the permission request codes passed to requestPermissions and
     * also as pendingRequestType values. setRingtoneOrSound and onRequestPermissionsResult map
     * each one to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It differs from 1–3, so onActivityResult
     * can recognise this single value without clashing with the permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Context menu group ids. The item id of every entry added by onCreateItemContextMenu is the
     * track position, so onContextItemSelected gets the action from getGroupId and the track from
     * getItemId.
     */
    private static final int GROUP_CONTEXT_RINGTONE = 1;
    private static final int GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int GROUP_CONTEXT_ALARM_SOUND = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_CONTEXT_TRACK_INFO = 6;
    /**
     * Shared by all instances of this activity; shouldShowAds asks it whether ads are enabled for
     * this screen.
     */
    private static AndromoActivity.AdHelper adSettings = new AndromoActivity.AdHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible. Both of that dialog's close paths
     * clear it, and it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored in onCreate, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by fillTrackInfo, survive recreation through the saved
     * state bundle, and are read only by onPrepareDialog. An empty or null value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is in progress: it is saved
     * as a parcelable, and after restore it forces the playlist load age to zero in onCreate.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewBadHtml. A live item whose URI equals this value skips the network
     * query and shows empty metadata. It is volatile so that writes from another thread become
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Index passed to DisplayNames.getName when building share text falls back to a generic name;
     * it stays -1 unless something outside the shown methods changes it.
     */
    int currentTrackIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Saved request across permission and settings dialogs. -1 means no pending request; every
     * dialog outcome other than a grant resets both fields to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Holds the track index of the pending sound request, not a RingtoneManager type; the type
     * comes from pendingRequestType.
     */
    private int pendingSoundType = -1;
    /**
     * Last text shown as the track title. Several checks compare it with the no_track string to
     * decide whether a real title is currently displayed.
     */
    private String statusText;
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindPending stops onStart from
     * calling bindService again while a connection is still on its way, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Feature switches that gate both which context menu entries are added and whether
     * onContextItemSelected acts on them; with these values, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options-menu share item is kept and shown as an action icon.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the current-time view, flipped on every statusBlinker tick.
     */
    private boolean statusVisible = false;
    /**
     * Set when track 0 should start once both the playlist and the service are ready; consumed by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps its refresh item; it is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a requested refresh animation until refreshMenuItem exists. onCreateOptionsMenu
     * starts the animation when this is set.
     */
    private boolean refreshAnimating;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private int musicControlsColor;
    /**
     * Initial tint values; applyThemeColor overwrites both during onCreate before any icon is
     * coloured by them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Task started on each cache service connection to reconcile cache entries; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * True when the track resources describe an expandable playlist. It decides between a manager
     * LOAD and direct building in onCreate, saving in onStop, and ad resume in onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once, then reset, either on service connection or in refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the AudioService binding. Connecting publishes the service, refreshes the controls,
     * reconciles playlists and runs any pending autoplay. Disconnecting only clears the bound
     * flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service reference it yields is null-checked
            // below, because everything after the flag depends on a live service.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService =
                (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before playlist reconciliation so the seek bar, title and buttons reflect
            // whatever the service is already doing.
            refreshPlaybackControls();

            if (audioService != null) {
                // A paused player restores the blinking time display that signals the pause.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            }
            // Two cases: the service holds a non-empty playlist, which is adopted if it is the
            // same playlist as ours (our own is left alone if it is different); or the service
            // holds nothing, and ours is handed over. Adopting means this activity and the service
            // then share one Playlist object.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null
                    && audioServicePlaylist.size() != 0) {
                     // See if the audio service's playlist matches the one we
                     // are playing. If so, re-use it in the audio service.
                     if (playlist.isSamePlaylist(audioServicePlaylist)) {
                         playlist = audioServicePlaylist;

                         audioService.startIndex = 0;
                         audioService.setAutoPlay(false);

                         // Update recyclerview adapter
                         PlaylistAdapter adapter =
                             (PlaylistAdapter)recyclerView.getAdapter();
                         if (adapter != null) {
                             adapter.setPlaylist(audioServicePlaylist);
                         }
                     }
                } else {
                   // No playlist in player Service, so share ours
                   audioService.setPlaylist(playlist);

                   audioService.startIndex = 0;
                   audioService.setAutoPlay(false);
                }

                // Start playing track at specified index or continue if
                // already started
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences, because getShuffleMode and getRepeatMode read
            // SharedPreferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and every use of it
            // guards on null rather than on this flag.
            serviceBound = false;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheSession;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder service) {
            // Order matters: the cache is switched to the shared file and merged with this
            // playlist's own file before CacheSyncTask reads entries. A new sync task is started
            // on every connection.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177992_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177992.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cls) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * One Toast reused by showToast, so repeated messages update the same toast rather than
     * creating new ones.
     */
    private Toast toast = null;
    private boolean cacheBound;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created during construction, so it posts to the main thread; task callbacks use it to run
     * dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates seek bar and time text from the service, then reposts itself every 1000 ms while the
     * service reports playing. A position of -1 sets the bar to -1 and shows "0:00". It stops
     * itself once playback stops, or when seekBar is null after onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call again later
                        seekBar.postDelayed(
                            progressRunnable,
                            1000L);
                    }
                }
            }
        }
    };
    /**
     * Each tick applies statusVisible and then flips it. Starting from false, the first tick hides
     * the time view and the next shows it. stopStatusBlink stops it and leaves the view visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(
                        statusVisible
                            ? View.VISIBLE : View.INVISIBLE);
                    statusVisible = !statusVisible;
                }
            }
        }
    );

    /**
     * Returns "audio_event"; callers in this class build it but ignore the value.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads a string-array resource that the parent activity class uses to list activity
        // classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A primary colour of -1 leaves the music control bar background unchanged. The secondary
     * value goes to applyThemeColor, where -1 means derive colours from the toolbar theme.
     */
    @Override
    protected final void applyColors(
        int primaryColor,
        int secondaryColor) {
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;
            LinearLayout musicControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared ad helper whether ads are enabled, passing the fixed key "none".
        return adSettings.isEnabled(
            this,
            "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177992_activity_title);
    }

    /**
     * Builds the long-press menu for a row. An invalid position gives an empty menu. A non-null
     * item gets its title as header plus a Track Info entry, and each entry's item id is the row
     * position. Ringtone also requires phone service, so devices without telephony never see that
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(
        ContextMenu menu,
        int position) {
        if (playlist != null
            && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    GROUP_CONTEXT_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(
                        GROUP_CONTEXT_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(
                    GROUP_CONTEXT_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    GROUP_CONTEXT_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    GROUP_CONTEXT_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The parent loads ads first; the ad layout lookup result is not kept, and AdManager.load
     * follows.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts and mirrors them into the controls, but only while the service's
     * playlist is this activity's playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            String nowPlayingText;
            int seekPosition;
            String stateStr;
            String nowPlayingText_2;

            // Broadcasts about another screen's playlist must not change this screen's controls.
            if (!isPlayingThisPlaylist())  {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                stateStr =
                    intent.getStringExtra(
                        "pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra(
                    "pro.holy.bible.king.james.extra.PLAYER_TYPE",
                    0);
                // PlaybackState.valueOf throws if the STATE extra is missing or names no constant,
                // so the service must always send a valid state name.
                state =
                    AudioService.PlaybackState.valueOf(
                        stateStr);
                switch (state) {
                    // Preparing shows the new track's text, switches to the pause button, stops
                    // blinking and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Playing refreshes duration, title and seek bar and restarts the progress
                    // loop via refreshPlaybackControls.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar =
                                (SeekBar)findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // A title other than no_track is blanked. When the title already reads
                        // no_track, that text stays.
                        if (statusText != null
                            && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports the position in the same units as the seek bar's max, which
                // refreshPlaybackControls sets from getDuration.
                if (seekBar != null) {
                    seekPosition =
                        intent.getIntExtra(
                            "pro.holy.bible.king.james.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText_2 =
                    intent.getStringExtra(
                        "pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. A non-empty text is replaced by "" while
                // stopped and a real title is still shown, so a stopped player does not leave a
                // stale track name.
                if (nowPlayingText_2 == null || nowPlayingText_2.length() == 0) {
                    // Set back to default text
                    nowPlayingText_2 = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(
                        getString(R.string.no_track))) {
                    // Do not update when stopped if still displaying a track
                    // title
                    nowPlayingText_2 = "";
                }
                setTrackTitle(nowPlayingText_2);
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    /**
     * Receives playlist manager broadcasts and installs loaded or expanded playlists, or falls
     * back to expansion.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // inAudioService is false when there is no service or when the service holds a
                // different playlist, and true when the service holds this playlist or none at
                // all. It is evaluated against the old playlist before the loaded one replaces it.
                boolean inAudioService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    inAudioService = false;
                }

                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's current modes rather than those stored in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio177992_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update list and show messages
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer current track to current playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Restore repeat and shuffle mode icon states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save to file
                    savePlaylistFile();

                    // Also in audioservice
                    if (inAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so build it from the
                // resources and expand it
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inAudioService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    inAudioService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get current playlist
                Playlist newPlaylist =
                    Audio177992_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update list and show messages
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer current track to current playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Restore repeat and shuffle mode icon states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Also in audioservice
                    if (inAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown status name. Only an expansion error
                // has a visible effect: it stops the refresh animation.
                String statusText =
                    intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(
                            statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AsyncTask that brings the cache entries of the playlist's items in
     * line with the cached files and the player state.
     */
    final class CacheSyncTask
        extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and service
         * fields from the worker thread.
         */
        Audio177992 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            String from;
            Playlist currentPlaylist = activity.playlist;
            boolean value = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued downloads are started only on Wi-Fi.
                boolean allowDownload = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in as
                    // current item, so no item here matches it.
                    boolean playlistRunning =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistRunning
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    value = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            from = item.uri;
                            boolean equalsCurrentItem =
                                item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(from)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(from);
                                if (cacheItem.downloaded) {
                                    // downloadExists depends only on the cached file being on
                                    // disk. An item marked downloaded whose file is missing is
                                    // reset to not downloaded.
                                    boolean downloadExists =
                                        activity.isCachedFilePresent(from);
                                    if (!downloadExists) {
                                        activity.cacheService.setItemDownloaded(
                                            from,
                                            false);
                                        value = true;
                                    }
                                } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists =
                                        activity.isCachedFilePresent(from);
                                    if (downloadExists) {
                                        activity.cacheService.setItemDownloaded(
                                            from,
                                            true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.NONE);
                                    }
                                    value = true;
                                }
                                CacheItem.CacheState state =
                                    cacheItem.state;
                                // A queued entry is downloaded only if the item is cacheable and
                                // not a live stream.
                                if (allowDownload
                                    && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLive()) {
                                            activity.cacheService.downloadFile(
                                                item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistRunning
                                        || !equalsCurrentItem) {
                                        activity.cacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.STOPPED);
                                        value = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING from the
                            // service, or PAUSED; a stopped player leaves the entry as it is.
                            if (playlistRunning
                                && equalsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    value = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                        from,
                                        CacheItem.CacheState.PAUSED);
                                    value = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence reconciliation runs;
                    // play states are left unchanged.
                    int count = activity.playlist.size();
                    value = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            from = item.uri;
                            if (activity.cacheService.hasEntry(from)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(from);
                                if (cacheItem.downloaded) {
                                    boolean downloadExists =
                                        activity.isCachedFilePresent(from);
                                    if (!downloadExists) {
                                        activity.cacheService.setItemDownloaded(
                                            from,
                                            false);
                                        value = true;
                                    }
                                } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists =
                                        activity.isCachedFilePresent(from);
                                    if (downloadExists) {
                                      activity.cacheService.setItemDownloaded(
                                          from,
                                          true);
                                    } else {
                                      activity.cacheService.setItemStatus(
                                          from,
                                          CacheItem.CacheState.NONE);
                                    }
                                    value = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed result that onPostExecute unboxes.
            return new Boolean(value);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object b) {
            // Results from a cancelled task, or from a pass that changed nothing, cause no redraw.
            if (!isCancelled()) {
                if (((Boolean)b).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no valid row, so nothing is played or logged.
        if (position < 0) {
            return;
        }
        // Handle clicking on an item (start playing it)
        playTrackAt(position);

        // Log
        getAnalyticsEvent();
        getString(R.string.Audio177992_activity_title);
        Analytics.logEvent(
            "Audio",
            "Play",
            "Audio177992");
    }

    /**
     * Dispatches the row context menu. The item id is the row position and the group id is the
     * action. Group 6 opens track info. Other groups handle ringtone, sound, share and the cache
     * and playback actions 11–19. Every recognised group returns true even when its action could
     * not run, and unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != GROUP_CONTEXT_TRACK_INFO) {
                Intent intent = null;
                // positionReset records that group 18 cleared a saved position, and playStarted
                // sends groups 11, 14 and 15 to the shared play logging below the switch.
                boolean positionReset = false;
                // Set when a track has been started, so the play is logged
                boolean playStarted = false;
                switch (groupId) {
                    // Without the write-settings permission, requestWriteSettingsPermission opens
                    // the system screen, and onActivityResult resumes the same request. The
                    // storage permission is checked next, inside setRingtoneOrSound.
                    case GROUP_CONTEXT_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneOrSound(REQUEST_WRITE_RINGTONE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    case GROUP_CONTEXT_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneOrSound(REQUEST_WRITE_NOTIFICATION_SOUND, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, itemId);
                            return true;
                        }
                        break;
                    case GROUP_CONTEXT_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneOrSound(REQUEST_WRITE_ALARM_SOUND, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, itemId);
                            return true;
                        }
                        break;
                    // Shares the row's text as plain text. A null playlist or item shows an error
                    // toast and no chooser.
                    case GROUP_CONTEXT_SHARE:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    String shareText = nowPlaying.length() == 0
                                        ? getString(
                                            R.string.listening_to,
                                            DisplayNames.getName(this, currentTrackIndex))
                                        : nowPlaying;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Group 11 downloads a cacheable, non-live track and plays it afterwards. The
                    // play intent carries the track index, playlist id, manager prefix, title and
                    // a PendingIntent that reloads the playlist file. The cache service fires it
                    // when the download completes. Each PendingIntent gets its own request code
                    // from RequestCodes.next().
                    case 11:
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent(
                                    "pro.holy.bible.king.james.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                        "pro.holy.bible.king.james.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                    "pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio177992_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio177992_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio177992_playlist.json");
                                playIntent.putExtra(
                                    "pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download is queued
                                    // directly. Otherwise an intent starts the service, carrying
                                    // the same URI and autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                            "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra(
                                            "pro.holy.bible.king.james.extra.FROM_URI",
                                            audioItem.uri);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                            "pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    playStarted = true;
                                    break;
                                }
                                // Reached only when the play PendingIntent could not be created;
                                // nothing is downloaded.
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Group 12 downloads a cacheable, non-live track without playing it, directly
                    // if the cache service is bound and by intent otherwise.
                    case 12:
                        // Download the track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Group 13 cancels a download; it needs a bound cache service.
                    case 13:
                        // Cancel the download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both start the track at this row.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        playStarted = true;
                        break;
                    // Groups 16 and 17 pause or stop only when this row is the current track of
                    // the playlist the service is playing; otherwise nothing happens.
                    case 16:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                            return true;
                        }
                        break;
                    // Group 18 resets the saved playback position. If the row is the service's
                    // current track, the player seeks to 0 and the cache progress is cleared. Any
                    // other row only has its cache progress cleared, which requires the cache
                    // service. The list is then redrawn.
                    case 18:
                        // Reset the playback position
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                positionReset = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                positionReset = true;
                            }
                            if (positionReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, directly through the bound service or with
                    // a DELETE intent.
                    case 19:
                        // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Shared play logging for groups 11, 14 and 15; other groups that break out of the
                // switch still reach the return true below.
                if (playStarted) {
                    getAnalyticsEvent();
                    getString(R.string.Audio177992_activity_title);
                    Analytics.logEvent(
                        "Audio",
                        "Play",
                        "Audio177992");
                    return true;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores dialog and refresh state, reads autoplay from the launching intent,
     * then gets the playlist. Expandable playlists are requested from the playlist manager, unless
     * it is already loading. Other playlists are built synchronously from resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set initial activity title
        setActivityTitle(
            R.string.Audio177992_activity_title);

        // The music controls are inflated from their stub. NO_ID leaves the inflated root with the
        // id from its own layout instead of the stub's id, and the stub is hidden if nothing was
        // inflated.
        ViewStub musicControlsStub =
            (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
            (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
            (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; the calls below and several later methods use
        // it without a null check.
        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // Restores dialog and refresh state saved by onSaveInstanceState. A pending info item
            // counts as fetching track info, which later sets the playlist load age to zero.
            gettingTrackInfo =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString(
                    "LastBad7Html");
            pendingInfoItem =
                (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle =
                savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0);
            statusText =
                savedInstanceState.getString(
                    "StatusText");
            // The title view is filled from the restored text right away, before any service
            // update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Intent extras are read only on first creation, so a recreated activity does not replay
        // the autoplay request.
        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                intent.getIntExtra(
                    "AutoPlayTrack",
                    -1);
            intent.getBooleanExtra(
                "fromNotification",
                false);
        }
        autoPlayPending = false;

        // Load playlist
        final String savedPlaylistFilename = "Audio177992_playlist.json";
        // A load already running in the manager is not started again; its broadcast will still
        // arrive because onStart registers the receiver.
        if (!Audio177992_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio177992_track_types,
                    R.array.Audio177992_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age of a saved playlist that may be reused
                long maxAge = 24 * 60 * 60 * 1000;
                // While track info is shown or being fetched, the maximum age is 0 instead of
                // 86,400,000 ms (24 hours).
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                Intent loadIntent =
                    new Intent(
                        "pro.holy.bible.king.james.Audio177992.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio177992_PlaylistManager.class);
                loadIntent.putExtra(
                    "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                    savedPlaylistFilename);
                loadIntent.putExtra(
                    "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists come straight from the four resource arrays, keyed like
                // the expander in expandPlaylist. They take the stored modes and are shown
                // immediately without the manager.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.key = "Audio177992/playlist_513723_552196_177992";
                Playlist.PlaylistExpander withTracks =
                    builder.fromResources(
                        this,
                        R.array.Audio177992_track_files,
                        R.array.Audio177992_track_titles,
                        R.array.Audio177992_track_descriptions,
                        R.array.Audio177992_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // After recreation the restored expandability flags are kept; only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio177992_track_types,
                        R.array.Audio177992_track_files);
                needRefreshAction = playlistExpandable;
            }

            // See if PlaylistManager is expanding a playlist
            if (Audio177992_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Track info builds an AlertDialog around a freshly inflated view, kept in trackInfoView for
     * onPrepareDialog. The progress id builds a cancellable spinner.
     */
    @Override
    protected Dialog onCreateDialog(
        int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                DialogInterface dialog,
                                int which) {
                                // The OK button and cancel both clear showingTrackInfo, so a saved
                                // state after closing does not reopen the dialog.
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
            case DIALOG_SHOW_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(
                    getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface d) {
                            // Cancelling stops the running task and removes the dialog, so the
                            // next showDialog builds and prepares a fresh one; without a running
                            // task, cancelling does nothing extra.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                            }
                        }
                    });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The menu resource supplies all entries. Share is shown as an action icon or removed, and
     * refresh is kept only when needRefreshAction is set. A refresh requested before the menu
     * existed starts animating here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Show the Share menu item as an action icon in the app bar
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If no refresh action, remove it
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                // Start the animation
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancelling the info task stops it from calling back into a destroyed activity, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items. Share, repeat (when there is a playlist), go-to-current, refresh and
     * stop are consumed here. The shuffle items change the mode but are then passed to the parent,
     * so its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(
        MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        if (itemId == R.id.share) {
            // Share text is built in order from the service's now-playing text plus the item URI
            // when shareable, then from the playlist's current item, then a generic name. Example:
            // now-playing text "Psalm 23" with a non-shareable item gives listening_to formatted
            // with "Psalm 23".
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null
                    && nowPlayingText.length() > 0
                    && !nowPlayingText.equals(
                        getString(R.string.no_track))) {
                    nowPlaying =
                        getString(
                            R.string.listening_to,
                            nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying =
                    getString(
                        R.string.listening_to,
                        DisplayNames.getName(this, currentTrackIndex));
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(i);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Always reports that there is no current track.
            handled = true;
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG)
                .show();
        } else if (itemId == R.id.refresh) {
            // The list position is saved before expansion so refreshList can scroll back to it.
            savePlaybackState();
            expandPlaylist();

            // Log
            getAnalyticsEvent();
            getString(R.string.Audio177992_activity_title);
            Analytics.logEvent(
                "Audio",
                "Refresh",
                "Audio177992");
            Analytics.logEvent(
                "Audio",
                "Refresh",
                null);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        // Unhandled items go to the parent, and its result decides the return value.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position, player state and current track into this activity's preferences.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills or starts the dialogs before they are shown. The info dialog gets a section for each
     * non-empty field, and empty fields hide their heading, divider and text. The progress dialog
     * starts the info task that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog) {
        AudioItem item;
        final ScrollView scrollView;
        View yearTitle;
        View yearLine;
        TextView yearText;
        TextView titleText;

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    titleText =
                        (TextView)trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                            (trackInfoTitle != null
                                && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                        : getString(
                                            R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream and description sections below share one
                    // pattern: non-empty text shows heading, line and text; otherwise all three
                    // are hidden.
                    View heading =
                        trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line =
                        trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView text =
                        (TextView)trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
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
                    heading =
                        trackInfoView.findViewById(
                            R.id.album_heading);
                    line =
                        trackInfoView.findViewById(
                            R.id.album_line);
                    text =
                        (TextView)trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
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
                    yearTitle =
                        trackInfoView.findViewById(
                            R.id.year_heading);
                    yearLine =
                        trackInfoView.findViewById(
                            R.id.year_line);
                    yearText =
                        (TextView)trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitle =
                        trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine =
                        trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitle =
                        trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText =
                        (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            scrollView =
                                (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            // Posting defers the scroll until after layout, when the dialog's
                            // content height is known.
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_SHOW_TRACK_INFO_PROGRESS) {
            // Live items query the stream with StreamInfoTask unless their URI equals lastBadHtml,
            // which shows empty metadata directly. Asset items read a file descriptor from the APK
            // assets. Any other item is read by URI.
            item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        // Save item currently being queried in case the
                        // activity is destroyed and has to re-query it
                        pendingInfoItem = item;
                        Audio177992TrackLoadListener listener =
                            new Audio177992TrackLoadListener(this, item);
                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(
                                listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        return;
                    }
                    // Same invalid page as before, so just show empty results
                    showTrackInfo(
                        item,
                        StreamMetadata.empty());
                    return;
                }
                pendingInfoItem = item;
                Audio177992TrackInfoListener listener =
                    new Audio177992TrackInfoListener(this, item);
                if (item.isAsset()) {
                    // A local audio asset
                    TrackInfoTask assetTask =
                        new TrackInfoTask(
                            listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Assets are looked up under the playlist folder when it is set. For
                        // example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String audioFolder =
                            playlist != null ? playlist.folder : null;
                        String assetPath =
                            audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and a
                        // fallback is posted to the main thread.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio177992ShowInfoFallback(this, item));
                        }
                        return;
                    }
                }
                TrackInfoTask task =
                    new TrackInfoTask(
                        listener);
                infoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item only an error toast and a log event result; the progress
            // dialog is left to the user to cancel.
            if (handler != null) {
                handler.post(new Audio177992ErrorToast(this));
            }
            Analytics.logEvent(
                "Audio",
                "Show Track Info",
                "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; OFF and unknown
     * modes check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu =
            menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem item;
        if (shuffleMenu != null) {
            subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                item =
                    subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        shuffleMenu = menu.findItem(R.id.repeat_mode);
        if (shuffleMenu != null) {
            subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed here only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The retained flag is raised so the next pause can tell it followed a configuration
        // change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is read from the live view
     * only while the info dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(
                "GettingTrackInfo",
                pendingInfoItem);
        }
        outState.putString(
            "LastBad7Html",
            lastBadHtml);
        outState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        outState.putString(
            "TrackInfoTitle",
            trackInfoTitle);
        outState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
        outState.putString(
            "TrackInfoArtist",
            trackInfoArtist);
        outState.putString(
            "TrackInfoYear",
            trackInfoYear);
        outState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);
        outState.putString(
            "TrackInfoDescription",
            trackInfoDescription);
        outState.putBoolean(
            "StartProgressWhenActionReady",
            refreshAnimating);
        outState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);
        outState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);
        outState.putString(
            "StatusText",
            statusText);
    }

    /**
     * Binds both services and registers three local receivers. Each registration is skipped when
     * its receiver already exists, so a repeated onStart does not register twice. The controls are
     * then refreshed from any service already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read, while the start intent below still sends type 0.
        streamType =
            PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                Intent i =
                    new Intent(
                        "pro.holy.bible.king.james.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                i.putExtra(
                    "pro.holy.bible.king.james.extra.PLAYER_TYPE",
                    0);
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows
                // asynchronously.
                bindService(
                    i,
                    serviceConnection,
                    BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction(
                "pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction(
                "pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction(
                "pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(
                Intent.CATEGORY_DEFAULT);
            audioReceiver =
                new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(
                Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "pro.holy.bible.king.james.Audio177992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                    .registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackControls();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels
     * cache sync, unbinds, unregisters, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist to file
        if (playlistExpandable) {
            if (!Audio177992_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // Stop any cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister interest in AudioService events when not visible
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, since the content may change before the
        // activity returns.
        trackTitleView = null;
        seekBar = null;

        // Stop any updating of the action icon
        stopStatusBlink();
        stopRefreshAnimation();
    }

    /**
     * Builds share text as "title (artist, album, year) uri", with empty parts and their commas
     * left out and the URI only for shareable items, all wrapped in listening_to. Example: title
     * "Genesis 1", album "Old Testament", no artist or year, not shareable gives
     * listening_to("Genesis 1 (Old Testament)"). Without a title the URI alone is used, and a null
     * item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null
                && title.length() > 0) {
                nowPlaying = title;
                String stringArtist = audioItem.artist;
                String stringAlbum = audioItem.album;
                String stringDate = audioItem.year;
                boolean haveArtist =
                    (stringArtist != null
                        && stringArtist.length() > 0);
                boolean haveAlbum =
                    (stringAlbum != null && stringAlbum.length() > 0);
                boolean haveDate =
                    (stringDate != null && stringDate.length() > 0);
                if (haveArtist || haveAlbum || haveDate) {
                    nowPlaying = nowPlaying + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + stringArtist;
                        if (haveAlbum) {
                            nowPlaying =
                                nowPlaying + ", " + stringAlbum;
                            if (haveDate) {
                                nowPlaying =
                                    nowPlaying
                                        + ", " + stringDate;
                            }
                        } else {
                            if (haveDate) {
                                nowPlaying =
                                    nowPlaying
                                        + ", " + stringDate;
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying =
                                nowPlaying + stringAlbum;
                            if (haveDate) {
                                nowPlaying =
                                    nowPlaying + ", " + stringDate;
                            }
                        } else {
                            // Case when just have date but no album
                            // or artist
                            if (haveDate) {
                                nowPlaying =
                                    nowPlaying + stringDate;
                            }
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying =
                        nowPlaying + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null
                    && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying =
            getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * One listener serves both buttons; callers tell them apart by the button argument. The cancel
     * listener covers back or outside taps.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener positiveAndNegativeOnClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        // Build the alert dialog
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, positiveAndNegativeOnClickListener)
            .setNegativeButton(android.R.string.no, positiveAndNegativeOnClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Metadata that is null or exactly the StreamMetadata.empty() instance (compared by reference)
     * gives the plain title and no stream text. Otherwise the stream's song title is appended
     * after a blank line, and status, listeners, peak, max and bitrate become one line each.
     * Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null
            && metadata != StreamMetadata.empty()) {
            String newline =
                System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title
                    + newline
                    + newline
                    + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcastInfo =
                getString(
                    metadata.status != 0
                        ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                                + newline
            + getString(
                R.string.metadata_current_listeners,
                Integer.valueOf(metadata.currentListeners),
                Integer.valueOf(metadata.uniqueListeners))
                    + newline
                    + getString(
                        R.string.metadata_peak_listeners,
                        Integer.valueOf(metadata.peakListeners))
                        + newline
                        + getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))
                            + newline
                            + getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the info task listeners, possibly off the main thread. The task state is cleared
     * at once and the dialog work is posted to the handler: the spinner is removed, fields are
     * filled, scroll is reset, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // Log
                    Analytics.logEvent(
                        "Audio",
                        "Show Track Info",
                        isNewBadHtml(
                            audioItem.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor. SHUFFLE keeps the current drawable
     * tinted with primaryColor. Any other value falls back to the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        final int newColor;
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    button.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it for SHUFFLE, and then to the service's
     * playlist. The service's playlist is reshuffled only if it is not already in the same order
     * as ours, which keeps a shared playlist from being shuffled twice into different orders. The
     * mode is then stored and an optional toast shown.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode shuffleMode,
        String message) {
        // If playlist and/or audio service are available, update them
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist =
                audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // Reshuffle unless the playlists are in the same order
                servicePlaylist.shuffle();
            }
        }

        // Update shuffle icon
        updateShuffleIcon(shuffleMode);

        // Save state for use next time
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on its next
                // read.
                editor.commit();
            }
        }

        // Show message
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with secondaryColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with primaryColor in SRC_IN mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
            (ImageView)findViewById(R.id.indicator_repeat);
        final int newIconColor;
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    newIconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    newIconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newIconColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(newIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, this playlist, the icon and the stored REPEAT_MODE, then shows the
     * optional message.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String message) {
        // If playlist and/or audio service are available, update them
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat icon
        updateRepeatIcon(repeatMode);

        // Save state for use next time
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        // Show message
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is reported and it
     * is this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = (isPlaying && isPlayingThisPlaylist());
        // Handle play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Handle pause button
        if (pauseButton == null) {
            pauseButton =
                (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null URIs count as not new, so a live item with a null URI shows empty metadata rather than
     * starting a query.
     */
    private boolean isNewBadHtml(String trackUrl) {
        return ((trackUrl != null) && !trackUrl.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the request, then checks the external storage permission. If it is granted, the
     * request type maps to a RingtoneManager type and the sound is applied at once. Otherwise the
     * permission is requested, after an explanation dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the work.
     */
    private void setRingtoneOrSound(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingSoundType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface arg0, int button) {
                            // The request code sent here is the stored pendingRequestType, which
                            // onRequestPermissionsResult maps back to a sound type.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permissions. Callback will be called
                                    // with result. If accepted, do the operation.
                                    ActivityCompat.requestPermissions(
                                        Audio177992.this,
                                        new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            pendingRequestType = -1;
                            pendingSoundType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                    requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_WRITE_ALARM_SOUND:
                    applySoundTo(
                        trackIndex,
                        RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SOUND:
                    applySoundTo(
                        trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_RINGTONE:
                    applySoundTo(
                        trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            // The pending request is cleared only on the direct path; the permission paths clear
            // it in their callbacks.
            pendingRequestType = -1;
            pendingSoundType = -1;
        }
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView =
                (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Works out primary and secondary tint colours and applies them to the controls. -1 takes the
     * primary from the toolbar theme's text colour, keeping the current value if no toolbar theme
     * is set. Any other value is used as is. The secondary is derived from the primary when a
     * toolbar theme exists and equals the primary otherwise.
     */
    private void applyThemeColor(int dynamicColor) {
        if (dynamicColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int color =
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = dynamicColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(
            this,
            R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId),
                primaryColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary colour; their update methods switch to primary
        // when the mode is active.
        final ImageView shuffleButton =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Hands the track to SetRingtoneService, which copies it and sets the sound of the given type.
     * Several cases are refused with a toast: external storage not mounted, no playlist, an
     * invalid index, a live stream, or a ringtone on a device without phone service.
     */
    private void applySoundTo(int trackIndex, int ringtoneType) {
        // Check for external storage available
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String soundTypeLabel =
                            getSoundTypeLabel(ringtoneType);

                        // A live stream can't be used as a sound
                        String streamNotSupported =
                            getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeLabel);
                        Toast.makeText(
                            this,
                            streamNotSupported,
                            Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone is of no use without phone service
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                       // Let a service store the file and set the sound
                       Intent startIntent = new Intent(
                           this,
                           SetRingtoneService.class);
                       startIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                       startIntent.putExtra(
                              "pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
                              playlist.folder);
                       startIntent.putExtra(
                              "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE",
                              ringtoneType);
                       startService(startIntent);
                   }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            String soundTypeLabel = getSoundTypeLabel(ringtoneType);
            String mediaNotAvailable = getString(R.string.unable_to_set_no_external_storage,soundTypeLabel);
            Toast.makeText(
                this,
                mediaNotAvailable,
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView =
                (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Handles the control bar. Play shares the playlist with the service and starts its current
     * index. Pause and stop forward to the service. Prev and next go through the service when it
     * plays this playlist, and otherwise only move this playlist's current index. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // Tell service to start current item in list
                    i.putExtra(
                        "pro.holy.bible.king.james.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    i.putExtra(
                        "pro.holy.bible.king.james.extra.PLAYER_TYPE",
                        0);
                    startService(i);

                    // Log play
                    getAnalyticsEvent();
                    getString(R.string.Audio177992_activity_title);
                    Analytics.logEvent(
                        "Audio",
                        "Play",
                        "Audio177992");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist implies audioService is non-null, so the service calls
                // below are guarded.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tap on shuffle indicator simply toggles the mode. It's ok if
                // there isn't a playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
               // Tap on repeat indicator cycles through the repeat modes. It's
               // ok if there isn't a playlist.
               Playlist.RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode) {
                   case OFF:
                       setRepeatMode(
                           Playlist.RepeatMode.ONE_TRACK,
                           getString(
                               R.string.repeating_current_song));
                       break;
                   case ONE_TRACK:
                       setRepeatMode(
                           Playlist.RepeatMode.ALL_TRACKS,
                           getString(
                               R.string.repeating_all_songs));
                       break;
                   case ALL_TRACKS:
                       setRepeatMode(
                           Playlist.RepeatMode.OFF,
                           getString(
                               R.string.repeat_is_off));
                       break;
                   default:
                       break;
               }
            }
        }
    }

    /**
     * Sets the current index, then starts the service only if the adapter has an item at that
     * index and the service is bound. The title view is re-looked-up afterwards, and a lost
     * binding is re-established with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent i = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                i.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                startService(i);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(i, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so later comparisons still see
     * it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Gives the display label for a RingtoneManager type; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeLabel(
            int ringtoneType) {
        int textResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return getString(textResourceId);
    }

    /**
     * True only when the service and playlist both exist and the service holds the same playlist;
     * every playback command in this class depends on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playlistRunning =
            (audioService != null
                && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playlistRunning;
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from this.playlist (callers have just set it
                // to newPlaylist) but is still the same playlist, the current track is carried
                // over. Example: the service is at index 3, and newPlaylist's item 3 is a
                // different item. The service's current item is then looked up by identity, then
                // by URI, and the result is applied only if valid.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Same playlist, so sync current track
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.areSame(
                            newPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when the
                // track was not synced.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist is always handed to the service, even when it differs from the one
            // the service was playing.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * With a service playing this playlist, the seek bar gets the duration, position and a
     * listener that seeks on user drags. The title is filled in if it still reads no_track, and
     * the progress loop restarts while playing. Otherwise every control is reset to idle, with the
     * title set to no_track, and the rows redrawn.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing real is shown yet,
                    // so an error message set by a broadcast is not overwritten.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeCurrent;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeCurrent = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrent = "0:00";
                    }
                    setTimeCurrent(timeCurrent);
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Seeking is sent only for this playlist, but the time text follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts, because
     * the manager reads it from there rather than from the intent.
     */
    private void savePlaylistFile() {
        Intent saveIntent =
            new Intent(
                "pro.holy.bible.king.james.Audio177992.PlaylistManager.action.SAVE",
                null,
                this,
                Audio177992_PlaylistManager.class);
        saveIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
            "Audio177992_playlist.json");

        // Set current playlist reference so the manager can save it
        Audio177992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Skipped while the time view has not been looked up, since there is nothing visible to
     * restore.
     */
    private void stopStatusBlink() {
        // Stop blinking and make the time view visible
        if (statusBlinker != null) {
            if (timeCurrentView != null) {
                statusBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Private preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
            "pro.holy.bible.king.james.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF. An unknown stored name makes valueOf
     * throw. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's player state and current index. getPreferences is this activity's own preferences
     * file, separate from getAudioPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
               position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                    prefs.edit();
                if (editor != null) {
                    editor.putInt(
                        "listIndex",
                        position);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls back to
     * the saved listIndex. If the service is bound it also handles pending autoplay. Without a
     * service the autoplay markers stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio177992);
            recyclerView.setAdapter(adapter);
        } else {
            // Refresh playlist in adapter
            final PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position =
                prefs.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start playing now
        if (playlist != null && audioService != null) {
            // Check for a pending autoplay track
            if (autoPlayTrack >= 0) {
                boolean syncPlaylists =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, autoplay runs when the service is stopped, or
                // paused on another playlist. A service that is playing, or paused on this
                // playlist, keeps its track, and the request is dropped.
                boolean autoPlayOverridden =
                    audioService.isStopped()
                        || audioService.isPaused()
                            && !syncPlaylists;
                if (autoPlayOverridden) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean syncPlaylists =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlayOverridden =
                    audioService.isStopped()
                        || audioService.isPaused()
                            && !syncPlaylists;
                if (autoPlayOverridden) {
                    // Play now
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager tm =
            (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasService = true;
            }
        } else {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Publishes a track-less playlist with this screen's key, modes and owner as the manager's
     * current playlist. An EXPAND request then names the four resource arrays and the file, and
     * asks for a save when done. The refresh animation runs until EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent =
            new Intent(
                "pro.holy.bible.king.james.Audio177992.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio177992_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key =
            "Audio177992/playlist_513723_552196_177992";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177992_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio177992_track_files);
        loadIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio177992_track_titles);
        loadIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio177992_track_descriptions);
        loadIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio177992_track_types);
        loadIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
            "Audio177992_playlist.json");
        loadIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(loadIntent);
        updateRefreshAnimation();
    }

    /**
     * The flag is raised first; if the menu item exists the animation starts and the flag drops,
     * otherwise onCreateOptionsMenu starts it later.
     */
    private void updateRefreshAnimation() {
        // If the refresh action isn't available yet, start it once the menu
        // is created
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Clears the deferred flag even without a menu item, so a finished expansion does not start an
     * animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted permission continues the saved request through
        // setRingtoneOrSound, which then checks storage permission. A refusal clears the request.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Go ahead and write to it
                if (pendingRequestType != -1) {
                    if (pendingSoundType != -1) {
                        setRingtoneOrSound(pendingRequestType, pendingSoundType);
                    }
                }
            } else {
                pendingRequestType = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the request and asks the user; Yes opens this app's page in the system write-settings
     * screen, and the result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(
        int requestType,
        int trackIndex) {
        pendingRequestType = requestType;
        pendingSoundType = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface arg0, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Let the user allow writing system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {
                    pendingRequestType = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * Maps each granted request code to its sound type and applies it to pendingSoundType. An
     * empty result array means the request was cancelled, and nothing is applied.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundTo(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundTo(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundTo(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes passed to the parent.
        pendingRequestType = -1;
        pendingSoundType = -1;
    }
}
