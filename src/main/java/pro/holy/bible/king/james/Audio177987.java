/*
 * Runs an audio player screen that lists a playlist's tracks in a RecyclerView and sends play,
 * pause, stop, seek, previous and next requests to a bound AudioService, which does the actual
 * playback. A second bound service, AudioCacheService, handles downloads and saved progress, and a
 * background CacheSyncTask brings its entries in line with the files on disk and with the player.
 * The playlist is built straight from resource arrays when it cannot be expanded; otherwise a
 * playlist manager service loads or expands it and answers through local broadcasts, after which
 * the activity reconciles its list with the one the service holds. onStart binds both services and
 * registers three receivers, and onStop saves the list, unbinds and unregisters them, so each
 * start is paired with a stop. Shuffle and repeat modes are kept in shared preferences, and
 * setting a track as a ringtone passes through a write-settings check and a storage permission
 * request before SetRingtoneService is started.
 */
package pro.holy.bible.king.james;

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

import pro.holy.bible.king.james.AudioService.PlaybackState;
import pro.holy.bible.king.james.CacheItem.CacheState;
import pro.holy.bible.king.james.Playlist.AdvanceReason;
import pro.holy.bible.king.james.Playlist.LoadMode;
import pro.holy.bible.king.james.Playlist.ShuffleMode;
import pro.holy.bible.king.james.Playlist.RepeatMode;

/**
 * The activity for playing audio tracks
 */
