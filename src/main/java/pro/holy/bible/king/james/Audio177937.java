/*
 * Plays a list of audio tracks: it shows them in a RecyclerView above a bar of play, pause,
 * previous, next, shuffle and repeat controls. Playback runs in AudioService and downloaded copies
 * are tracked by AudioCacheService, and the activity binds to both in onStart and unbinds in
 * onStop. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio177937_PlaylistManager. That service replies with local broadcasts, as AudioService does
 * for state, position and title changes, and those replies update the list and the controls. Both
 * sides keep the playlist in step through setPlaylist, and repeat and shuffle modes are stored in
 * shared preferences. Track-info dialogs, permission prompts and a background cache-state sync
 * make up the rest.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so all of those events come back into the
 * methods below.
 */
public class Audio177937 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog under DIALOG_GETTING_TRACK_INFO starts the metadata fetch when it is
     * prepared, and DIALOG_TRACK_INFO then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity because it is static. It is only consulted in
     * shouldShowAds.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheRequest serviceHandle;
    /**
     * serviceBound is set by playerConnection on connect and cleared on disconnect or in onStop.
     * bindingPending is set just before each bindService call and cleared only in onStop, so
     * onStart does not start a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindingPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created each time the cache service connects and cancelled in onStop. Its loop checks
     * isCancelled between tracks, so cancelling ends it early.
     */
    private Audio177937.CacheSyncTask cacheSyncTask;
    /**
     * True when the track resource arrays make Playlist.isExpandable report true. It chooses
     * between the manager-service load path and the direct resource build in onCreate, and it
     * decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps or removes the refresh menu item. refreshAnimating records that the
     * refresh spinner should run when the menu item could not be expanded yet, so
     * onCreateOptionsMenu can start it later. Both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Auto-play requests: autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack"
     * extra, with -1 meaning none, and pendingAutoPlay asks for track 0. Whichever of
     * playerConnection or refreshList first has both a playlist and a service consumes them.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;
    private int controlsBackgroundColor;
    /**
     * Tint defaults used until applyThemeColors resolves colours from the toolbar theme.
     * primaryTint colours the main buttons, the texts and any active mode indicator. secondaryTint
     * colours inactive shuffle and repeat indicators.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private int displayRotation = -1;
    /**
     * Feature switches that gate both the context-menu entries and the matching actions in
     * onContextItemSelected. With these values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the action bar with an icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * The state the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is being created, so it posts to the main thread. Track-info
     * callbacks go through it to show and remove dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * True while the track-info dialog is open. It is saved and restored across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable so a recreated activity
     * knows a fetch was in progress, and it is cleared when the result is shown or the fetch fails
     * or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with a live stream's URI in isNewBadHtml; when they are equal, the stream query is
     * skipped. Declared volatile so a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;

    // Track Info dialog
    String trackInfoTitle;
    /**
     * Filled by fillTrackInfo or by the track-info listener, shown by onPrepareDialog and kept
     * across recreation in the saved state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Passed to DisplayNames.getName to build the fallback share text when no track description is
     * available.
     */
    int selectedTrack = -1;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent. Several
     * handlers compare it with the no_track string to decide whether to overwrite or blank the
     * title.
     */
    private String statusText;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The sound request type (1 ringtone, 2 notification, 3 alarm) and the track index waiting on
     * a permission prompt or the system write-settings screen. -1 means nothing is pending; every
     * end of the permission flow resets both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Receives the AudioService instance. Once connected it reconciles the local and service
     * playlists, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The result of serviceRef.get() can be null, which is why audioService is
            // null-checked below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation, so they first reflect
            // whatever the service is already doing.
            refreshPlaybackUi();
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused){
                startBlinking();
            }

            // Reconciliation rules. If the service holds a non-empty playlist with the same
            // identity, the activity adopts the service's instance so both share one object, with
            // its current index and order. If the service's playlist is null or empty, the service
            // gets ours. A different non-empty playlist in the service is left alone.
            if(playlist != null && audioService != null){
                Playlist svcPlaylist = audioService.getPlaylist();

                if(svcPlaylist != null && svcPlaylist.size() != 0){
                    if(playlist.isSamePlaylist(svcPlaylist)){
                        playlist = svcPlaylist;
                        // Every hand-off to the service resets startIndex to 0 and turns its
                        // auto-play off, so a hand-off never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                }else{
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over the generic pendingAutoPlay request. Both are
                // cleared after one use, so a later reconnect does not play again.
                if(autoPlayTrackIndex >= 0){
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }else if(pendingAutoPlay){
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared "audio_cache.dat" and merged with this
     * activity's own cache file. Only after that does CacheSyncTask start, so the sync sees the
     * merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio177937_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177937.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache service's methods are still reached through audioCacheService; only the
            // flags change here.
            cacheServiceBound = false;
            serviceHandle = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the current-time view has been looked up by
            // setCurrentTimeText. Each tick flips visibility, so with a steady tick rate the time
            // text flashes on and off.
            if(timeCurrentView != null){
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second. It reschedules itself only while isPlaying is true,
     * so pausing or stopping ends the loop. A position of -1 means the position is unknown; the
     * time text then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null){
                int pos = audioService.getPosition();
                if(pos != -1){
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }else{
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177937_activity_title);

        // The controls layout is inflated into the stub's place. Passing View.NO_ID keeps the id
        // declared in the inflated layout, which applyColors later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) stub.setVisibility(View.GONE);
        }

        // Set up button click listeners

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Missing buttons are tolerated, since each listener is attached only if findViewById
        // found the view.
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Unlike the buttons, the RecyclerView is not null-checked, so the content layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasOldTrackInfo;

        if(savedInstanceState != null){ // re-created after memory reap or orientation change
            // hasOldTrackInfo is true when the track-info dialog was open or a fetch was in
            // progress before recreation. It forces a fresh playlist load below by setting the
            // cache age to 0.
            hasOldTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasOldTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) hasOldTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text (for example an error message) rather than waiting for the
            // service to send it again.
            if(statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }else{
            hasOldTrackInfo = false;
        }
        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the launch's
        // auto-play request.
        if(intent != null && savedInstanceState == null){
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The generic auto-play request always starts off; only an explicit AutoPlayTrack index
        // can trigger playback after creation.
        pendingAutoPlay = false;

        // If the manager is not already loading: an expandable playlist is requested
        // asynchronously with a LOAD intent, and the answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. A non-expandable playlist is built synchronously from the resource
        // arrays and shown straight away.
        if(!Audio177937_PlaylistManager.isLoading(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177937_track_types,
                    R.array.Audio177937_track_files);

            if(playlistExpandable){
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day. For example, a saved playlist file
                // written two days ago is too old under the one-day limit, while with a value of 0
                // any saved copy is too old.
                long maxCacheAge = !showingTrackInfo && !hasOldTrackInfo ? 86400000L : 0L;
                final Intent msgIntent = new Intent("pro.holy.bible.king.james.Audio177937.PlaylistManager.action.LOAD", null, this, Audio177937_PlaylistManager.class);
                msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177937_playlist.json");
                msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
                startService(msgIntent);
            } else{
                // The builder is keyed so the playlist's identity is stable, and it takes the
                // shuffle and repeat modes stored in preferences. Setting ownerClassName ties the
                // playlist to this activity class.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio177937/playlist_513723_552196_177937";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio177937_track_files,
                        R.array.Audio177937_track_titles, R.array.Audio177937_track_descriptions,
                        R.array.Audio177937_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }else{
            // A load is already running, for example after a rotation. On a fresh start the flags
            // are recomputed; otherwise the values restored from the bundle are kept. The spinner
            // is restarted until the manager broadcasts a result.
            if(savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177937_track_types, R.array.Audio177937_track_files);
            if(Audio177937_PlaylistManager.isLoading(this)) startRefreshAnimation();
        }

        // Allow volume to be controlled using volume keys even when not playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        // The rotation is recorded from the default display; a missing display leaves it at -1.
        final Display dpy = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(dpy != null) displayRotation = dpy.getRotation();
        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    // -1 takes the text color from the toolbar theme
    private void applyThemeColors(int primaryColor) {
        // primaryTint is replaced only when the toolbar theme attribute resolves. If it does not,
        // the tint from the previous call (or the field default) stays.
        if(primaryColor == -1){
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0){
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryTint = primaryColor;
            }
        }else{
            primaryTint = primaryColor;
        }
        // The secondary tint starts as the primary one and is then derived from the toolbar theme,
        // with primaryTint passed in as the base colour.
        secondaryTint = primaryTint;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0){
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }

        // The play, pause, previous and next icons and the three text views get the primary tint.
        // Shuffle and repeat get the secondary tint here, but the indicator update methods retint
        // them for active modes.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) trackTitle.setTextColor(primaryTint);
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) currentTime.setTextColor(primaryTint);
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) totalTime.setTextColor(primaryTint);
    }

    @Override
    protected final void applyColors(int backgroundColor, int tintColor) {
        if(backgroundColor != -1){
            controlsBackgroundColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Collapsing the refresh item's action view ends the spinner. The flag is cleared even when no
     * menu item exists yet, so onCreateOptionsMenu will not restart it.
     */
    private void stopRefreshAnimation(){
        if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Unbind the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // A save is requested only when the manager is not already saving, so repeated stops do
        // not queue overlapping saves.
        if(playlistExpandable && !Audio177937_PlaylistManager.isSaving(this)) savePlaylist();
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound){
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared here so the next onStart is allowed to bind again.
            bindingPending = false;
        }
        if(audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled so setTrackTitle and refreshPlaybackUi look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Maps a RingtoneManager sound type to its display name for the error toasts. TYPE_ALARM is
     * checked first, the other two go through the switch, and any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int nameResId;
        if(type != RingtoneManager.TYPE_ALARM){
            switch(type){
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }else{
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Forces the time text back to visible after stopping, so a stop in the middle of a blink
     * never leaves it hidden. It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if(blinker != null && timeCurrentView != null){
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinker != null) blinker.start();
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and resets the time text, which is written even
     * when no seek bar exists.
     */
    private void resetSeekBar() {
        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are driven by the modes stored in preferences, not by the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the
     * service starts, because the SAVE intent carries only the file name.
     */
    private void savePlaylist(){
        final Intent msgIntent = new Intent("pro.holy.bible.king.james.Audio177937.PlaylistManager.action.SAVE", null, this, Audio177937_PlaylistManager.class);
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177937_playlist.json");
        Audio177937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
     * manager counts as having a radio. The result hides and blocks the ringtone option on devices
     * without telephony.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks are made in order: external storage mounted, a playlist present, a valid index, a
     * non-live track, and a phone radio for the ringtone type. Each failure shows its own toast.
     * For example, TYPE_RINGTONE on a device without telephony stops with
     * unable_to_set_ringtone_on_wifi, while TYPE_NOTIFICATION for the same track goes on to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int soundType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if(playlist != null){
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null){
                    if(item.type.isLive()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }else{
                        if(!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE){
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }else{
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * One Toast instance is reused and its text replaced, so quick repeated messages replace each
     * other instead of queueing. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0){
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null){
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener handles both buttons, so callers tell yes from no by the which argument.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service reports playing and holds this activity's
     * playlist; otherwise play shows. Exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        final boolean playing = isPlaying && isCurrentPlaylistPlaying();

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * SEQUENTIAL resets the icon and dims it with the secondary tint, SHUFFLE keeps the icon and
     * uses the primary tint, and any other mode falls back to the dimmed icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode){
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(shuffle != null){
            int tintColor;
            switch(mode){
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryTint;
                    break;
                case SHUFFLE:
                    tintColor = primaryTint;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode){
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeat != null){
            int tintColor;
            switch(mode){
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryTint;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryTint;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryTint;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null){
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            // The live scroll offset is written to both the field and the bundle, so the dialog
            // reopens at the same place.
            if(scroll != null) outState.putInt("TrackInfoScrollY", trackInfoScrollY = scroll.getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row to the activity's own preferences, with -1 (no row fully
     * visible, for example an empty list or one row taller than the screen) stored as 0. The
     * player state and current index are added when a playlist exists. commit writes
     * synchronously, and refreshList later scrolls back to "listIndex".
     */
    private void saveListPosition(){
        if(layoutManager != null){
            final int completeVisibleListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int firstVisibleIndex = completeVisibleListIndex == -1 ? 0 : completeVisibleListIndex;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null){
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putInt("listIndex", firstVisibleIndex);
                    if(playlist != null){
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 50){ // returned from the write settings screen
            if(canWriteSettings()){
                if(permissionRequestType != -1 && permissionTrackIndex != -1) requestStoragePermissionThenSet(permissionRequestType, permissionTrackIndex);
            }else{
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the pending request first, since the answer arrives later in onActivityResult. Yes
     * opens the system "modify system settings" screen for this package; no, any other button or
     * cancelling clears the request.
     */
    private void requestSettingsPermission(final int requestType, int trackIndex){
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog){
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. Without storage permission the system prompt is shown,
     * preceded by an explanation dialog when the system asks for one, and the request type doubles
     * as the request code so onRequestPermissionsResult can finish the job. With the permission
     * already granted the sound is set at once and the pending state cleared.
     */
    private void requestStoragePermissionThenSet(final int requestType, final int trackIndex){
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field set at the top of the method, which equals
                                // requestType unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio177937.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                                return;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog){
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // request types 1-3 map to ringtone types 1, 2 and 4
        switch(requestType){
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if(playlistExpandable) AdManager.resume();
    }

    private boolean canWriteSettings(){ // needed to write ringtone, alarm sound, or system (notification) sound setting
        // Before Android M (API 23) there is no runtime check for this permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Creates the adapter on first use, passing this activity as context and both listeners, and
     * later only swaps in the new playlist. It then scrolls to the saved list position. Auto-play
     * starts only if the service is stopped, or paused on a different playlist. For example, a
     * request for track 2 while the service is paused on this same playlist plays nothing, but the
     * request is still consumed.
     */
    private void refreshList(){

        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177937));
        }else{
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the saved list position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null){
            int newListPosition = prefs.getInt("listIndex", 0);

            if(layoutManager != null) layoutManager.scrollToPosition(newListPosition);
        }

        if(playlist != null && audioService != null){
            if(autoPlayTrackIndex >= 0){
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }else if(pendingAutoPlay){
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(0);
            }else return;
            pendingAutoPlay = false;
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playbackMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindingPending){
            bindingPending = true;
            final Intent msgIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            msgIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null){
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null){
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null){
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    private static String getEventName(){
        // Lower-cases "Audio" and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. With title T, album A and year Y it gives "T (A, Y)";
     * with only artist R it gives "T (R)"; with album, artist and year it gives "T (A, R, Y)". A
     * shareable item adds a space and its URI. A track without a title uses its URI alone, and the
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item){
        String titleUrl = "";
        if(item != null){
            final String title = item.title;
            if(title != null && title.length() > 0){
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String titleAndAaY = title;

                if(hasAlbum || hasArtist || hasYear){
                    titleAndAaY += " (";
                    if(hasAlbum){
                        titleAndAaY += album;
                        if(hasArtist) titleAndAaY += ", " + artist;
                        if(hasYear) titleAndAaY += ", " + year;
                    }else{
                        if(hasArtist){
                            titleAndAaY += artist;
                            if(hasYear) titleAndAaY += ", " + year;
                        }else if(hasYear) titleAndAaY += year;
                    }
                    titleAndAaY += ")";
                }
                if(item.isShareable()){
                    if(titleAndAaY.length() > 0) titleAndAaY += " ";
                    titleAndAaY += item.uri;
                }
                titleUrl = titleAndAaY;
            }else{
                final String uri = item.uri;
                if(uri != null && uri.length() > 0) titleUrl = item.uri;
            }
        }
        return getString(R.string.listening_to, titleUrl);
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. If there is no
     * service or the service is playing another playlist, the controls are disabled and reset to
     * "0:00" and no_track. Otherwise the seek range is set to the service duration and the
     * position and times are filled in, with -1 shown as "0:00". The polling loop is restarted if
     * playback is running.
     */
    private void refreshPlaybackUi(){
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null){
            if(audioService == null || !isCurrentPlaylistPlaying()){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            // Show the current state of audioService in the UI
            if(audioService.hasTrack()){
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when it is still unset or shows no_track,
                // so a message such as a playback error already on screen is not overwritten.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
                final int pos = audioService.getPosition();
                String status;
                if(pos != -1){
                    seekBar.setProgress(pos);
                    status = TimeFormat.format(pos);
                }else{
                    seekBar.setProgress(0);
                    status = "0:00";
                }
                setCurrentTimeText(status);
                final int duration = audioService.getDuration();
                if(duration != -1){
                    status = TimeFormat.format(duration);
                }else{
                    status = "0:00";
                }
                setTotalTimeText(status);
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }else{
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, and only when the service holds this playlist. The time
                // text still follows the thumb when the playlist is not the one playing.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(!fromUser || audioService == null) return;
                    if(isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final String getActivityType(){
        return "Audio";
    }

    @Override
    public final void onItemClick(int itemIndex) {
        if(itemIndex < 0) return;
        playTrack(itemIndex);
        getEventName();
        getString(R.string.Audio177937_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177937");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177937_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause(){
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * If the refresh item exists its action view is expanded now and the flag is cleared. If not,
     * the flag asks onCreateOptionsMenu to expand it once the menu is built.
     */
    private void startRefreshAnimation(){
        boolean animate;
        if(refreshMenuItem != null){
            MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }else{
            animate = true;
        }
        refreshAnimating = animate;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInActionBar){
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) startRefreshAnimation();
        }else{
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AudioItem trackItem;
        boolean refreshList = false;
        Intent intent = null;
        int itemId = item.getItemId();
        // -1 marks an item that does not belong to a track.
        if(itemId == -1) // not an item context menu
            return super.onContextItemSelected(item);

        switch(item.getGroupId()){
            case 1:
                if(ringtoneAllowed){
                    // Changing a system sound needs the write-settings permission first, and the
                    // storage-permission step follows. If write-settings is missing, the flow goes
                    // through the system screen and resumes in onActivityResult.
                    if(canWriteSettings()){
                        requestStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if(notificationSoundAllowed){
                    if(canWriteSettings()){
                        requestStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if(alarmSoundAllowed){
                    if(canWriteSettings()){
                        requestStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if(shareAllowed){
                    if(playlist != null){
                        trackItem = playlist.getItem(itemId);
                        if(trackItem != null){
                            // If the description is empty, the fallback text names the entry
                            // returned by DisplayNames for selectedTrack.
                            String shareDetail = describeTrack(trackItem);
                            if(shareDetail.length() == 0)
                                shareDetail = getString(R.string.listening_to, DisplayNames.getName(this, selectedTrack));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareDetail);
                        }else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(intent != null){
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6: // Track Info
                if(playlist != null){
                    trackItem = playlist.getItem(itemId);
                    if(trackItem != null){
                        trackItem.type.isLive();
                        // Showing the progress dialog triggers onPrepareDialog, which reads
                        // pendingTrackInfoItem and starts the fetch.
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if(playlist != null){
                    trackItem = playlist.getItem(itemId);
                    // Download then play. A PLAY intent for AudioService, with the track index,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the
                    // playlist, is wrapped in a PendingIntent that the cache service receives with
                    // the download request. Each PendingIntent gets its own code from
                    // RequestCodes.next so it does not match an existing one.
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()){ // live streams can't be downloaded
                        final int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String autoTitle = trackItem.title;
                        final Intent msgIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        msgIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                        msgIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if(pl != null) msgIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", pl.id);
                        msgIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177937_PlaylistManager.getActionPrefix());
                        if(autoTitle != null && !autoTitle.isEmpty()) msgIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", autoTitle);
                        final Intent playlistLoadIntent = Audio177937_PlaylistManager.createLoadIntent(this, "Audio177937_playlist.json");
                        msgIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        final PendingIntent clickIntent = PendingIntent.getService(this, requestCode, msgIntent, 0);

                        if(clickIntent == null){
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise the
                        // same request is sent as a DOWNLOAD intent with the auto-play extras,
                        // which starts the service.
                        if(audioCacheService != null){
                            audioCacheService.download(trackItem.uri, false, true, clickIntent);
                        }else{
                            final Intent cacheMsgIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheMsgIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
                            cacheMsgIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            cacheMsgIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", clickIntent);
                            startService(cacheMsgIntent);
                        }
                        getEventName();
                        getString(R.string.Audio177937_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177937");
                    }
                }
                break;
            case 12:
                if(playlist != null){
                    trackItem = playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()){ // live streams can't be downloaded
                        if(audioCacheService != null){
                            audioCacheService.downloadFile(trackItem.uri);
                        }else{
                            final Intent msgIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
                            msgIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false); // not autoplaying
                            startService(msgIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download works only through a bound cache service; there is no
                // intent fallback.
                if(playlist != null && audioCacheService != null){
                    trackItem = playlist.getItem(itemId);
                    if(trackItem != null) audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio177937_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177937");
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so other rows cannot pause an unrelated track.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Resets the track's saved progress to 0. If it is the service's current track of
                // this playlist, playback is also sought to 0; for other tracks only the cache
                // progress changes, which needs a bound cache service. The list is redrawn so the
                // progress display updates.
                if(audioService != null && playlist != null){
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshList = true;
                    }else if(audioCacheService != null){
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshList = true;
                    }
                    if(refreshList){
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if(playlist != null){
                    trackItem = playlist.getItem(itemId);
                    if(trackItem != null){
                        if(audioCacheService != null) audioCacheService.deleteFile(trackItem.uri);
                        else{
                            final Intent msgIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null){
                    TextView detailText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(detailText != null)
                        detailText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if(headerView != null) headerView.setVisibility(View.VISIBLE);
                        if(separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if(detailText != null){
                            detailText.setText(trackInfoArtist);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(headerView != null) headerView.setVisibility(View.GONE);
                        if(separatorView != null) separatorView.setVisibility(View.GONE);
                        if(detailText != null) detailText.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if(headerView != null) headerView.setVisibility(View.VISIBLE);
                        if(separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if(detailText != null){
                            detailText.setText(trackInfoAlbum);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(headerView != null) headerView.setVisibility(View.GONE);
                        if(separatorView != null) separatorView.setVisibility(View.GONE);
                        if(detailText != null) detailText.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0){
                        if(headerView != null) headerView.setVisibility(View.VISIBLE);
                        if(separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if(detailText != null){
                            detailText.setText(trackInfoYear);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(headerView != null) headerView.setVisibility(View.GONE);
                        if(separatorView != null) separatorView.setVisibility(View.GONE);
                        if(detailText != null) detailText.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if(headerView != null) headerView.setVisibility(View.VISIBLE);
                        if(separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if(detailText != null){
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(headerView != null) headerView.setVisibility(View.GONE);
                        if(separatorView != null) separatorView.setVisibility(View.GONE);
                        if(detailText != null) detailText.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if(headerView != null) headerView.setVisibility(View.VISIBLE);
                        if(separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if(detailText != null){
                            detailText.setText(trackInfoDescription);
                            detailText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null){
                                // The scroll is posted so it runs after the dialog's layout has
                                // measured the description; scrolling before that would have no
                                // effect.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }else{
                        if(headerView != null) headerView.setVisibility(View.GONE);
                        if(separatorView != null) separatorView.setVisibility(View.GONE);
                        if(detailText != null) detailText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingTrackInfoItem;
                if(trackItem != null){
                    // A live stream is queried with StreamInfoTask unless its URI equals
                    // lastBadHtml. In that case it goes straight to showTrackInfo with empty
                    // metadata, which shows only the item's own title and description.
                    if(trackItem.type.isLive()){
                        if(isNewBadHtml(trackItem.uri)){
                            pendingTrackInfoItem = trackItem;
                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = trackItem;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            pendingTrackInfoItem = null;
                            // The fetch is marked finished before the result goes to the
                            // per-activity listener class.
                            new Audio177937TrackInfoListener(Audio177937.this, trackItem).onTrackInfo(metadata);
                        }
                    };
                    if(trackItem.isAsset()){
                        TrackInfoTask task = new TrackInfoTask(listener);
                        trackInfoTask = task;
                        try{
                            String assetName = trackItem.uri;
                            String playlistFolderName = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI, so folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3". A null or empty folder
                            // leaves just "a.mp3".
                            String assetPath = playlistFolderName != null && !"".equals(playlistFolderName) ? playlistFolderName + "/" + assetName : assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }catch(IOException ex){
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The removal is posted, so it runs after this preparation call
                            // returns and the progress dialog has been shown.
                            if(mainHandler != null) mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                            return;
                        }
                    }
                    // A track that is neither live nor an asset is read by its URI.
                    final TrackInfoTask task = new TrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is closed
                // once it has been shown and the failure is logged.
                if(mainHandler != null) mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private boolean isNewBadHtml(final String url) {
        // False for a null URI. Otherwise true unless the URI equals lastBadHtml, so while
        // lastBadHtml is null any URI counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean consumed = false;
        switch(item.getItemId()){
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177937_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177937");
                Analytics.logEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share: {
                String titleAndAaY = "";
                // The share text prefers the service's now-playing text (unless it is no_track),
                // followed by the item's URI when shareable. Without a service track it describes
                // the playlist's current item, and if both are empty it falls back to the
                // DisplayNames entry.
                if(audioService != null && audioService.hasTrack()){
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))){
                        titleAndAaY = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()){
                        if(titleAndAaY.length() > 0) titleAndAaY += " ";
                        titleAndAaY += currentItem.uri;
                    }
                }else if(playlist != null && playlist.getCurrentIndex() != -1){
                    titleAndAaY = describeTrack(playlist.getCurrentItem());
                }
                if(titleAndAaY.length() == 0) titleAndAaY = getString(R.string.listening_to, DisplayNames.getName(this, selectedTrack));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleAndAaY);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        if(consumed) return true;

        if(super.onOptionsItemSelected(item)) return true;
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleMenuItem != null){
            final SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if(shuffleSubmenu != null){
                final int currentShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem currentShuffleModeItem = shuffleSubmenu.findItem(currentShuffleMode);

                if(currentShuffleModeItem != null) currentShuffleModeItem.setChecked(true);
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null){
            final SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if(repeatSubmenu != null){
                final Playlist.RepeatMode rm = getRepeatMode();
                int currentRepeatMode = R.id.repeat_mode_off;
                switch(rm){
                    case ONE_TRACK:
                        currentRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem currentRepeatModeItem = repeatSubmenu.findItem(currentRepeatMode);

                if(currentRepeatModeItem != null) currentRepeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Puts a freshly built playlist carrying the key and stored modes into the manager, then sends
     * EXPAND with the resource array ids, the file name and the save-after-expanding flag. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() { // recreate Playlist
        final Intent msgIntent = new Intent("pro.holy.bible.king.james.Audio177937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177937_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio177937/playlist_513723_552196_177937";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio177937_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177937_track_files);
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177937_track_titles);
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177937_track_descriptions);
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177937_track_types);
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177937_playlist.json");
        msgIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation(); // wait for PLAYLIST_EXPANDED message
    }

    /**
     * Real stream metadata (anything but the StreamMetadata.empty() instance, compared by
     * reference) adds the song title under the item title after a blank line. It also adds status
     * lines: online when status is non-zero, current and unique listeners, peak, maximum and
     * bitrate. For example, title "Live" with song "Hymn" gives "Live", a blank line, then "Hymn".
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata){
        String shoutcastText;
        if(metadata != null && metadata != StreamMetadata.empty()){
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }else{
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so all dialog work is posted to the main handler. In
     * order it closes the progress dialog, fills the fields, resets the scroll, marks the dialog
     * as showing and opens it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata){
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(mainHandler != null) mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * A named preference file for repeat and shuffle modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode(){
        SharedPreferences prefs = getPrefs();
        // The stored name is parsed with valueOf, with OFF as the default, so an unknown stored
        // name throws. The fallback chain below applies only when no preference file is returned.
        Playlist.RepeatMode mode = prefs == null ? null : Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(mode == null){
            if(playlist != null) mode = playlist.repeatMode;
            else if(audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode(){
        SharedPreferences prefs = getPrefs();
        // Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(mode == null){
            if(playlist != null) mode = playlist.shuffleMode;
            else if(audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and commits
     * it to preferences, so it is the value getRepeatMode returns from now on. A null or empty
     * message shows no toast, which is how the menu items call it.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg){
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Shuffles the local playlist, then shuffles the service's playlist only if its order does not
     * already match the local one, so a service playlist with the same order is not shuffled a
     * second time. The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg){
        if(playlist != null){
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        final Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(svcPlaylist != null){
            svcPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) svcPlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    private void setTrackTitle(String status) {
        // statusText is updated even if the view is missing, so later checks against no_track see
        // the latest text.
        statusText = status;
        if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(status);
    }

    private void setCurrentTimeText(String progTime){
        if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView != null) timeCurrentView.setText(progTime);
    }

    private void setTotalTimeText(String progTime){
        if(timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if(timeTotalView != null) timeTotalView.setText(progTime);
    }

    private boolean isCurrentPlaylistPlaying(){ // returns false if the service is playing a different playlist
        // Needs both a service and a local playlist. It compares playlist identity, not contents.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path){
        // The playlist URI is mapped through the cache service's getFilePath before the file
        // check, so a null or empty path, or no bound cache service, gives false.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist){
        // If the service's playlist differs from the current local one but has the same identity
        // as the new list, the service's current track is found again in the new list. The index
        // is tried first and kept if it still holds the same item; otherwise the item and then its
        // URI are searched. For example, if the playing track moved from index 4 to 5 because a
        // track was inserted, indexOf returns 5. A different playlist identity in the service
        // leaves everything untouched.
        if(audioService != null && newPlaylist != null){
            Playlist ourPlaylist = audioService.getPlaylist();
            if(ourPlaylist != null){
                Playlist.prepare();
                if(!ourPlaylist.matches(playlist)){
                    if(!ourPlaylist.isSamePlaylist(newPlaylist)) return;
                    int whichTrackToSelect = ourPlaylist.getCurrentIndex();
                    if(whichTrackToSelect == -1 || !AudioItem.areSame(newPlaylist.getItem(whichTrackToSelect), audioService.getCurrentItem())){
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null){
                            whichTrackToSelect = newPlaylist.indexOf(item);
                            if(whichTrackToSelect == -1) whichTrackToSelect = newPlaylist.indexOfUri(item.uri);
                        }else{
                            whichTrackToSelect = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(whichTrackToSelect)) newPlaylist.setCurrentIndex(whichTrackToSelect);
                }
                // The new list takes the service's playback state before it replaces the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter, so the index must be
     * valid in the adapter's list. Nothing is sent without an item or a service. When the service
     * is not bound it is bound with the same PLAY intent and the method returns, and
     * playerConnection refreshes the controls on connect.
     */
    private void playTrack(int trackIndex){
        if(playlist != null) playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(msgIntent);
            // Dropped so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if(!serviceBound){
                bindingPending = true;
                bindService(msgIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == null) return;
        switch(v.getId()){
            case R.id.play:
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int playlistTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    msgIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlistTrack);
                    msgIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    getEventName();
                    getString(R.string.Audio177937_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177937");
                }
                break;
            case R.id.pause:
                if(audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if(isCurrentPlaylistPlaying()){
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }else if(playlist != null){
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if(isCurrentPlaylistPlaying()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }else if(playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_repeat:
                final Playlist.RepeatMode rm = getRepeatMode();
                switch(rm){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            case R.id.indicator_shuffle:
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex){
        if(playlist != null && playlist.isValidIndex(itemIndex)){
            AudioItem item = playlist.getItem(itemIndex);
            if(item != null){
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(ringtoneAllowed && hasPhoneRadio()) menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if(notificationSoundAllowed) menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmSoundAllowed) menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed) menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)){
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED replace the local playlist,
     * reapply the stored modes, resync the service and redraw the list. NOT_LOADED starts an
     * expansion, and ERROR stops the spinner for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the playlist is replaced. It is true only when a service exists
                // and its playlist is null or has the same identity as the old local one; that is
                // also what makes the audioService calls below non-null.
                final boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode curRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                final Playlist pl = Audio177937_PlaylistManager.getCurrentPlaylist();

                if(pl != null){
                    playlist = pl;
                    // Stored preferences win over the modes saved in the loaded file.
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The merged modes are saved back to the playlist file straight away.
                    savePlaylist();

                    if(samePlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused){
                        startBlinking();
                    }
                }
                return;
            }

            if("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){ // no saved playlist file
                expandPlaylist();
                return;
            }

            if("pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same steps as PLAYLIST_LOADED but without a save request; it also ends the
                // refresh spinner.
                final boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode curRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                final Playlist pl = Audio177937_PlaylistManager.getCurrentPlaylist();
                if(pl != null){
                    playlist = pl;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(samePlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if(!"pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177937.PlaylistManager.broadcast.ERROR".equals(action)){
                // An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes
                // anything: it stops the spinner.
                final String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if(statusString != null){
                    switch(PlaylistStatus.valueOf(statusString)){
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to AudioService broadcasts only while the service holds this activity's playlist,
         * so a track from another playlist never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(isCurrentPlaylistPlaying()){ // only react to broadcasts about this playlist

                if("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)){
                    final String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                    intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf, so a missing or unknown state
                    // throws. Preparing shows the pause button with a zeroed bar, Stopped resets
                    // and blanks the title unless it reads no_track, Playing runs a full refresh
                    // (which restarts the polling loop), and Paused starts the blink. The list is
                    // redrawn after every state change.
                    switch(AudioService.PlaybackState.valueOf(state)){
                        case Preparing:
                            if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if(seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                    return;
                }

                if("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)){
                    if(seekBar != null){
                        // A missing position extra counts as 0.
                        final int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    return;
                }

                if("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is blanked when the service
                    // is stopped and the title no longer reads no_track, which keeps the blank
                    // title set by the Stopped state.
                    if(text == null || text.length() == 0) text = getString(R.string.no_track);
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                    setTrackTitle(text);
                    return;
                }
                if("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)){
                    return;
                }
                if("pro.holy.bible.king.james.broadcast.ERROR".equals(action)){
                    final String msg = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                    if(msg != null) setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set just before execute. The background thread reads the activity's playlist and
         * services through it.
         */
        Audio177937 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if(playlist != null && activity.audioCacheService != null){
                final boolean downloadAllowed = NetworkUtils.isWifiConnected();
                if(activity.audioService != null){
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist a placeholder item stands in, so the
                    // comparisons below treat no track of this playlist as the current one.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel ends the sweep
                    // between items.
                    for(int i = 0; i < count && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        boolean thisTrackItem = item.isSameAs(currentItem);
                        if(activity.audioCacheService.hasEntry(uri)){
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A persistent entry whose file is gone is marked not downloaded.
                            if(cacheItem.downloaded){
                                // An entry marked downloaded whose file is gone is reset. An entry
                                // in the DOWNLOADED state without the flag gets the flag if the
                                // file exists, and is reset to NONE if not.
                                if(!activity.cachedFileExists(uri)){
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    result = true;
                                }
                            }else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                if(activity.cachedFileExists(uri)) activity.audioCacheService.setItemDownloaded(uri, true);
                                else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are started only on Wi-Fi and only for cacheable,
                            // non-live tracks.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED){
                                if(item.isCacheable() && !item.type.isLive()){ // live streams can't be downloaded
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !thisTrackItem)){
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // For the service's current track, the entry becomes STREAMING or PLAYING
                        // while the service plays, or PAUSED while paused. In any other state it
                        // is left as it is.
                        if(thisPlaylist && thisTrackItem){
                            if(activity.audioService.isPlaying()){
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }else{
                                if(!activity.audioService.isPaused()) continue;
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            result = true;
                        }
                    }
                }else{
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        if(activity.audioCacheService.hasEntry(uri)){
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.downloaded){
                                if(activity.cachedFileExists(uri)) continue;
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            }else{
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if(activity.cachedFileExists(uri)) activity.audioCacheService.setItemDownloaded(uri, true);
                                else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }else if(activity.playlist != null){
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled(){}

        @Override
        protected final void onPostExecute(Object changed){
            Boolean listChanged = (Boolean) changed;
            if(!isCancelled() && listChanged && activity.recyclerView != null){
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
