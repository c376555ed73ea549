/*
 * Shows one audio playlist in a RecyclerView with a transport bar, and drives playback by sending
 * intents to a bound AudioService. The seek bar, times, title and buttons are then updated from
 * the service's local broadcasts. The playlist is either built from resource arrays or obtained
 * from Audio178012_PlaylistManager, whose load, expand and save results arrive in
 * PlaylistManagerReceiver; that receiver syncs the new playlist onto the service and redraws the
 * list. Binding AudioCacheService starts CacheSyncTask, which reconciles cache entries with files
 * on disk and with the player. Services are bound and receivers registered in onStart and released
 * in onStop, so audioService may be null whenever code runs.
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
import android.content.res.AssetManager;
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
 * Acts as the click, item-click and context-menu listener for its own control buttons and for the
 * PlaylistAdapter rows, so every user action ends in onClick, onItemClick or
 * onContextItemSelected.
 */
public class Audio178012 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean sFirstLaunch = true;

    /**
     * Managed-dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     * GET_TRACK_INFO_DIALOG is the indeterminate progress dialog shown while metadata is fetched,
     * and TRACK_INFO_DIALOG is the result dialog, filled from the trackInfo fields.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * asynchronous bind completes, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Passed to DisplayNames.getName to build the share text when no track text is available.
     */
    int lastTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Remember which sound kind (one of the WRITE_EXTERNAL_STORAGE_* codes) and which track index
     * are waiting on a permission dialog or on the system settings screen. A value of -1 in either
     * field means nothing is pending, and the outcome paths reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionExtra = -1;
    /**
     * Request code for the system write-settings screen. It differs from the permission codes 1 to
     * 3, so onActivityResult can tell this result apart.
     */
    private static final int WRITE_SETTINGS_EXTRA = 50;
    /**
     * A single toast is reused so that quick repeated taps on shuffle or repeat replace the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values for the icon tints. applyThemeColors replaces them; it is called at the end
     * of onCreate and from applyColors.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * These codes serve both as requestPermissions request codes and as the sound kind stored in
     * pendingPermissionType. requestSetAsSound and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM = 3;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Contents of the track info dialog, filled by formatTrackInfo or by a track info listener.
     * They are written to the saved-instance bundle so the dialog can be filled again after
     * recreation, and trackInfoScrollY restores the scroll offset of its description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The refresh action item exists only when needRefresh is set. refreshSpinning records a spin
     * request made before onCreateOptionsMenu has created that item.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private SeekBar seekBar;
    /**
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService while a
     * bind is still in flight. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * playlistExpandable says the playlist comes through the playlist manager rather than straight
     * from resources. needRefresh keeps the refresh action in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * When true, track 0 is started as soon as both a playlist and the service are available. When
     * autoPlayTrack is non-negative, it takes precedence over this flag.
     */
    private boolean autoPlayPending;
    /**
     * Gate the ringtone, notification, alarm and share entries. They are checked when the context
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track info dialog is open. It is saved across recreation, and onCreate uses it
     * to choose the maximum age passed with the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. It is saved as a parcelable so a recreated activity
     * knows a fetch was under way, and it is cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A live stream whose URI equals this value gets no metadata query in onPrepareDialog. The
     * value survives recreation through the saved-instance bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text put in the title line, kept even when the view is missing. Callers compare it with
     * the no_track string to decide whether the service's text may replace it, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Holds the CacheSyncTask started when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask trackInfoTask;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. A
     * value of -1 means none, and the field is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread. Runnables that background
     * metadata callbacks post through it therefore run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingLoad;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so all instances share one ad policy object; shouldShowAds consults it.
     */
    private static AndromoActivity.AdHelper sharedActionPolicy = new AndromoActivity.AdHelper();
    private int controlsBackgroundColor;
    /**
     * Reconciles playlists when the service connects. A service with no playlist, or an empty one,
     * receives this playlist. A service already holding the same playlist lends its instance to
     * the activity, so indexes and player state match what is playing. A service on a different
     * playlist is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service, and get() can yield null.
            // refreshControls and the checks below tolerate a null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // If the service was already paused on this playlist when the activity appeared, the
            // elapsed time starts blinking right away.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio178012.this.playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                } else if (Audio178012.this.playlist.isSamePlaylist(playlist)) {
                    // Adopting the service's instance leaves one shared object, so index changes
                    // made by either side are seen by both. The adapter is pointed at that
                    // instance too.
                    Audio178012.this.playlist = playlist;
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView
                            .getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }

                // Auto-play waits until here when onCreate or a playlist broadcast ran before the
                // bind completed. An explicit track beats the generic flag, and both are consumed
                // so the track plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons show the modes stored in preferences, which may differ from what the
            // service last used.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is switched to audio_cache.dat and this screen's
     * Audio178012_cache.dat is merged in, in that order. Only then is CacheSyncTask started, with
     * this activity as its source of the playlist and both services.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio178012_cache.dat");
            trackInfoTask = new CacheSyncTask();
            trackInfoTask.activity = Audio178012.this;
            trackInfoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes onStart bind again, and pendingLoad is dropped with the
            // connection.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible. startBlinking runs this
     * while playback is paused, and stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = (blinkVisible == false);
            }
        }
    });

    /**
     * Builds the event name audio_event from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to Audio178012_playlist.json. A playlist built with the fixed key, the stored modes
     * and this class as owner is placed in the manager's static slot before the service starts.
     * The refresh spinner runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, arrives in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "pro.holy.bible.king.james.Audio178012.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio178012_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio178012/playlist_513723_552196_178012";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Audio178012_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178012_track_files);
        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178012_track_titles);
        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178012_track_descriptions);
        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178012_track_types);
        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178012_playlist.json");
        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the saved list position and serves any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // Set the adapter
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio178012));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView
                    .getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when it would not interrupt anything: the service is stopped,
            // or it is paused on a different playlist. For example, autoPlayTrack 3 with the
            // service paused on this same playlist plays nothing, yet autoPlayTrack still drops to
            // -1 so the request is not retried.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }

            autoPlayPending = false;
        }

    }

    /**
     * The file name is fixed rather than tied to this activity, so shuffle and repeat choices are
     * shared with any screen that opens a preferences file of the same name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException on an unknown stored name. The fallbacks to the playlist, the
     * service and OFF therefore apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Applies the mode to the service and to the local playlist, updates the icon, and persists it
     * with commit, which writes synchronously before the toast appears. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, and ONE_TRACK shows the repeat-one
     * icon in the active tint. ALL_TRACKS shows the plain icon and ends with the active tint,
     * because the shared setColorFilter after the switch runs last. A null mode throws in the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                repeatModeIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            case ONE_TRACK:
                repeatModeIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                repeatModeIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatModeIcon.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            default:
                repeatModeIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatModeIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Lazily creates the shared toast with empty text and then sets the real text, so one Toast
     * object serves every message. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE with a default of SEQUENTIAL. An unknown
     * stored name throws instead of reaching the fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
     * Updates both the local playlist and the service's playlist, which may be the same object
     * after onServiceConnected adopted it. The local playlist gets a fresh shuffle pattern. The
     * service copy is reshuffled only when its order differs from the local one, so when both
     * already share the order just generated, that order is kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Generate a new playlist shuffle pattern
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !audioServicePlaylist.hasSameOrder(playlist)) {
                    // Generate a new playlist shuffle pattern
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint. SHUFFLE keeps
     * the current drawable and only switches it to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleModeIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                shuffleModeIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                shuffleModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The view is looked up once and cached. onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as available. It decides whether the ringtone entry is offered and
     * whether setting a ringtone is refused.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Lazily finds and caches the total-time view, the same way setCurrentTimeText caches its
     * view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * True when the service currently holds this playlist, whether audio is playing, paused or
     * stopped. Broadcast filtering, the seek bar and the prev/next buttons depend on this meaning
     * rather than on actual playback.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Resets only the displayed position to zero and 0:00; playback itself is not touched.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The argument is a track URI, which getFilePath maps to its cached file path. The result is
     * false when the cache service is unbound or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the service while carrying over the service's current track. If
     * the service holds a playlist that differs from this.playlist and is not the same playlist as
     * the argument, the method returns and the service keeps playing its own. Otherwise the
     * current index moves to wherever the playing item sits in the new playlist, and the player
     * state is copied.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // Carry the current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only if the new playlist has the playing item at
                // that index; otherwise the item is searched by identity, then by URI. For
                // example, the service is at index 4 playing X, and X is at index 5 in the new
                // list: indexOf returns 5 and setCurrentIndex(5) runs. An index that isValidIndex
                // rejects leaves the current index unchanged.
                if (index == -1 || !AudioItem.areSame(playlist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playerState = audioService.getState();
        }
        // Reached when the service had no playlist or its playlist matched. startIndex is reset to
        // 0, as every other hand-over to the service does.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Checks storage, playlist, item, stream type and, for ringtones, telephony, showing a toast
     * and stopping at the first failure. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. That service reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            // Only RingtoneManager types reach here; getSoundTypeName throws for any other value.
            String mediaType = getSoundTypeName(soundType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            mediaType), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // Get the item at the given index
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Items whose type reports live are refused with a message naming the sound kind.
        if (item.type.isLive()) {
            String mediaType = getSoundTypeName(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, mediaType),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (isPhoneAvailable() == false
                && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra(
                "pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra(
                "pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        serviceIntent
                .putExtra(
                        "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE",
                        soundType);

        startService(serviceIntent);
    }

    /**
     * statusText is updated even when the view cannot be found. The saved state and the no_track
     * comparisons therefore still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Yes and No share one listener, which tells the buttons apart by its which argument.
     * Dismissing the dialog with back goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmText,
                                   DialogInterface.OnClickListener yesNoDialogClickListener,
                                   DialogInterface.OnCancelListener dialogCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(confirmText)
                .setPositiveButton(android.R.string.yes, yesNoDialogClickListener)
                .setNegativeButton(android.R.string.no, yesNoDialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * soundType is one of the WRITE_EXTERNAL_STORAGE_* codes, not a RingtoneManager type. Without
     * storage permission, it either explains first and requests on Yes, or requests directly,
     * using soundType as the request code so onRequestPermissionsResult knows which sound to set.
     * With the permission already held, it maps the code to the RingtoneManager type, sets the
     * sound and clears the pending values.
     */
    private void requestSetAsSound(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingPermissionExtra = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesNoDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178012.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        yesNoDialogClickListener, dialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Stores the pending request, then asks for confirmation before sending the user to the system
     * screen that lets this package modify system settings. onActivityResult resumes with
     * requestSetAsSound once the user returns.
     */
    private void requestWriteSettings(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingPermissionExtra = index;

        DialogInterface.OnClickListener yesNoDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:"
                                + "pro.holy.bible.king.james"));
                        startActivityForResult(intent, WRITE_SETTINGS_EXTRA);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionExtra = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                yesNoDialogClickListener, dialogCancelListener);
    }

    /**
     * Below API 23 this permission is granted at install, so only newer releases need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
    }

    /**
     * Marks index as current, then asks the service to play it. Nothing more happens when the
     * adapter has no item there or the service is not connected, though the local current index
     * has already moved. When the connection flag is down, the same intent that starts playback is
     * also used to bind, which restores the connection after onServiceDisconnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // playlistView is dereferenced without a check, so this must only run after onCreate has
        // assigned it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView
                .getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter
                .getItem(index) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        serviceIntent.putExtra(
                "pro.holy.bible.king.james.extra.TRACK_INDEX",
                index);

        startService(serviceIntent);

        // Forces setTrackTitleText to look the title view up again.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshControls();
        }
    }

    /**
     * Despite its name, the parameter is a playing request. The pause button shows only when it is
     * true and the service holds this playlist; otherwise the play button shows. Whenever both
     * views exist, exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean playing = animate && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        View view = null;
        if (playing) {
            view = playButton;
        }
        if (playButton != null) {
            if (view == playButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        view = null;
        if (playing) {
            view = pauseButton;
        }
        if (pauseButton != null) {
            if (view == pauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the track index;
     * onContextItemSelected decodes both. The group ids used here match the cases there, and an
     * invalid index adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index) == false) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(
                    4,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the first fully visible row, treating NO_POSITION as 0, in this activity's private
     * preferences. The playlist's player state and current index are stored with it. Nothing is
     * saved when the layout manager is missing.
     */
    private void savePlaylistPosition() {
        if (playlistLayoutManager != null) {
            int completelyVisibleItemPosition = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                completelyVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Re-finds the seek bar and redraws the transport bar from the service. When the service is
     * absent or holds another playlist, everything resets to zero and no_track, and the list is
     * redrawn. Otherwise the bar takes the track's duration as its maximum and the position as its
     * progress, and the one-second progress loop starts if audio is playing.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so the rows reflect the reset state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = 0;
                String text = null;

                duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service's text replaces the title only when nothing useful is shown yet. A
                // message set by a broadcast is therefore not overwritten here.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // The duration variable is reused for the position. A value of -1 from the service
                // means unknown and shows 0:00.
                duration = audioService.getPosition();
                if (duration != -1) {
                    seekBar.setProgress(duration);
                    text = TimeFormat.format(duration);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                text = null;
                duration = audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormat.format(duration);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);

                if (audioService.isPlaying()) {
                    // Starts the one-second update loop; progressRunnable reposts itself while
                    // audio is playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaces any listener set by an earlier refresh. Only user drags seek, and only
            // while the service holds this playlist; the time label follows the drag whenever the
            // service is connected.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "pro.holy.bible.king.james.Audio178012.PlaylistManager.action.SAVE",
                null, Audio178012.this, Audio178012_PlaylistManager.class);
        intent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178012_playlist.json");
        Audio178012_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been found. After that it forces the view
     * visible, so stopping mid-blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the service position every second and reschedules itself only while the service
     * reports playing, so pausing ends the loop. onStop nulls seekBar, which turns a pending run
     * into a no-op.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = 0;
                    String text = null;

                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        text = TimeFormat.format(duration);
                    } else {
                        seekBar.setProgress(duration);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * A playerColor of -1 means the primary text color of the toolbar theme is used; if that theme
     * attribute is missing, activeIconColor keeps its earlier value. The inactive color is the
     * theme's secondary text color derived from the active one, or the active color when there is
     * no theme. Transport buttons and times get the active tint, and the shuffle and repeat
     * indicators start inactive until their update methods run.
     */
    private void applyThemeColors(int playerColor) {
        if (playerColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                playerColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeIconColor = playerColor;
            }
        } else {
            activeIconColor = playerColor;
        }

        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, theme), activeIconColor);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * A background of -1 keeps the current controls background. The foreground, including -1, is
     * passed to applyThemeColors.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            controlsBackgroundColor = background;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(R.string.Audio178012_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178012");
    }

    /**
     * Turns button taps into service intents. Play hands the playlist to the service and plays its
     * current index, or index 0 without a playlist. Prev and next go to the service only when it
     * holds this playlist; otherwise they just move the local current index and redraw the list.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra(
                        "pro.holy.bible.king.james.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(
                        "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getEventName();
                getString(R.string.Audio178012_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio178012");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying also guarantees that audioService is non-null in this branch.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Runs on return from the write-settings screen. If the permission is now held and a request
     * is pending, it continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == WRITE_SETTINGS_EXTRA) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionExtra != -1) {
                    requestSetAsSound(pendingPermissionType,
                            pendingPermissionExtra);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178012_activity_title);
    }

    /**
     * Handles the service's local broadcasts only while the service holds this playlist. Events
     * for another playlist are dropped, so this screen does not mirror a different player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying() == false) {
                // Ignore events from a different playlist
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra(
                        "pro.holy.bible.king.james.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be a PlaybackState name; valueOf throws on anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Preparing shows the new title and the pause button, and zeroes the position
                    // before any progress arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService
                                    .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped clears the title unless it already shows no_track, so the no-track
                    // text stays.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                }

                // Every state change redraws the rows, so the per-track state shown by the adapter
                // stays current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text means there is no track. While stopped, a real text is blanked
                // unless no_track is already showing, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            } else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR"
                    .equals(action)) {
                // This branch is reached only for ERROR; the error message, when present, replaces
                // the title line.
                String message = intent
                        .getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // Nothing to do
            } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Whether ads show is decided by the shared policy for the key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedActionPolicy.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 means the item came from
        // another menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 make sure system settings may be written, then ask for storage permission,
        // before setting the sound. Group 4 shares and group 6 starts the track info flow. Groups
        // 11 to 19 act on playback and the audio cache for the chosen row.
        switch (item.getGroupId()) {
            case 1:
                // The flag is checked again because it gates the action itself, not only the menu
                // entry.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(WRITE_EXTERNAL_STORAGE_RINGTONE,
                                index);
                    } else {
                        requestWriteSettings(WRITE_EXTERNAL_STORAGE_RINGTONE,
                                index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                index);
                    } else {
                        requestWriteSettings(
                                WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettings(WRITE_EXTERNAL_STORAGE_ALARM,
                                index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // getNowPlayingText already wraps its text in the listening_to string.
                            String messageText = getNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        DisplayNames.getName(this, lastTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The item is stored for onPrepareDialog, which starts the actual metadata
                        // fetch when the progress dialog is shown.
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {
                        // Two separate request codes keep the autoplay PendingIntent and the
                        // playlist-reload PendingIntent distinct. PendingIntents with equal
                        // intents and the same request code would be matched to one another.
                        int requestCode = RequestCodes.next();

                        Playlist audioItemPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The autoplay intent carries everything the service needs to play this
                        // row after the download: the index, player type, playlist id, manager
                        // action prefix, the title when it is non-empty, and a PendingIntent that
                        // reloads the playlist file.
                        Intent audioServiceIntent = new Intent(
                                "pro.holy.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioServiceIntent
                                .putExtra(
                                        "pro.holy.bible.king.james.extra.TRACK_INDEX",
                                        index);
                        audioServiceIntent
                                .putExtra(
                                        "pro.holy.bible.king.james.extra.PLAYER_TYPE",
                                        0);
                        if (audioItemPlaylist != null) {
                            String audioItemPlaylistID = audioItemPlaylist.id;
                            audioServiceIntent
                                    .putExtra(
                                            "pro.holy.bible.king.james.extra.PLAYLIST_ID",
                                            audioItemPlaylistID);
                        }
                        audioServiceIntent
                                .putExtra(
                                        "pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio178012_PlaylistManager
                                                .getActionPrefix());
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            audioServiceIntent
                                    .putExtra(
                                            "pro.holy.bible.king.james.extra.TITLE",
                                            trackTitle);
                        }

                        Intent loadIntent = Audio178012_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio178012_playlist.json");
                        audioServiceIntent
                                .putExtra(
                                        "pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, audioServiceIntent, 0);

                        // A null PendingIntent ends the action with an error toast. True is still
                        // returned, so the menu selection counts as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise the same download is
                        // requested through a DOWNLOAD intent that carries the URI and the
                        // autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.uri, false,
                                    true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "pro.holy.bible.king.james.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "pro.holy.bible.king.james.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio178012_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio178012");
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {
                        // Downloads without autoplay, either directly or by intent when the cache
                        // service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "pro.holy.bible.king.james.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra(
                                "pro.holy.bible.king.james.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it, the case breaks out and
                // still reports the selection as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log the play event.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getString(R.string.Audio178012_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio178012");
                return true;

            case 16:
                // Pause and stop apply only to the row the service is currently on, within this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;

            case 18:
                // Resets the row's progress. The current track is also rewound with seekTo(0), and
                // the stored progress in the cache is zeroed when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        removed = true;
                    }

                    if (removed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the row's cached file, either directly or through a DELETE
                        // intent when the cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "pro.holy.bible.king.james.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "pro.holy.bible.king.james.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch still report the item as handled.
        return true;
    }

    /**
     * Builds the screen, restores state, then picks the playlist source. If the manager is idle,
     * an expandable playlist is requested with a LOAD intent and arrives later in
     * PlaylistManagerReceiver, while a fixed one is built from the resource arrays and shown at
     * once. If the manager is already working, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178012_activity_title);

        // The music controls layout replaces the stub. Using NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub viewStubcontrols = (ViewStub) findViewById(R.id.music_controls);
        if (viewStubcontrols != null) {
            viewStubcontrols.setLayoutResource(R.layout.music_controls);
            viewStubcontrols.setInflatedId(View.NO_ID);
            if (viewStubcontrols.inflate() == null) {
                viewStubcontrols.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        boolean restoredShowingTrackInfo = false;

        // Restored values override the defaults. A saved pending track item counts as showing
        // track info, so the playlist load below does not use the 24-hour maximum age.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra from the launch intent is read only on a fresh start, so a rotation
        // does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (Audio178012_PlaylistManager
                .isLoading(this) == false) {

            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio178012_track_types,
                    R.array.Audio178012_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as MAX_AGE_MILLISECS when no track
                // info dialog is open or being restored. Otherwise 0 is passed.
                long maxAgeMilliseconds = 0;
                if (restoredShowingTrackInfo == false
                        && showingTrackInfo == false) {
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000L;
                }

                Intent loadIntent = new Intent(
                        "pro.holy.bible.king.james.Audio178012.PlaylistManager.action.LOAD",
                        null, this, Audio178012_PlaylistManager.class);
                loadIntent.putExtra(
                        "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio178012_playlist.json");
                loadIntent
                        .putExtra(
                                "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMilliseconds);
                startService(loadIntent);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes, then shown. refreshPlaylistView also handles auto-play if the
                // service is already bound.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio178012/playlist_513723_552196_178012";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio178012_track_files,
                        R.array.Audio178012_track_titles,
                        R.array.Audio178012_track_descriptions,
                        R.array.Audio178012_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed; after
            // recreation the saved values stand. A running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio178012_track_types,
                        R.array.Audio178012_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio178012_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints come from the toolbar theme until applyColors supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Cancelling the progress dialog stops the running fetch and forgets the item. It then removes
     * the dialog, so a later show builds a new one. The result dialog inflates a layout that is
     * kept in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running loader, cancelling only dismisses the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                };
                loadingDialog.setOnCancelListener(cancelListener);

                return loadingDialog;

            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, okClickListener)
                        .setOnCancelListener(dialogCancelListener)
                        .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action to the bar with its icon, or removes it when sharing is disabled. The
     * refresh action exists only when needRefresh is set, and a spin requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the base class's createOptionsMenu, and its result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata task and drops references before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here and otherwise whatever the base class returns. Repeat
     * entries count as handled only when a playlist exists. The shuffle entries change the mode
     * but leave handledItem false, so they are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handledItem = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handledItem = true;
                break;

            // The list position is saved first because the expanded playlist replaces the adapter
            // contents, and refreshPlaylistView restores the saved position.
            case R.id.refresh:
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio178012_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio178012");
                Analytics.logEvent("Audio", "Refresh", null);
                handledItem = true;
                break;

            // The share text comes from the service's now-playing text, plus the track URI when
            // the track is shareable. Without a loaded track it comes from the playlist's current
            // item, and failing both, from the screen title.
            case R.id.share:
                String messageText = "";

                if (audioService != null
                        && audioService.hasTrack()) {
                    // There is a track playing

                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        messageText = getString(R.string.listening_to,
                                nowPlayingText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            // There is a current track

                            AudioItem currentTrack = playlist.getCurrentItem();
                            messageText = getNowPlayingText(currentTrack);
                        }
                    }
                }

                // Last fallback shares the screen title via DisplayNames.
                if (messageText.length() == 0) {
                    String titleText = DisplayNames.getName(this, lastTrackIndex);
                    messageText = getString(R.string.listening_to, titleText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(intent);

                handledItem = true;
                break;
        }
        if (handledItem == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Persists the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * For the progress dialog this starts the metadata fetch for pendingTrackItem. For the result
     * dialog it fills each section from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView = null;

        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                final AudioItem item = pendingTrackItem;
                // With no item, the dialog is removed on the next message-loop pass rather than
                // during preparation, and the failure is logged.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                if (item.type.isLive()) {
                    // Live streams are only queried when the URI has not already failed

                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        // The listener posts each outcome to uiHandler so dialog changes run on
                        // the UI thread. A null result means cancelled, and the shared empty
                        // marker means nothing was found. An empty song title shows the dialog
                        // with the empty marker instead of the returned data.
                        StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(
                                    final StreamMetadata info) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (info == null) {
                                                // Cancelled

                                                removeDialog(GET_TRACK_INFO_DIALOG);
                                                return;
                                            }

                                            // empty() is a shared marker compared by identity,
                                            // meaning no metadata was found.
                                            if (info == StreamMetadata
                                                    .empty()) {
                                                removeDialog(GET_TRACK_INFO_DIALOG);
                                                return;
                                            }

                                            String title = info
                                                    .getSongTitle();
                                            if (title.length() == 0) {
                                                removeDialog(GET_TRACK_INFO_DIALOG);
                                                showTrackInfo(item,
                                                        StreamMetadata
                                                                .empty());
                                            } else {
                                                removeDialog(GET_TRACK_INFO_DIALOG);
                                                showTrackInfo(item, info);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask trackInfoTask = new StreamInfoTask(
                                infoListener);
                        trackInfoLoader = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A URI equal to lastBadHtml opens the result dialog at once, with no
                        // stream data.
                        StreamMetadata info = StreamMetadata
                                .empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(
                                final TrackMetadata info) {
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Non-null metadata goes to Audio178012TrackInfoListener
                                        // together with the item; null means the fetch was
                                        // cancelled.
                                        if (info != null) {
                                            new Audio178012TrackInfoListener(Audio178012.this, item).onTrackInfo(info);
                                        } else {
                                            // Cancelled

                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read through a file descriptor from the AssetManager. The
                    // path is the playlist folder joined to the URI, so folder audio and URI a.mp3
                    // give audio/a.mp3. A null or empty folder leaves the bare URI.
                    if (item.isAsset()) {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(
                                infoListener);
                        trackInfoLoader = trackInfoTask;

                        try {
                            AssetManager assetManager = getAssets();

                            String uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            StringBuilder builder = new StringBuilder();

                            if (audioFolder != null && "".equals(audioFolder) == false) {
                                uri = builder.append(audioFolder)
                                        .append("/").append(uri).toString();
                            }

                            AssetFileDescriptor afd = assetManager.openFd(uri);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);

                                        Audio178012.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are fetched by their URI string.
                        TrackInfoTask trackInfoTask = new TrackInfoTask(
                                infoListener);
                        trackInfoLoader = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
                return;

            case TRACK_INFO_DIALOG:
                // The dialog is filled only while it is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text. Each following section
                    // hides its heading, divider and text together when its value is null or
                    // empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(
                        R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(
                        R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(
                        R.id.description_heading);
                lineView = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * Builds share text from the title, then album, artist and year in parentheses separated by
     * commas, then the URI when the track is shareable, all wrapped in listening_to. For example,
     * title Intro, album Live and artist Choir give Intro (Live, Choir), and a title with none of
     * the three is used alone. An empty title falls back to the URI, and a null item gives an
     * empty string inside listening_to.
     */
    private String getNowPlayingText(AudioItem currentTrack) {
        String messageText = "";
        String trackTitle = "";

        if (currentTrack != null) {
            trackTitle = currentTrack.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = currentTrack.album;
                String trackArtist = currentTrack.artist;
                String trackYear = currentTrack.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    messageText = trackTitle + " (";

                    if (hasAlbum) {
                        messageText += trackAlbum;

                        if (hasArtist) {
                            messageText += ", " + trackArtist;
                        }

                        if (hasYear) {
                            messageText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        messageText += trackArtist;

                        if (hasYear) {
                            messageText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        messageText += trackYear;
                    }

                    messageText += ")";

                } else {
                    messageText = trackTitle;
                }

                if (currentTrack.isShareable()) {
                    String uri = currentTrack.uri;
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += uri;
                }
            } else {
                String uri = currentTrack.uri;
                if (uri != null && uri.length() > 0) {
                    messageText = currentTrack.uri;
                }
            }
        }

        messageText = getString(R.string.listening_to, messageText);

        return messageText;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the WRITE_EXTERNAL_STORAGE_* values from requestSetAsSound.
     * grantResults can be empty when the request is interrupted, so its length is checked first.
     * The pending values are cleared afterwards for every code, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission, set as ringtone
                    setAsSound(pendingPermissionExtra,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission, set as notification sound
                    setAsSound(pendingPermissionExtra,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission, set as alarm sound
                    setAsSound(pendingPermissionExtra,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionExtra = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume on restart only for screens with an expandable playlist.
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

    /**
     * Marks that this instance is being kept through a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. When the track info dialog is showing, this includes
     * its live scroll offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem trackInfoItem = pendingTrackItem;
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each start re-reads the player type and binds to AudioService with a START intent unless
     * already bound or binding. It also binds the cache service, registers the three local
     * receivers if they are not registered, and redraws the controls. onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent(
                    "pro.holy.bible.king.james.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent within
        // this app's process reach them.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        refreshControls();
    }

    /**
     * Receives the playlist manager's results and installs each new playlist. The modes stored in
     * preferences override those in the loaded file, and the playlist goes to the service before
     * the view is refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Check if the playlist that was loaded matches the current
                // playlist
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // Remember the modes stored in the preferences before
                // replacing the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static slot rather than through the
                // intent.
                Playlist loadedPlaylist = Audio178012_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio178012.this.playlist = loadedPlaylist;

                    // Set the repeat mode and shuffle mode on the playlist
                    Audio178012.this.playlist.repeatMode = repeatMode;
                    Audio178012.this.playlist.shuffleMode = shuffleMode;

                    // Set the playlist on the audio service before calling
                    // refreshPlaylistView(), which may start playing
                    syncPlaylist(Audio178012.this.playlist);

                    refreshPlaylistView();

                    // Set the shuffle mode and repeat mode icons based on
                    // the playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back to the JSON file.
                    savePlaylist();

                    // samePlaylist was computed against the old playlist. A service that held the
                    // previous copy, or no playlist, is therefore moved onto the new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources; the expand
                // request also asks the manager to save the result.
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check if the playlist that was expanded matches the current
                // playlist
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // Remember the modes stored in the preferences before
                // replacing the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio178012_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio178012.this.playlist = loadedPlaylist;

                    // Set the repeat mode and shuffle mode on the playlist
                    Audio178012.this.playlist.repeatMode = repeatMode;
                    Audio178012.this.playlist.shuffleMode = shuffleMode;

                    // Set the playlist on the audio service before calling
                    // refreshPlaylistView(), which may start playing
                    syncPlaylist(Audio178012.this.playlist);

                    refreshPlaylistView();

                    // Set the shuffle mode and repeat mode icons based on the
                    // playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion ends the spinner whether or not a playlist was delivered.
                stopRefreshing();
            } else if ("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("pro.holy.bible.king.james.Audio178012.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorText = intent
                        .getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // STATUS must be a PlaylistStatus name. Only an expansion error changes the
                    // UI, by ending the spinner.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(errorText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view. Without the item, the request is
     * stored, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start once the refresh action is available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the stored spin request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds both services and unregisters the receivers. It also forgets the cached title and
     * seek bar views so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && Audio178012_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the dialog fields for a live stream. The song title goes under the item title after a
     * blank line, and the status, listener counts and bitrate form a separate section. Null or the
     * empty marker give just the item title and an empty section. Artist, album and year are
     * always blank here, so those sections stay hidden.
     */
    private void formatTrackInfo(AudioItem item, StreamMetadata info) {
        String infoText;

        if (info != null && info != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + lineSeparator + lineSeparator
                        + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online and zero as offline; each following line formats
            // one counter through its string resource.
            infoText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }

        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once. Then, on the UI thread, it replaces the progress dialog with
     * the filled result dialog scrolled to the top. The analytics label depends on whether the
     * item's URI differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata info) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    formatTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && (url.equals(lastBadHtml) == false));
    }

    /**
     * Reconciles cache entries with files on disk and with the player's current track. activity
     * must be set before execute, because doInBackground reads the playlist and both services
     * through it off the UI thread. onPostExecute redraws the list only if an entry changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio178012 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            if (isCancelled() || updated == false) {
                return;
            }

            if (activity.playlistView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean updated = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(updated);
            }

            // Queued downloads start only while isWifiConnected reports true.
            boolean downloadAllowed = NetworkUtils.isWifiConnected();
            if (activity.audioService != null) {
                boolean isLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // isLoaded means the service holds this playlist. Otherwise the comparison item is
                // AudioItem.empty(), and sameTrackPlaying is only ever used together with
                // isLoaded.
                AudioItem audioItem = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int length = activity.playlist.size();
                for (int i = 0; i < length && isCancelled() == false; i++) {
                    AudioItem iteratorItem = activity.playlist.getItem(i);
                    if (iteratorItem != null) {
                        String uri = iteratorItem.uri;
                        boolean sameTrackPlaying = iteratorItem.isSameAs(audioItem);

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                            // without the flag gets the flag when the file exists, and falls back
                            // to NONE when it does not.
                            if (item.downloaded) {
                                // Clear the flag if the cached file is gone
                                if (activity.cacheFileExists(uri) == false) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the file still exists
                                if (activity.cacheFileExists(uri)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = item.state;

                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (iteratorItem.isCacheable() && iteratorItem.type.isLive() == false) {
                                    activity.audioCacheService.downloadFile(iteratorItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state left on a track the player is not
                                // on becomes STOPPED.
                                if (isLoaded == false || sameTrackPlaying == false) {
                                    // Clear the state

                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The track the player holds is marked STREAMING, PLAYING or PAUSED. When
                        // the player is stopped, the entry is left unchanged and the loop moves to
                        // the next item.
                        if (isLoaded && sameTrackPlaying) {
                            // Set the state of the track currently loaded in the player

                            AudioCacheService audioCacheService = null;
                            CacheItem.CacheState state = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                audioCacheService = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            audioCacheService.setItemStatus(uri, state);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without the service only the file checks run, and player-related states are left
                // alone.
                int length = activity.playlist.size();
                for (int i = 0; i < length && isCancelled() == false; i++) {
                    AudioItem iteratorItem = activity.playlist.getItem(i);
                    if (iteratorItem != null) {
                        String uri = iteratorItem.uri;
                        // Check if downloaded files still exist
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                if (activity.cacheFileExists(uri) == false) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the file still exists
                                if (activity.cacheFileExists(uri)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }
    }
}