public class Audio177987 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it with the "none" key whether
     * ads are enabled here.
     */
    private static AndromoActivity.AdHelper themeHelper = new AndromoActivity.AdHelper();

    // Request codes
    private static final int RC_FILE      = 50;
    /**
     * These three codes are used both as runtime permission request codes and as the action
     * selector in requestStoragePermission, whose switch matches the literal values 1, 2 and 3, so
     * changing a value here also means changing that switch.
     */
    private static final int SETRING_REQ  = 1;
    private static final int SETNOTE_REQ  = 2;
    private static final int SETALARM_REQ = 3;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it in or starts its work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * File name handed to the playlist manager for load, save and expand requests, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio177987_playlist.json";
    /**
     * Key set on every PlaylistExpander this activity builds, giving the resource-built playlist
     * and the expanded one the same identity.
     */
    private static final String PLAYLIST_IDENTIFIER = "Audio177987/playlist_513723_552196_177987";
    private static final String TIME_ZERO = "0:00";

    /**
     * The shuffle and repeat keys are stored in the named preferences file returned by getPrefs,
     * while the list index, player state and current track keys go to the activity's own
     * getPreferences file.
     */
    private static final String playlistModePreference = "PLAYLIST_MODE";
    private static final String repeatModePreference = "REPEAT_MODE";
    private static final String listIndexPreference = "listIndex";
    private static final String playerStatePreference = "playerState";
    private static final String currentTrackPreference = "currentTrack";

    /**
     * Background color of the music controls bar, set by applyColors when a background other than
     * -1 is given.
     */
    private int accentColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
     * recreation and compared with the no_track string to decide whether a new title may replace
     * it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started each time the cache service connects, and cancelled in onStop so it does
     * not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew in onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    // Saved state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog shows; it is saved as a
     * parcelable so a fetch in progress counts as pending after recreation, and it is cleared when
     * results arrive, fail or are cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;        // The last HTML displayed for Getting Track Info that didn't have stream metadata
    private boolean playlistExpandable; // Can this particular playlist be expanded?
    /**
     * Set to false in onCreate; when true, the service connection or refreshList starts track 0
     * and then clears it.
     */
    private boolean resumePending;
    /**
     * Set to true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action item only after onCreateOptionsMenu has run with needRefresh true;
     * until then startRefreshSpin records the request in refreshInProgress instead.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;  // Is there a spinning progress bar instead of the refresh button?
    private boolean needRefresh;        // Is there a refresh button?
    boolean showingTrackInfo;           // Is the track info panel visible?
    private Playlist playlist;          // The playlist for this activity
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;    // If playing audio, show pause button, else show play button

    /**
     * Stays -1 in this class; it is passed to DisplayNames.getName to build the fallback share
     * text.
     */
    int playingIndex = -1;
    /**
     * Both pending values are -1 when no ringtone request is under way; they carry a request
     * across the permission dialogs and the write-settings screen and are reset once the request
     * ends.
     */
    private int pendingRequestCode  = -1;   // Pending permission request code
    private int pendingRingtoneType = -1;   // Pending permission request ringtone type
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;                     // Any toast being shown
    /**
     * Default only; applyThemeColor replaces both colors from the toolbar theme or from the color
     * it is given.
     */
    private int activeColor = 0xdfffffff;           // A somewhat transparent white
    private int inactiveColor = 0xdfffffff;         // A somewhat transparent white
    /**
     * bindRequested is set before bindService returns, so an onStart that runs before the
     * connection callback does not bind a second time; onStop clears both flags so the next start
     * binds again.
     */
    private boolean serviceBound        = false;    // Are we connected to the audio service?
    private boolean bindRequested       = false;    // Did we ask to connect to the audio service?
    /**
     * While these three are false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * items and the matching context handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * State the blink runnable applies on its next call; it flips after each call.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; the service
     * connection or refreshList plays it once both the playlist and the service exist, then resets
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines how this activity interacts with the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * We are now connected to the audio service
         *
         * @param name
         * @param service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result may be null, so each
            // later use of audioService below checks for that.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are compared, so the display first reflects whichever list
            // the service had; updateModeIndicators at the end refreshes the mode buttons
            // afterwards.
            updateSeekBar();

            // Blink the current time if we are paused
            if ((audioService != null) && isServicePlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                startBlinking();
            }

            // Compare our list to the service's list, use the service's list if they match but if different, use ours
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                // If the service already holds a non-empty list that isSamePlaylist matches, the
                // activity adopts the service's object so its current index and state show
                // through; if the service holds nothing, it is given the activity's list; a
                // different non-empty list is left playing untouched.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // The start index is reset and auto play turned off, the same pair of
                        // calls made everywhere this activity hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over a pending resume; both flags are cleared here so a
                // later refreshList does not start playback again. If the playlist is still null,
                // neither flag is consumed and refreshList handles them once the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;

                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Update the playlist mode indicators
            updateModeIndicators();
        }

        /**
         * The audio service disconnected
         *
         * @param name
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, and the null checks
            // elsewhere do not detect a dropped connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // As with the player connection, the service comes from the binder's serviceRef.
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The switch to the shared cache file and the merge of this activity's own cache file
            // run first, and the sync task is started only after both calls have returned.
            String fileName = "audio_cache.dat";
            cacheService.switchTo(fileName);
            fileName = "Audio177987_cache.dat";
            cacheService.loadAndMerge(fileName);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177987.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending cache request is dropped along with the connection.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time display
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each call applies blinkVisible and then flips it, so successive calls alternate
                // between showing and hiding the current time; stopBlinking forces it back to
                // visible.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Keeps the seek bar in step with the service while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, in which case the time
                    // text falls back to 0:00.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));

                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime(TIME_ZERO);
                    }

                    // The runnable reschedules itself once a second only while the service reports
                    // playing, so the loop ends on its own when playback stops; onStop also nulls
                    // seekBar, which makes the next run stop at the null check.
                    if (audioService.isPlaying()) seekBar.postDelayed(Audio177987.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The write-settings grant only exists from API 23; on older versions writing settings needs
     * no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true; }

    @Override
    protected final void applyColors(int background, int foreground) {
        // A background of -1 leaves the bar color unchanged; the foreground goes to
        // applyThemeColor, where -1 means the toolbar theme's text color is used.
        if (background != -1) {
            this.accentColor = background;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(pro.holy.bible.king.james.R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(this.accentColor);
        }
        applyThemeColor(foreground);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes come from rows that no longer have a position and are ignored.
        if (index < 0) return;

        playTrack(index);

        Analytics.logEvent("Audio", "Play", "Audio177987");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(pro.holy.bible.king.james.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(pro.holy.bible.king.james.R.string.Audio177987_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Returns whatever the shared helper decides for the "none" key; the activity has no ad
        // setting of its own.
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(pro.holy.bible.king.james.R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(pro.holy.bible.king.james.R.id.contentAdLayout);
        // Ads are loaded here as well as at the end of onCreate.
        AdManager.load();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked state of the playlist mode
        MenuItem item = menu.findItem(pro.holy.bible.king.james.R.id.shuffle_mode);
        // The checked radio items are taken from the saved preferences through getPlaylistMode and
        // getRepeatMode, not from the playlist object, so the menu matches what the indicators
        // show.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                ShuffleMode mode = getPlaylistMode();
                // Only SEQUENTIAL maps to the off item; every other shuffle mode checks the on
                // item.
                int modeId = (mode == ShuffleMode.SEQUENTIAL ? pro.holy.bible.king.james.R.id.shuffle_mode_off : pro.holy.bible.king.james.R.id.shuffle_mode_on);
                item = submenu.findItem(modeId);
                if (item != null) item.setChecked(true);
            }
        }

        // Set the checked state of the repeat mode
        item = menu.findItem(pro.holy.bible.king.james.R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts at the off item, so a repeat mode outside the three cases below still
                // checks off.
                int itemId = pro.holy.bible.king.james.R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = pro.holy.bible.king.james.R.id.repeat_mode_all;
                        break;

                    case OFF:
                        itemId = pro.holy.bible.king.james.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = pro.holy.bible.king.james.R.id.repeat_mode_single;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cases that set processed return true here; the rest, including both shuffle cases,
        // also pass the item to the superclass and return its answer.
        boolean processed = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        int id = item.getItemId();

        switch (id) {
            case pro.holy.bible.king.james.R.id.goto_current_track:
                // This action shows the no-current-track message whatever is playing.
                Toast.makeText(this, pro.holy.bible.king.james.R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case pro.holy.bible.king.james.R.id.refresh:
                {
                    // The scroll position is saved before expanding so refreshList can restore it
                    // when the expanded playlist arrives.
                    saveListIndex();
                    expandPlaylist();

                    // Two events are logged, one labelled with this activity and one with no
                    // label.
                    Analytics.logEvent("Audio", "Refresh", "Audio177987");
                    Analytics.logEvent("Audio", "Refresh", null);

                    processed = true;
                }

                break;

            case pro.holy.bible.king.james.R.id.share:
                {
                    // The share text is built in order of preference: the service's now-playing
                    // text (skipped when empty or equal to the no_track string) followed by the
                    // track URI when the item is shareable, then the label of the activity's
                    // current item, then a name from DisplayNames.
                    String nowPlaying = "";

                    if ((audioService != null) && (audioService.hasTrack())) {
                        String trackLabel;
                        String trackDesc = audioService.getNowPlayingText();

                        if (trackDesc != null && trackDesc.length() > 0 && !trackDesc.equals(getString(pro.holy.bible.king.james.R.string.no_track))) {
                            trackLabel = getString(pro.holy.bible.king.james.R.string.listening_to, trackDesc);
                            nowPlaying += trackLabel;
                        }

                        AudioItem trackItem = audioService.getCurrentItem();
                        if ((trackItem != null) && (trackItem.isShareable())) {
                            // The URI is separated from the description by one space, or stands
                            // alone when there was no description.
                            if (nowPlaying.length() > 0) nowPlaying += " ";
                            nowPlaying += trackItem.uri;
                        }

                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildTrackLabel(playlist.getCurrentItem());
                    }

                    // An empty result after both branches falls back to the listening_to string
                    // formatted with DisplayNames' name for playingIndex.
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(pro.holy.bible.king.james.R.string.listening_to, DisplayNames.getName(this, playingIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);

                    processed = true;
                }

                break;

            case pro.holy.bible.king.james.R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as an intent built from the service's own stop
                    // action and class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;

            case pro.holy.bible.king.james.R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case pro.holy.bible.king.james.R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // The three repeat cases need a playlist; with none, processed stays false and the
            // superclass handles the item.
            case pro.holy.bible.king.james.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;

            case pro.holy.bible.king.james.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;

            case pro.holy.bible.king.james.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;

        } else return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items are added with the track index as the item id and the action as the
        // group id, so id selects the track and the group selects what to do.
        int id = item.getItemId();

        // Items with no id belong to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Setting a sound takes two grants: when settings can already be written this goes
            // straight to the storage permission, otherwise the write-settings dialog runs first
            // and onActivityResult continues. The second argument carries the track index, which
            // reaches setAsRingtone as itemIndex through pendingRingtoneType.
            case 1:     // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SETRING_REQ, id);

                    } else {
                        requestWriteSettingsPermission(SETRING_REQ, id);
                    }
                }

                break;

            case 2:     // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SETNOTE_REQ, id);

                    } else {
                        requestWriteSettingsPermission(SETNOTE_REQ, id);
                    }
                }

                break;

            case 3:     // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SETALARM_REQ, id);

                    } else {
                        requestWriteSettingsPermission(SETALARM_REQ, id);
                    }
                }

                break;

            case 4:     // Share
                if (shareAllowed) {
                    // msgText stays null when the playlist or the item is missing, so the error
                    // toast is shown and no share intent is sent.
                    String msgText = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null) {
                            msgText = buildTrackLabel(trackItem);
                            if (msgText.length() == 0) {
                                String trackDesc = DisplayNames.getName(this, playingIndex);
                                msgText = getString(pro.holy.bible.king.james.R.string.listening_to, trackDesc);
                            }

                        } else {
                            Toast.makeText(this, pro.holy.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (msgText != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msgText);
                        startActivity(intent);
                    }
                }

                break;

            case 6:     // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null) {
                        trackItem.type.isLive();
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // starts the actual fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }

                break;

            case 11:    // Download, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    // Only cacheable tracks that are not live streams can be downloaded.
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code because with flags 0
                        // Android returns an existing PendingIntent that matches on action,
                        // component and request code, keeping its old extras; a new code makes
                        // sure this track's index and title are the ones used.
                        int randomCode = RequestCodes.next();
                        Playlist iPlaylist = playlist;
                        String iTitle = trackItem.title;
                        // The play request names the track by index and the playlist by id and
                        // manager prefix, and carries a second PendingIntent that reloads the
                        // playlist file, all of which the download fires once it completes.
                        Intent intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", id);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (iPlaylist != null) intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", iPlaylist.id);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177987_PlaylistManager.getActionPrefix());

                        if ((iTitle != null) && !iTitle.isEmpty()) {
                            intent.putExtra("pro.holy.bible.king.james.extra.TITLE", iTitle);
                        }

                        Intent loadIntent = Audio177987_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, randomCode, intent, 0);

                        // Without a PendingIntent there is nothing to fire after the download, so
                        // the request is abandoned with an error toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, pro.holy.bible.king.james.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the URI, the autoplay flag and the
                        // play intent as extras.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, pendingIntent);

                        } else {
                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        Analytics.logEvent("Audio", "Play", "Audio177987");
                    }
                }

                break;

            case 12:    // Download without playing
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        // Same two routes as the download-then-play case, with autoplay false in
                        // the intent form.
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);

                        } else {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:    // Cancel download
                // Cancelling needs the bound service; there is no intent fallback for it.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null) cacheService.cancelDownload(trackItem.uri);
                }

                break;

            case 14:
            case 15:
                playTrack(id);
                Analytics.logEvent("Audio", "Play", "Audio177987");
                break;

            case 16:    // Pause
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track, so pausing from another row does nothing.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 17:
                // Same guard as pause, sending the service's stop action instead.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 18:    // Clear last position
                if ((audioService != null) && (playlist != null)) {
                    // When the row is the track loaded in the service, its playback is also moved
                    // back to 0; otherwise only the saved progress in the cache service is reset,
                    // which needs that service to be bound. The list is redrawn only when
                    // something was reset.
                    boolean processed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(id), 0);
                        processed = true;

                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            processed = true;
                        }
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19:    // Remove from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the URI to the cache service.
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);

                        } else {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its guard stopped any
        // action.
        return true;
    }

    /**
     * Set up the activity
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart to register the broadcast receivers, so it is set up first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int resId = pro.holy.bible.king.james.R.string.Audio177987_activity_title;

        // Set the title
        setActivityTitle(resId);

        // Inflate the music controls if present
        ViewStub viewStub = (ViewStub) findViewById(pro.holy.bible.king.james.R.id.music_controls);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout, which
        // applyColors later looks up as the music_controls LinearLayout.
        if (viewStub != null) {
            viewStub.setLayoutResource(pro.holy.bible.king.james.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        // All music control buttons share this activity as their click listener, and onClick tells
        // them apart by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Create options for the recycler view
        recyclerView = (RecyclerView) findViewById(pro.holy.bible.king.james.R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        // Connect a layout manager to the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check for saved state
        boolean trackInfoPending;

        // A track info dialog that was showing, or one whose info was still being fetched, both
        // count as pending; that decides the playlist's maximum age further down.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored title back before the services reconnect.
            if (statusText != null) setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        // See if we got here from a notification
        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Attempt to load the playlist.  It's loaded automatically by a broadcast receiver connected to the
        // playlist manager.
        resumePending = false;

        // When the playlist manager is idle, an expandable playlist is requested from it and
        // arrives later through PlaylistManagerReceiver, while a fixed playlist is built
        // synchronously from the resource arrays and shown at once.
        if (!Audio177987_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, pro.holy.bible.king.james.R.array.Audio177987_track_types, pro.holy.bible.king.james.R.array.Audio177987_track_files);

            if (playlistExpandable) {
                long maxAgeMillis;
                needRefresh = true;

                if (showingTrackInfo || trackInfoPending) {
                    // A max age of 0 is sent while track info is showing or pending, otherwise 24
                    // * 60 * 60 * 1000 = 86,400,000 ms, one day.
                    maxAgeMillis = 0;

                } else maxAgeMillis = 24 * 60 * 60 * 1000;  // 24 hours

                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177987.PlaylistManager.action.LOAD", null, this, Audio177987_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);

            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_IDENTIFIER;
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, pro.holy.bible.king.james.R.array.Audio177987_track_files, pro.holy.bible.king.james.R.array.Audio177987_track_titles, pro.holy.bible.king.james.R.array.Audio177987_track_descriptions, pro.holy.bible.king.james.R.array.Audio177987_track_types);
                // The new playlist takes its shuffle and repeat modes from the saved preferences,
                // not from the resources.
                trackExpander.loadMode = LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }

        } else {
            // The manager is busy, so its broadcast will deliver the playlist; the expandable and
            // refresh flags are only recomputed on a fresh start because the saved state already
            // restored them otherwise.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, pro.holy.bible.king.james.R.array.Audio177987_track_types, pro.holy.bible.king.james.R.array.Audio177987_track_files);
            }

            // Show a refresh progress spin if the playlist manager is expanding this playlist
            if (Audio177987_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the spinner; a plain load in progress does not.
                startRefreshSpin();
            }
        }

        // Route hardware volume controls to the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(pro.holy.bible.king.james.R.id.contentAdLayout);
        AdManager.load();

        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) lastRotation = disp.getRotation();

        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Save the instance state
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is only written when a fetch is pending, so a restore reads null and no fetch
        // is resumed otherwise.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only captured while the dialog is showing; otherwise the key is not
        // written and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.scrollview);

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
        // Saves the pending-spin flag so a spin requested before the menu existed is started once
        // the recreated menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of the five sections is a heading, a divider line and a text
        // view; a section is shown only when its value is non-empty, while the title is always
        // shown and falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.title_text);

                    if (textView != null) {
                        String title = "";
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(pro.holy.bible.king.james.R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.artist_heading);
                    View line = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.album_heading);
                    line = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.year_heading);
                    line = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.description_heading);
                    line = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; it is only restored when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(pro.holy.bible.king.james.R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    // Live items go to StreamInfoTask unless their URI equals lastBadHtml, in
                    // which case the dialog is shown at once with empty metadata; the return skips
                    // the file-based path below.
                    AudioItem trackItem = pendingTrackItem;

                    if (trackItem != null) {
                        if (trackItem.type.isLive()) {
                            if (isNewHtml(trackItem.uri)) {
                                pendingTrackItem = trackItem;
                                Audio177987TrackLoadListener postProcessor = new Audio177987TrackLoadListener(this, trackItem);
                                StreamInfoTask infoTask = new StreamInfoTask(postProcessor);
                                trackInfoTask = infoTask;
                                infoTask.execute(new String[]{trackItem.uri});

                            } else {
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }

                            return;
                        }

                        // Non-live items are read by TrackInfoTask: a remote URI is passed as a
                        // string, an asset is opened as a file descriptor.
                        pendingTrackItem = trackItem;
                        TrackInfoListener postProcessor = new Audio177987TrackInfoListener(this, trackItem);

                        if (!trackItem.isAsset()) {
                            TrackInfoTask infoTask = new TrackInfoTask(postProcessor);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{trackItem.uri});

                        } else {
                            TrackInfoTask infoTask = new TrackInfoTask(postProcessor);
                            trackInfoTask = infoTask;

                            try {
                                AssetFileDescriptor afd;
                                String filename = trackItem.uri;
                                // An asset path is prefixed with the playlist folder when one is
                                // set; for example a folder "audio" and a URI "a.mp3" open
                                // "audio/a.mp3".
                                String foldername = playlist != null ? playlist.folder : null;

                                if ((foldername != null) && !("".equals(foldername))) {
                                    filename = foldername +  "/" + filename;
                                }

                                afd = getAssets().openFd(filename);
                                infoTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback is posted to the handler so it runs after this
                                // callback returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) handler.post(new Audio177987ShowInfoFallback(this, trackItem));
                            }
                        }

                    } else {
                        // With no pending item there is nothing to fetch; an error toast is posted
                        // and the failure logged.
                        if (handler != null) handler.post(new Audio177987ErrorToast(this));

                        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Handle pausing of the activity
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are saved on every pause so refreshList can
        // restore them.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Handle resuming of the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handle stopping the activity
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if ((playlistExpandable) && (!Audio177987_PlaylistManager.isSavingOrExpanding(this))) savePlaylist();
        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops its loop and skips its adapter update.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If the audio service was running in the background, try to disconnect
        if ((serviceBound)) {
            // bindRequested is cleared with the binding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // If we were receiving broadcasts, stop
        if (audioServiceReceiver != null) {
            // Each receiver registered in onStart is unregistered here and its field nulled, so
            // onStart registers a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the views makes setTrackTitle and updateSeekBar look them up again; the null
        // seekBar also stops progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshSpin();
    }

    /**
     * Do any cleanup on destruction
     */
    @Override
    protected void onDestroy() {
        // A track info fetch in progress is cancelled so it does not report back to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Start the refresh spin, or remember to start it once the menu item exists
     */
    private void startRefreshSpin() {
        // The spin is shown by expanding the refresh action view; without the menu item the
        // request is remembered in refreshInProgress, and onCreateOptionsMenu calls this again
        // once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;

        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Stop the refresh spin, if any
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            // Collapsing restores the refresh button, and the pending flag is cleared in both
            // cases.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Create the activity's options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(pro.holy.bible.king.james.R.menu.audio_list_options_menu, menu);

        // If enabled, set up the share item as an always visible action item
        if (showShareAction) {
            MenuItem item = menu.findItem(pro.holy.bible.king.james.R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(pro.holy.bible.king.james.R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(pro.holy.bible.king.james.R.id.share);
        }

        // The refresh item exists only for an expandable playlist; keeping it in refreshMenuItem
        // lets the spin methods act on it.
        if (needRefresh) {
            // If enabled, assign a valid refresh menu item
            refreshMenuItem = menu.findItem(pro.holy.bible.king.james.R.id.refresh);

            // Enable the refresh spin if there is a refresh in progress
            if (refreshInProgress) startRefreshSpin();

        } else {
            // Remove the refresh menu item
            refreshMenuItem = null;
            menu.removeItem(pro.holy.bible.king.james.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Connect to / reconnect with the audio service
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // START with BIND_AUTO_CREATE creates the audio service if it is not running; the
        // connection callback completes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in the connection callback, so this binds whenever that
        // callback has not yet run.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If we aren't receiving broadcasts, start
        if (audioServiceReceiver == null) {
            // The audio receiver takes five service broadcasts through the local broadcast
            // manager, so only this app's broadcasts reach it.
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results for this activity's playlist all arrive through this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle state until the audio service connects, since audioService may still be
        // null here.
        updateSeekBar();
    }

    /**
     * Handle returning from another activity
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a grant lets the pending ringtone request go
        // on to the storage permission step; a refusal drops the pending request.
        if (requestCode == RC_FILE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle restarting of the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed on restart only for an expandable playlist.
        if (playlistExpandable) AdManager.resume();
    }

    /**
     * Handle restoring the activity's instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Implement custom non-configuration instance
     *
     * @return
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing a different playlist, so another
            // screen's playback does not change these controls.
            if (!isServicePlaylist()) return;

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                PlaybackState playbackState = PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    case Preparing:
                        // Preparing counts as playing for the buttons and resets the seek bar and
                        // time to zero.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        // Activate the correct pause / play button
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the display
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime(TIME_ZERO);
                        break;

                    case Stopped:
                        // The player has stopped, reset the display
                        resetSeekBar();

                        // Activate the correct pause / play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Update the title
                        if ((statusText != null) && (!statusText.equals(getString(pro.holy.bible.king.james.R.string.no_track)))) setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();

                        // Activate the correct pause / play button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Activate the correct pause / play button
                        updatePlayPauseButtons(false);
                        // Pause swaps in the play button and starts blinking the current time.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the position indicator if we have a recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string; a non-empty one is blanked when the
                // service is stopped and the title is not already no_track, so a stopped player
                // shows no stale title.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(pro.holy.bible.king.james.R.string.no_track)))) nowPlaying = "";

                } else nowPlaying = getString(pro.holy.bible.king.james.R.string.no_track);

                setTrackTitle(nowPlaying);

            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                // An error message replaces the track title.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Find out if the activity's playlist and the audio service's are the same
                boolean sync = false;

                // Whether to hand the new list to the service is decided before the playlist field
                // changes, by comparing the service's list with the old activity list; a service
                // with no list also counts as a match.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) sync = true;

                // Save current modes
                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getPlaylistMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio177987_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore current modes
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    // syncServicePlaylist copies the service's current item and state when they
                    // match; the playlist is then saved so the file reflects the restored modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // The default playlist is loaded, make sure the player is using it
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed so it reflects whether the service is on the newly
                    // loaded list.
                    updateSeekBar();

                    // Blink the current time if we are paused
                    if ((audioService != null) && isServicePlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the primary playlist
                expandPlaylist();

            } else if ("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Find out if the activity's playlist and the audio service's are the same
                boolean sync = false;

                // Handled like a load, except that it is not saved here and the refresh spin stops
                // whether or not a playlist came back.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) sync = true;

                // Save current modes
                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getPlaylistMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio177987_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore current modes
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The default playlist is loaded, make sure the player is using it
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpin();

            } else if ("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("pro.holy.bible.king.james.Audio177987.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");

                if (code != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; only an expansion
                    // error stops the spin.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Get the display name of a ringtone type
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Turns a RingtoneManager type into its display name for the error toasts; any other type
        // throws.
        int resId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = pro.holy.bible.king.james.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = pro.holy.bible.king.james.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = pro.holy.bible.king.james.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (getString(resId));
    }

    /**
     * Have the selected item set as a system ringtone, notification or alarm sound
     *
     * @param itemIndex
     * @param setWhatInt
     */
    private void setAsRingtone(int itemIndex, int setWhatInt) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing is sent.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(pro.holy.bible.king.james.R.string.unable_to_set_no_external_storage, ringtoneTypeName(setWhatInt)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem trackItem = null;
            // An invalid index leaves trackItem null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(itemIndex)) trackItem = playlist.getItem(itemIndex);

            if (trackItem != null) {
                // Live streams cannot be set as sounds, and a ringtone is refused on a device with
                // no phone.
                if (trackItem.type.isLive()) {
                    // We don't support setting streaming media as ringtones
                    Toast.makeText(this, getString(pro.holy.bible.king.james.R.string.unable_to_set_live_stream, ringtoneTypeName(setWhatInt)), Toast.LENGTH_LONG).show();
                    return;

                } else if (!isPhone() && (setWhatInt == RingtoneManager.TYPE_RINGTONE)) {
                    // The device has no phone
                    Toast.makeText(this, pro.holy.bible.king.james.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder for asset paths, and
                // the sound type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", setWhatInt);
                startService(intent);

            } else {
                Toast.makeText(this, pro.holy.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle onClick events for the music controls
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == pro.holy.bible.king.james.R.id.play) {
            if (audioService != null) {
                // Play hands the activity's list to the service and asks for its current index, or
                // 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.logEvent("Audio", "Play", "Audio177987");
            }

        } else if (id == pro.holy.bible.king.james.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == pro.holy.bible.king.james.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == pro.holy.bible.king.james.R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local list's current index moves and the rows redraw, and nothing starts
            // playing.
            if (isServicePlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else Toast.makeText(this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == pro.holy.bible.king.james.R.id.next) {
            if (isServicePlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else Toast.makeText(this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == pro.holy.bible.king.james.R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and the toast describes the mode just turned
            // on.
            ShuffleMode mode = getPlaylistMode();
            String toastMessage;

            if (mode == ShuffleMode.SEQUENTIAL) {
                toastMessage = getString(pro.holy.bible.king.james.R.string.audio_shuffle_is_on);
                mode = ShuffleMode.SHUFFLE;

            } else {
                toastMessage = getString(pro.holy.bible.king.james.R.string.audio_shuffle_is_off);
                mode = ShuffleMode.SEQUENTIAL;
            }

            setPlaylistMode(mode, toastMessage);

        } else if (id == pro.holy.bible.king.james.R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            RepeatMode mode = getRepeatMode();
            String toastMessage;

            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    toastMessage = getString(pro.holy.bible.king.james.R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    toastMessage = getString(pro.holy.bible.king.james.R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    toastMessage = getString(pro.holy.bible.king.james.R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(mode, toastMessage);
        }
    }

    /**
     * Handle a long click from a list item
     *
     * @param menu
     * @param index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each item is added with the action in the group id and the track index in the item id,
        // which onContextItemSelected reads back; the ringtone item also needs a phone.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is only offered when the item exists.
                menu.add(6, index, 0, pro.holy.bible.king.james.R.string.audio_context_menu_track_info); // Track info

            } else {
                menu.setHeaderTitle(pro.holy.bible.king.james.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) menu.add(1, index, 0, pro.holy.bible.king.james.R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, index, 0, pro.holy.bible.king.james.R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, index, 0, pro.holy.bible.king.james.R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, index, 0, pro.holy.bible.king.james.R.string.audio_context_menu_share); // Share song title
        }
    }

    /**
     * Connect to the activity's list view.  Connect a new adapter if one is needed.  Pass any ListView item selection
     * to the audio service.
     */
    private void refreshList() {
        // The adapter is created once and afterwards only handed the new playlist, so the list
        // keeps its view state.
        if (recyclerView != null) {
            // Add the adapter to the recycler view
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, pro.holy.bible.king.james.R.layout.audio_list_row_audio177987));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore the listview scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // Scrolls back to the first fully visible row saved by saveListIndex, or row 0 if
                // none was saved.
                int itemIndex = prefs.getInt(listIndexPreference, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(itemIndex);
            }

            // If a specific track was requested, play it
            if ((playlist != null) && (audioService != null)) {
                // The requested track is played only when the service is stopped, or paused on a
                // different playlist, so playback that is running or paused on this list is left
                // alone; the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else if (resumePending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch))) {
                        playTrack(0);
                    }
                }

                // The resume flag is cleared only once both the playlist and the service exist.
                resumePending = false;
            }
        }
    }

    /**
     * Expand the contents of the primary podcast playlist
     */
    private void expandPlaylist() {
        // The manager is given an empty target playlist with this activity's key and modes through
        // setLoadedPlaylist, plus the resource ids to fill it from; the result comes back as an
        // EXPANDED broadcast.
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177987_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_IDENTIFIER;
        playlistExpander.loadMode = LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // Hand the target playlist to the playlist manager
        Playlist targetPlaylist = playlistExpander.build();
        Audio177987_PlaylistManager.setLoadedPlaylist(targetPlaylist);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", pro.holy.bible.king.james.R.array.Audio177987_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", pro.holy.bible.king.james.R.array.Audio177987_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", pro.holy.bible.king.james.R.array.Audio177987_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", pro.holy.bible.king.james.R.array.Audio177987_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpin();
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the service's current item where possible
     *
     * @param loadedPlaylist
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service holds a playlist that isSamePlaylist matches but is a different object,
        // the loaded list is pointed at the service's current track before the handover; a
        // non-matching list makes the method return without touching the service.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (servicePlaylist != loadedPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) return;

                    // The playlist was expanded, try to keep playing the same item
                    int index = servicePlaylist.getCurrentIndex();

                    // The same index is kept while it still holds the service's current item;
                    // otherwise the item is searched by identity, then by URI. For example, if the
                    // service is on index 3 and the expansion inserted a track at 0, the item is
                    // found at 4 and that becomes the current index.
                    if ((index == -1) || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) index = loadedPlaylist.indexOfUri(currentItem.uri);

                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end, leaves the loaded list's current index
                    // as it was.
                    if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
                }

                // The loaded list takes the service's playback state so the rows show it.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Link the several player controls to the visible indicator
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.indicator_shuffle);
        // SHUFFLE uses the active color, SEQUENTIAL resets the icon and uses the inactive color,
        // and any other mode is shown as inactive.
        int itemColor = 0xdfffffff;

        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    itemColor = activeColor;
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_shuffle_black_24dp));
                    itemColor = inactiveColor;
                    break;

                default:
                    itemColor = inactiveColor;
                    imageButton.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the playlist shuffle mode
     *
     * @param shuffleMode
     * @param toastMessage
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
        // The activity's list is reshuffled on every switch to SHUFFLE; the service's list is
        // reshuffled only when its order differs from the activity's, so a list they share is not
        // shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();

                } else servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // commit writes the preference synchronously before the toast appears.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(playlistModePreference, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator buttons show a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Link the several player controls to the visible indicator
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK use the active color with their own icons, OFF the inactive
        // color; an unknown mode is drawn inactive.
        ImageView imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.indicator_repeat);
        int itemColor = 0xdfffffff;

        if (imageView == null) return;

        switch (repeatMode) {
            case ALL_TRACKS:
                itemColor = activeColor;
                imageView.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, pro.holy.bible.king.james.R.attr.colorPrimary));
                break;

            case ONE_TRACK:
                itemColor = activeColor;
                imageView.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_one_black_24dp));
                break;

            case OFF:
                itemColor = inactiveColor;
                imageView.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_black_24dp));
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the playlist repeat mode
     *
     * @param repeatMode
     * @param toastMessage
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the activity's list, the indicator and the preferences.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(repeatModePreference, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Update the shuffle and repeat indicators from the saved modes
     */
    private void updateModeIndicators() {
        // Indicators are driven by the saved preferences, not by either playlist object.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Display play or pause button according to the service's current playback state
     *
     * @param enable
     */
    private void updatePlayPauseButtons(boolean enable) {
        // Passing true shows pause only when the service holds this playlist, so exactly one of
        // play and pause is visible.
        boolean audioIsPlaying = (enable) ? isServicePlaylist() : false;

        if (playButton == null) playButton = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.play);

        if (playButton != null) {
            if (audioIsPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(pro.holy.bible.king.james.R.id.pause);

        if (pauseButton != null) {
            if (audioIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reset the seek bar and current time display
     */
    private void resetSeekBar() {
        // Clears the progress and time text without touching the total time or buttons.
        if (seekBar == null) seekBar = (SeekBar) findViewById(pro.holy.bible.king.james.R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime(TIME_ZERO);
    }

    /**
     * Update the seek bar so that it displays the same values as the service
     */
    private void updateSeekBar() {
        String timeString;
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(pro.holy.bible.king.james.R.id.seekbar);
        if (seekBar == null) return;

        // Without a service or with another playlist in the service, the controls show an idle,
        // disabled state with the no_track title.
        if ((audioService == null) || (!isServicePlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime(TIME_ZERO);
            setTotalTime(TIME_ZERO);
            setTrackTitle(getString(pro.holy.bible.king.james.R.string.no_track));
            stopBlinking();

            // Update the position indicator if we have a recycler view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The maximum is the track duration, so progress values are positions in the same
            // units.
            seekBar.setMax(audioService.getDuration());

            // The title is only replaced when none is showing yet or it is the no_track text, so
            // an error message set by a broadcast stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(pro.holy.bible.king.james.R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                timeString = TimeFormat.format(pos);

            } else {
                seekBar.setProgress(0);
                timeString = TIME_ZERO;
            }

            // Set the current time display
            setCurrentTime(timeString);

            // Set the total time display
            pos = audioService.getDuration();

            if (pos != -1) {
                timeString = TimeFormat.format(pos);

            } else {
                timeString = TIME_ZERO;
            }

            setTotalTime(timeString);

            // Start the seekbar updater
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);

        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call; only user drags seek, and only when the service
        // holds this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlaylist()) audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Activate the correct play / pause button
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Return true if the audio service is using this activity's playlist
     *
     * @return
     */
    private boolean isServicePlaylist() {
        // False when the service, the activity's list or their match is missing.
        boolean rtnVal = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                rtnVal = playlist.isSamePlaylist(servicePlaylist);
            }
        }

        return (rtnVal);
    }

    /**
     * Hand the playlist to the service, then start playing the selected track
     *
     * @param trackIndex
     */
    private void playTrack(int trackIndex) {
        // The current index is set first; if the adapter has no item at that index or the service
        // is not connected, nothing starts.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null) trackItem = adapter.getItem(trackIndex);

        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Starting for the first time?  Connect.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Build a track string that includes title, artist, album and year information
     *
     * @param trackItem
     * @return
     */
    private String buildTrackLabel(AudioItem trackItem) {
        // The label is the title plus any of artist, album and year in parentheses, then the URI
        // when shareable. For example, title "Genesis 1", no artist, album "KJV" and year "1611"
        // give "Genesis 1 (KJV, 1611)".
        String trackLabel = "";

        if (trackItem != null) {
            if ((trackItem.title != null) && (trackItem.title.length() > 0)) {
                String iArtist = trackItem.artist;
                String iAlbum = trackItem.album;
                String iYear = trackItem.year;
                boolean artistSpecified = ((iArtist != null) && (iArtist.length() > 0));
                boolean albumSpecified = ((iAlbum != null) && (iAlbum.length() > 0));
                boolean yearSpecified = ((iYear != null) && (iYear.length() > 0));
                trackLabel = trackItem.title;

                if (artistSpecified || albumSpecified || yearSpecified) {
                    trackLabel += " (";

                    if (artistSpecified) {
                        trackLabel += iArtist;
                        if (albumSpecified) trackLabel += ", " + iAlbum;
                        if (yearSpecified) trackLabel += ", " + iYear;

                    } else if (albumSpecified) {
                        trackLabel += iAlbum;
                        if (yearSpecified) trackLabel += ", " + iYear;

                    } else if (yearSpecified) trackLabel += iYear;
                    trackLabel += ")";
                }

                if (trackItem.isShareable()) {
                    if (trackLabel.length() > 0) trackLabel += " ";
                    trackLabel += trackItem.uri;
                }

            } else {
                // With no title, the URI alone is used.
                String iPath = trackItem.uri;

                if ((iPath != null) && (iPath.length() > 0)) trackLabel = trackItem.uri;
            }
        }

        // Every result, even an empty label, is wrapped in the listening_to string.
        return (getString(pro.holy.bible.king.james.R.string.listening_to, trackLabel));
    }

    /**
     * Start blinking the current time display
     */
    private void startBlinking() {
        if (blinkHelper != null) blinkHelper.start();
    }

    /**
     * Stop the blink animation and show the current time
     */
    private void stopBlinking() {
        // Stopping needs the time view; until setCurrentTime has looked it up, this does nothing.
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apply the specified color to the music controls
     *
     * @param color
     */
    private void applyThemeColor(int color) {
        // -1 takes the primary text color of the toolbar theme; with no toolbar theme, activeColor
        // keeps its previous value.
        if (color == -1) {
            // Nothing set, use the toolbar theme if there is one
            int attribute = ThemeUtils.getAttrResourceId(this, pro.holy.bible.king.james.R.attr.toolbar_theme);

            if (attribute != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attribute));
                activeColor = color;
            }

        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme exists.
        inactiveColor = activeColor;

        // Change the shuffle and repeat rendering based on the appearance of the toolbar
        int attribute = ThemeUtils.getAttrResourceId(this, pro.holy.bible.king.james.R.attr.toolbar_theme);

        if (attribute != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attribute), activeColor);
        }

        // Change the renderer colors for the music buttons
        ImageView imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.play);
        // Play, pause, previous, next and both time and title texts use the active color; shuffle
        // and repeat start inactive until updateModeIndicators sets them.
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(pro.holy.bible.king.james.R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(pro.holy.bible.king.james.R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(pro.holy.bible.king.james.R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(pro.holy.bible.king.james.R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Set the track title
     *
     * @param title
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the title view is missing, so the text is saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(pro.holy.bible.king.james.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set the current time text
     *
     * @param time
     */
    private void setCurrentTime(String time) {
        // The view is looked up on first use and cached afterwards.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(pro.holy.bible.king.james.R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Set the total time text
     *
     * @param time
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(pro.holy.bible.king.james.R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private SharedPreferences getPrefs() {
        // Named file holding the shuffle and repeat modes, separate from the per-activity
        // getPreferences file.
        return (getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE));
    }

    private RepeatMode getRepeatMode() {
        // With preferences present the mode comes from the stored name, OFF by default, and
        // valueOf throws on an unknown name; the playlist, service or OFF fallbacks apply only
        // when no preferences object is returned.
        RepeatMode rtnMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString(repeatModePreference, RepeatMode.OFF.name());
            rtnMode = RepeatMode.valueOf(mode);
        }

        if (rtnMode == null) {
            if (playlist != null) {
                rtnMode = playlist.repeatMode;

            } else if (audioService != null) {
                rtnMode = audioService.getRepeatMode();

            } else {
                rtnMode = RepeatMode.OFF;
            }
        }

        return (rtnMode);
    }

    private ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
        ShuffleMode rtnMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString(playlistModePreference, ShuffleMode.SEQUENTIAL.name());
            rtnMode = ShuffleMode.valueOf(mode);
        }

        if (rtnMode == null) {
            if (playlist != null) {
                rtnMode = playlist.shuffleMode;

            } else if (audioService != null) {
                rtnMode = audioService.getShuffleMode();

            } else {
                rtnMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return (rtnMode);
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // The first completely visible row is saved, or 0 when none is fully visible; the
            // player state and current index are saved with it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(listIndexPreference, firstVisibleItem);

                    if (playlist != null) {
                        editor.putString(playerStatePreference, playlist.playerState.name());
                        int currentItem = playlist.getCurrentIndex();
                        editor.putInt(currentTrackPreference, currentItem);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Handle permission request results
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingRingtoneType holds the track index here, which setAsRingtone receives as
        // itemIndex; the pending values are reset whatever the result.
        switch (requestCode) {
            case SETRING_REQ:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

            case SETNOTE_REQ:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

            case SETALARM_REQ:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Ask the user for permission to write to external storage
     *
     * @param requestCode
     * @param ringtoneType
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        // The request is remembered first so the rationale dialog and the permission result can
        // find it.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // When storage permission is missing and a rationale is due, a dialog explains it and the
        // positive button makes the request; otherwise the request is made directly.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request the storage permission if it hasn't yet been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog to inform the user if they had previously denied permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177987.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String message = getString(pro.holy.bible.king.james.R.string.file_save_permission_request);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, listener)
                        .setOnCancelListener(cancelListener);

                builder.create().show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // With permission already granted, the sound is set at once, choosing the type by the
            // literal request codes, and the pending values are reset.
            switch (requestCode) {
                case 1:   setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                          break;

                case 2:   setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                          break;

                case 3:   setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                          break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Ask the user for permission to modify system settings
     *
     * @param requestCode
     * @param ringtoneType
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // The dialog's positive button opens the system screen that lets this package write
        // settings; onActivityResult handles the return under RC_FILE.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Show a dialog to ask the user for permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(writeSettingsIntent, RC_FILE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        String message = getString(pro.holy.bible.king.james.R.string.write_settings_permission_request);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void savePlaylist() {
        // The playlist is handed over through setLoadedPlaylist before the SAVE intent is sent,
        // since the intent carries only the file name.
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177987.PlaylistManager.action.SAVE", null, this, Audio177987_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio177987_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Determine whether the current device has a phone
     *
     * @return
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone.
        if (telephonyManager == null) return (true);

        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Show a brief, non-modal message
     *
     * @param message
     */
    private void showToast(String message) {
        // Empty messages are skipped; others reuse the single toast.
        if ((message != null) && (message.length() > 0)) {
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
     * Return true if the specified URI is not the last one that had no stream metadata
     *
     * @param htmlUri
     * @return
     */
    private boolean isNewHtml(String htmlUri) {
        // A null URI counts as not new.
        return ((htmlUri != null) && (!htmlUri.equals(lastBadHtml)));
    }

    /**
     * Return true if the cached file for the specified path exists
     *
     * @param path
     * @return
     */
    private boolean cacheFileExists(String path) {
        // Needs a bound cache service and a non-empty path; the file path comes from that service.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Displays a dialog box with a suitable message
     *
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is reinflated each time the dialog is built; both OK and cancel mark
                // the track info as closed.
                trackInfoView = LayoutInflater.from(this).inflate(pro.holy.bible.king.james.R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(pro.holy.bible.king.james.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                return (builder.create());

            case DIALOG_TRACK_INFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(pro.holy.bible.king.james.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, clears the pending item and removes the dialog so a
                // later show builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return (progressDialog);

            default:
                return (super.onCreateDialog(id));
        }
    }

    void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        // The fetch state is cleared at once, and the dialog work is posted to the main thread's
        // handler.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String trackLabel;
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Build the Shoutcast information string
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String delim = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) trackLabel = trackItem.title + delim + delim + metadata.getSongTitle();
                        else trackLabel = trackItem.title;
                        String status = getString(metadata.status != 0 ? pro.holy.bible.king.james.R.string.metadata_status_online : pro.holy.bible.king.james.R.string.metadata_status_offline);
                        String shoutcastString = status + delim + getString(pro.holy.bible.king.james.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim + getString(pro.holy.bible.king.james.R.string.metadata_peak_listeners, metadata.peakListeners) + delim + getString(pro.holy.bible.king.james.R.string.metadata_max_listeners, metadata.maxListeners) + delim + getString(pro.holy.bible.king.james.R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoTitle = trackLabel;
                        trackInfoShoutcast = shoutcastString;

                    } else {
                        trackLabel = trackItem.title;
                        trackInfoTitle = trackLabel;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those sections are hidden and only
                    // title, stream info and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String eventLabel = "";
                    String eventCategory = "Show Track Info";

                    // The event label depends on whether the URI differs from lastBadHtml.
                    if (isNewHtml(trackItem.uri)) {
                        eventLabel = "Valid 7.html";

                    } else {
                        eventLabel = "Invalid 7.html";
                    }

                    Analytics.logEvent("Audio", eventCategory, eventLabel);
                }
            });
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the cached files and the player
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177987 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // In the background, each playlist item with a cache entry is checked against the
            // disk: an entry marked downloaded with no file is unmarked, and one in the DOWNLOADED
            // state is marked downloaded or reset to NONE depending on whether the file exists.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Queued downloads start only on Wi-Fi.
                boolean downloadAllowed = NetworkUtils.isWifiConnected();

                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used so no row
                    // counts as current.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A track marked downloaded whose file is gone is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    if (!activity.cacheFileExists(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);

                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                // A queued track starts downloading if cacheable and not live; a
                                // track left in PLAYING or STREAMING that is no longer current in
                                // this playlist is set to STOPPED.
                                if (downloadAllowed && (state == CacheState.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }

                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!playlistsMatch || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistsMatch && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no service, only the downloaded-file checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!activity.cacheFileExists(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);

                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and some entry changed.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
