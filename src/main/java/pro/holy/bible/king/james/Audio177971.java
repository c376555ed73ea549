/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives playback
 * through a bound AudioService by sending it start-service intents, while a second bound
 * AudioCacheService tracks downloads and cached files. The playlist is either built at once from
 * resource arrays or requested from Audio177971_PlaylistManager, which answers with local
 * broadcasts that replace the playlist field and hand it on to the player service. onStart binds
 * both services and registers three local receivers, and onStop saves, unbinds and unregisters
 * them in turn. The shared fields playlist, audioService and cacheService are filled by the
 * connection callbacks and read by almost every handler, so most paths check them for null first.
 * Each row's context menu puts an action code in the group id and a playlist index in the item id;
 * these drive ringtone setting behind permission prompts, sharing, track info dialogs, downloads
 * and playback commands.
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
 * Listens for clicks on the control buttons itself and takes row clicks and row context-menu
 * requests from PlaylistAdapter, so one instance is passed to the adapter as both listeners.
 */
public class Audio177971 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // region Fields
    private int controlsColor;
    /**
     * True from the cache service's onServiceConnected until a disconnect or onStop; onStart binds
     * the cache service only while this is false.
     */
    private boolean cacheConnected;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerPrefs = PlayerType.STREAM;

    /**
     * Root view of the track info dialog. onCreateDialog(2) inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recycler;
    /**
     * Options-menu item whose action view is expanded as a refresh indicator. It is null until
     * onCreateOptionsMenu runs, or when the refresh item is removed; startRefreshAnimation then
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is reused so that fast taps on shuffle or repeat replace the shown message instead
     * of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are replaced by applyTheme, which onCreate calls. accentColor tints the main
     * buttons and time texts; tintColor tints the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -0x20000001;
    private int tintColor = -0x20000001;

    /**
     * serviceBound is set only when the player connection actually connects. bindRequested is set
     * as soon as a bind is issued, so onStart does not bind again while a connection is still
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Index handed to DisplayNames.getName to build the fallback share text when no track
     * description is available.
     */
    int trackIndex = -1;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, so that selection and state changes are then shared by one
     * object.
     */
    private Playlist playlist;
    private CacheRequest pendingTask;

    /**
     * Feature switches read when the context menu and options menu are built. With the values
     * shown, the ringtone, notification and alarm entries are left out and sharing is offered in
     * both menus.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    private static boolean sFirstLaunch = true;
    /**
     * Static helper asked by shouldShowAds whether ads should be shown for this screen.
     */
    private static AndromoActivity.AdHelper accessChecker = new AndromoActivity.AdHelper();

    /**
     * Vertical scroll offset of the track info dialog. It is saved in the instance state and
     * applied through a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible. Its button and cancel handlers
     * reset it, and a restored true value makes onCreate request the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. It is kept in the instance state so the title line
     * survives recreation, and refreshPlaybackUi compares it with the no-track text.
     */
    private String statusText;
    /**
     * When true and the player service is bound, onServiceConnected or refreshList starts track 0
     * and then clears it. onCreate always starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
     * consumed once, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a refresh-indicator request made before the options menu existed;
     * onCreateOptionsMenu starts the indicator when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only for playlists that go
     * through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Visibility flipped by titleBlinker on every tick.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so the runnables posted to it run on the thread that built the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is saved as a
     * parcelable so a fetch in progress can be shown again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Task fetching details for pendingItem. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live item whose stream metadata lookup came back empty. isNewHtml compares
     * against it, so the same URI is not fetched again.
     */
    volatile String lastBadHtml;

    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * True when the playlist is loaded and expanded by the playlist manager service. onStop saves
     * the playlist and onRestart resumes ads only in that case.
     */
    private boolean playlistExpandable;

    /**
     * Texts shown in the track info dialog. They are written by showTrackInfo or the track info
     * listener and kept in the instance state so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Player service connection. On connect it brings this activity's playlist and the service's
     * playlist into step and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service, and get() can yield null; the later
            // checks on audioService cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar and buttons show the service's state
            // before the playlist is reconciled.
            refreshPlaybackUi();
            // When the service is paused on this playlist, the blinking started by
            // refreshPlaybackUi is stopped again.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that is the same playlist, its instance is
                // adopted so index and state live in one object. If the service has no list or an
                // empty one, ours is handed over. A different non-empty list in the service is
                // left alone and playback is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested autoplay track wins over a pending refresh; both flags are cleared,
                // so the connection starts at most one track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicator icons always follow the stored preferences, not the playlist's own
            // fields.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, which is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it selects the cache data files and then starts a
     * CacheSyncTask against the loaded entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            // The shared cache file is selected before the per-activity file is merged into it, so
            // the sync task that follows sees both sets of entries.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177971_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads playlist and services through this field, so it must be set before
            // execute.
            cacheTask.activity = Audio177971.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            pendingTask = null;
        }
    };

    /**
     * On each tick it flips the elapsed-time view between visible and invisible, which makes that
     * view blink while the blinker runs.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the player position about once a second. It reposts itself only while the service
     * reports playing, so polling ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report. ProgressBar clamps
                    // the -1 to its minimum, and the label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ringtone action waiting for a permission: code 1, 2 or 3 for ringtone, notification or
     * alarm, and type holding the playlist index. They are kept across the write-settings screen
     * and the runtime permission prompt; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    // endregion

    // region Inherited methods
    @Override
    protected final void applyColors(int color, int recyclerColor) {
        // A color of -1 keeps the current background of the controls bar; the recycler color is
        // always passed to applyTheme.
        if (color != -1) {
            controlsColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(recyclerColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action code and the row index as its item id;
        // onContextItemSelected decodes both. The track info entry (group 6) is added only when
        // the index resolves to an item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices that have a phone radio, which setRingtone
            // checks again.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            String value = getAnalyticsEvent();
            String track = getString(R.string.Audio177971_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio177971");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177971_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the static helper reports them as enabled for the "none" key.
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    // endregion

    // region Public and overridden methods
    @Override
    public final void loadAds() {
        // findViewById is called only for its result, which is dropped, before ads are loaded.
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettings. If the permission is now granted, the stored ringtone action is
        // resumed; if not, it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        checkPermissionAndSet(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service and asks it to start at the list's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String analyticsEvent = getAnalyticsEvent();
                    String track = getString(R.string.Audio177971_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177971");
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            } else if (id == R.id.prev) {
                // Previous and next only move the local selection and redraw the rows while the
                // service is on another playlist. When it is on this one, isCurrentPlaylistPlaying
                // has already shown audioService to be non-null and the service moves the track.
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                return;
            } else if (id == R.id.next) {
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored preference
                // rather than the playlist's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem selectedItem;
        // Every break below falls through to the closing return true, so any of these groups is
        // reported as handled even when its action did not run.
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm. Writing system settings
            // must be allowed first; otherwise the user is asked, and the action is stored until
            // the settings screen returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            // Share sends a plain-text SEND intent with the item's description. A missing playlist
            // or item produces an error toast instead.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, DisplayNames.getName(this, trackIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog(3) then
            // starts fetching the item's details.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            // Group 11 downloads a cacheable, non-live item and then plays it. The play intent is
            // wrapped in a PendingIntent and handed to the cache service, which fires it once the
            // file is ready.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Separate request codes from RequestCodes.next keep the play
                        // PendingIntent and the playlist-load PendingIntent from being matched and
                        // reused for each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177971_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio177971_PlaylistManager.createLoadIntent(this, "Audio177971_playlist.json");
                        // The load PendingIntent travels with the play intent, so the player can
                        // reload the playlist from its JSON file.
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same data.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            String value = getAnalyticsEvent();
                            String track = getString(R.string.Audio177971_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio177971");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads only, with AUTOPLAY false when the request goes through an
            // intent.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13:
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both simply play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                String value = getAnalyticsEvent();
                String track = getString(R.string.Audio177971_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177971");
                return true;
            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the index is valid, so another playlist's playback is never interrupted from here.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean forCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId);
                    if (forCurrentList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean forCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId);
                    if (forCurrentList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Group 18 resets the saved position. On the current playlist it also seeks the
            // service to 0; in every case the cache entry's stored progress goes to 0 if the cache
            // service is bound. The rows are then redrawn so progress markers update.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean force = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId);
                    if (force) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly through the bound cache service or
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all service updates, so the manager is obtained before any
        // receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177971_activity_title);

        // The controls bar is a ViewStub filled with music_controls. NO_ID keeps the inflated
        // layout's own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Player controls
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(layoutManager);

        boolean useCachedData = false;
        // Track info state is restored first. An open dialog or a fetch in progress sets
        // useCachedData, which makes the later playlist load use a zero maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                useCachedData = true;
            }

            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                useCachedData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // If the manager is not already loading or expanding, the playlist source is chosen here.
        // An expandable playlist is requested from the manager with a maximum age of 86,400,000 ms
        // (24 hours), or 0 when track info is shown or restored. Otherwise the playlist is built
        // at once from the resource arrays.
        if (!Audio177971_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177971_track_types, R.array.Audio177971_track_files);
            if (playlistExpandable) {
                long maxAgeMilliseconds;
                needRefreshAction = true;
                if (showingTrackInfo || useCachedData) {
                    maxAgeMilliseconds = 0;
                } else {
                    maxAgeMilliseconds = 86400000L;
                }
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177971.PlaylistManager.action.LOAD", null, Audio177971.this, Audio177971_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(loadIntent);
            } else {
                // The direct path builds the playlist from the files, titles, descriptions and
                // types arrays with the stored shuffle and repeat modes, then fills the list at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177971/playlist_513723_552196_177971";
                expander = expander.fromResources(this, R.array.Audio177971_track_files, R.array.Audio177971_track_titles, R.array.Audio177971_track_descriptions, R.array.Audio177971_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = Audio177971.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after recreation, so none is started. On a
            // fresh start the flags are worked out again, and the refresh indicator is resumed if
            // an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177971_track_types, R.array.Audio177971_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio177971_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the accent color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track details, and dialog 3 is an indeterminate progress
        // dialog shown while the details are fetched.
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a dismissed dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item. removeDialog discards
                        // the cached dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            Audio177971.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareInMenu) {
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

        // The refresh item is kept only for playlists that can be refreshed. A refresh requested
        // before the menu existed starts its indicator now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled before the activity goes, and the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the item was handled here and true is returned; false passes the item to the
        // base class. Shuffle items set it false, so the base class sees them after the mode has
        // changed.
        boolean emulateBackButton = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                emulateBackButton = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                emulateBackButton = true;
                saveListPosition();
                expandPlaylist();

                String value = getAnalyticsEvent();
                String label = getString(R.string.Audio177971_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177971");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            // Repeat items are handled only when a playlist exists; without one, the base class
            // gets the item.
            case R.id.repeat_mode_all:
                emulateBackButton = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    emulateBackButton = false;
                }
                break;
            case R.id.repeat_mode_off:
                emulateBackButton = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    emulateBackButton = false;
                }
                break;
            case R.id.repeat_mode_single:
                emulateBackButton = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    emulateBackButton = false;
                }
                break;
            // Share text comes from the service's now-playing text plus the item URI when the item
            // may be shared, or failing that from the local current item. For example, now-playing
            // text "Psalm 23" with a shareable URI "a.mp3" gives the listening_to text for "Psalm
            // 23", then a space, then "a.mp3".
            case R.id.share:
                emulateBackButton = true;
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                // With nothing to describe, a name from DisplayNames is used so the SEND intent
                // always carries text.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, DisplayNames.getName(this, trackIndex));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackInfo);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                emulateBackButton = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                emulateBackButton = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                emulateBackButton = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;
                }
                break;
        }
        if (!emulateBackButton) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored whenever the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Every section (artist, album, year, metadata text, description) is shown with
                // its heading and divider only when its text is non-empty; otherwise all three are
                // hidden, so sections left over from a previous item do not appear.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    TextView artistText;
                    TextView albumText;
                    TextView yearText;
                    TextView shoutcastText;
                    TextView descriptionText;

                    // An empty title still shows a placeholder string instead of a blank line.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0) {
                            textView.setText(title);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the dialog has not been laid out yet,
                            // and a scrollTo at this point would be lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            case 3:
                // The item is copied into a final local so the listeners below keep it even after
                // pendingItem is cleared.
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    // Live items get stream metadata, but a URI that failed last time is skipped
                    // and shown at once with empty metadata.
                    if (selectedItem.type.isLive()) {
                        if (isNewHtml(selectedItem.uri)) {
                            pendingItem = selectedItem;
                            StreamInfoTask.ResultListener liveListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    // An empty result records the URI in lastBadHtml, so the next
                                    // request for it goes straight to the empty-metadata path.
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        lastBadHtml = selectedItem.uri;
                                    }
                                    showTrackInfo(selectedItem, metadata);
                                }
                            };
                            StreamInfoTask liveTask = new StreamInfoTask(liveListener);
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{selectedItem.uri});
                            return;
                        }

                        showTrackInfo(selectedItem, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = selectedItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            // Non-live results are handed to a separate listener class together
                            // with the activity and item.
                            new Audio177971TrackInfoListener(Audio177971.this, selectedItem).onTrackInfo(metadata);
                        }
                    };

                    // Bundled assets are read through a file descriptor. The playlist folder is
                    // joined in front of the name, so folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3"; an empty or null folder leaves the name as is.
                    if (selectedItem.isAsset()) {
                        TrackInfoTask assetTask = new TrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName = selectedItem.uri;
                            String assetSubDirectory = playlist != null ? playlist.folder : null;
                            String assetPath = assetFileName;
                            if (assetSubDirectory != null && !"".equals(assetSubDirectory)) {
                                assetPath = assetSubDirectory + "/" + assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(selectedItem, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other non-live item is fetched from its URI string.
                    TrackInfoTask streamTask = new TrackInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{selectedItem.uri});
                    return;
                }
                // No item to describe: the progress dialog is removed through a post so the
                // removal runs after showDialog has finished, and the failure is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu repeatSubMenu;
        // The checked shuffle and repeat entries follow the stored preferences each time the menu
        // opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // OFF is the default check, so a mode with no case of its own marks the off entry.
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the action passed to requestPermissions, and
        // permissionRequestType still holds the playlist index. A denial does nothing, and the
        // pending action is cleared after any result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed on restart only for playlists handled by the manager.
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
        // Marks that the activity is being recreated with retained state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while one is pending, and the dialog's scroll offset only
        // while the dialog is showing and inflated.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerPrefs = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the
        // service if needed. bindRequested stops a second bind before the first connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well; its sync task starts once it is connected.
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when missing, so repeated onStart calls do
        // not register twice; onStop unregisters them and sets them to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The playback UI is refreshed right away from whatever service state is already known.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only if it comes from the manager and the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio177971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so it stops its loops
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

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

        // These cached views are dropped; refreshPlaybackUi treats a null trackTitleView as a
        // reason to rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // endregion

    // region Private methods
    private String describeTrack(AudioItem item) {
        // Builds share text from an item. A titled item gets a bracket of whichever of artist,
        // album and year exist, joined with commas, followed by the URI when the item may be
        // shared. For example, "Genesis 1" with artist "Ann" and album "Vol 2" gives "Genesis 1
        // (Ann, Vol 2)". An untitled item uses its URI alone, and a null item yields an empty
        // title. The result is always wrapped in the listening_to string.
        String title = "";
        if (item != null) {
            String trackInfo;
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                itemTitle = item.uri;
                if (itemTitle == null || itemTitle.length() <= 0) {
                    itemTitle = "";
                } else {
                    itemTitle = item.uri;
                }
                trackInfo = itemTitle;
            } else {
                trackInfo = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            title = trackInfo;
        }
        return getString(R.string.listening_to, title);
    }

    private void applyTheme(int menuColor) {
        // -1 asks for the accent to come from the toolbar theme's primary text color; any other
        // value is used as the accent directly.
        if (menuColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = menuColor;
        }
        // The tint starts equal to the accent and is replaced by the theme's secondary text color
        // when a toolbar theme exists.
        tintColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        // Play, pause, previous, next and the time and title texts take the accent; the shuffle
        // and repeat indicators take the tint until their update methods recolor them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        playImage = (ImageView) findViewById(R.id.prev);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.next);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Stores the pending action, then makes sure the app may write external storage before setting
     * the sound. If the user needs an explanation, the confirm dialog asks first; otherwise the
     * system prompt opens at once. Either way the result comes to onRequestPermissionsResult with
     * the action as the request code.
     */
    private void checkPermissionAndSet(final int action, final int requestType) {
        permissionRequestCode = action;
        permissionRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so which tells them apart;
                        // anything but the positive button drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177971.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            }
        } else {
            // Actions 1, 2 and 3 map to the ringtone, notification and alarm types. The pending
            // state is cleared because the action runs now.
            switch (action) {
                case 1:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no list yet, the new one is simply handed over. If the service's list
        // differs from the activity's and is a different playlist altogether, nothing is handed
        // over. If it is the same playlist, the playing item is found again in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    // The old index is kept only if the new list has the same item there.
                    // Otherwise the service's current item is looked up by equality and then by
                    // URI; for example, if an inserted row moved the playing item from index 3 to
                    // 4, indexOf finds 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid result, such as -1 when the item is no longer present, leaves the
                    // new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the old
                // one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177971.PlaylistManager.action.SAVE", null, this, Audio177971_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
        // The SAVE intent carries only the file name, so the playlist to write is handed over
        // through the manager's static holder before the service starts.
        Audio177971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        // Starting the blinker also makes the time view visible, so blinking starts from a shown
        // state.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears any deferred request, so a later onCreateOptionsMenu does not restart the
        // indicator.
        startProgressWhenReady = false;
    }

    private void setCurrentTime(String time) {
        // These setters look up their view lazily and cache it. onStop and playTrack null some of
        // the cached views so that later lookups find current views.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title can be restored or
        // compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the icon, stores
     * the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist service = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            service = audioService.getPlaylist();
        }

        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service's list is shuffled only if its order differs from the local one.
                    // When both are the same object, adopted in onServiceConnected, the local
                    // shuffle already reordered it, so it is not shuffled a second time.
                    shuffle = !service.hasSameOrder(playlist);
                }
                if (shuffle) {
                    service.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes at once, so loadShuffleMode sees the new value straight away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service and the local playlist both get the mode, and it is stored under REPEAT_MODE so
     * loadRepeatMode reports it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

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

    private void setRingtone(int index, int ringtoneType) {
        // Setting a sound needs mounted external storage, a playlist and a valid index. Live
        // streams are refused, and the ringtone type also needs a phone radio; other types are
        // allowed without one.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; it reports back through the broadcasts SetRingtoneReceiver
                        // listens for.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = false;
        // Pause is shown only while the service plays this playlist, and play is shown otherwise,
        // so exactly one of the two is visible when both exist.
        if (isPlaying && isCurrentPlaylistPlaying()) {
            isCurrentPlaylist = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isCurrentPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // Each mode picks an icon and a color, and the filter set after the switch gives the
            // final tint. OFF uses the dim tint, and ONE_TRACK shows the repeat-one icon.
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = null;
        int color = 0;
        shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // SHUFFLE keeps the current drawable and applies the accent; SEQUENTIAL resets the
            // drawable and applies the dim tint.
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Both buttons call the same listener, which reads which to decide; dismissing the dialog
     * calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okListener)
                .setNegativeButton(android.R.string.no, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
     * UI thread whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String metaDataText;
                    removeDialog(3);
                    // With metadata, the song title goes below the item title after a blank line.
                    // The text then lists online or offline status (status 0 means offline),
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        metaDataText = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        metaDataText = ((metaDataText + lineSeparator) + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
                        metaDataText = (((metaDataText + lineSeparator) + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})) + lineSeparator) + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        metaDataText = "";
                    }
                    trackInfoShoutcast = metaDataText;
                    // Fields that live streams do not supply are blanked so values from a
                    // previously shown item do not show through.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label depends on whether the URI differs from the last failed
                    // one.
                    String event = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", event);
                }
            });
        }
    }

    private static String getAnalyticsEvent() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int action, final int requestType) {
        permissionRequestCode = action;
        permissionRequestType = requestType;
        // The positive button opens the system write-settings screen for this package with request
        // code 50, which onActivityResult handles.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Reads the mode name stored by setRepeatMode, defaulting to OFF when the key is
            // absent.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Reads the name stored by setShuffleMode, defaulting to SEQUENTIAL when the key is
            // absent.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used in this class have names; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having a radio.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPrefs() {
        // This preferences file is shared by name, unlike the getPreferences file used for the
        // list position, which belongs to this activity alone.
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A bare playlist
     * with the key and the stored modes goes through the static holder, the resource ids and file
     * name go in the intent, and SAVE_AFTER_EXPANDING makes the service write the result. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177971_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177971/playlist_513723_552196_177971";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = Audio177971.this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio177971_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177971_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177971_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177971_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177971_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177971_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With the menu item present the indicator starts now; otherwise the request is deferred
        // until onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The player state and
            // current track are also saved when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (this.recycler == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (this.recycler.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        } else {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177971));
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Scrolls back to the row saved by saveListPosition, or to the top when none was
            // saved.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        } else if (audioService == null) {
            return;
        } else {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so playback is not interrupted. For example, with another playlist playing, the
            // request is dropped but still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingRefresh) {
                // Without a pending refresh nothing more happens, and pendingRefresh stays as it
                // was.
                return;
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    private void playTrack(int index) {
        AudioItem selectedItem = null;
        if (playlist != null) {
            // The local current index is set even when playback cannot start, so the list still
            // shows the selection.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        // Playback needs both an item at that index in the adapter and a service reference.
        if (selectedItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);

        startService(playIntent);

        // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title from
        // the service.
        trackTitleView = null;
        // When not yet bound, the play intent also serves as the bind intent; onServiceConnected
        // then refreshes the UI.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds this playlist, the seek bar's range is the track duration and
            // the bar and labels show the position. The title is rewritten when no cached title
            // exists or it still reads no-track, and polling starts if the service is playing.
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (!(trackTitleView != null && statusText != null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this playlist's playback; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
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
                return;
            }
            // Without playback of this playlist, the bar is disabled, the labels are reset, the
            // title shows no-track, the time blinks and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, even when it is paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    // endregion

    // region Classes
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads playlist and services through it.
         */
        Audio177971 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updateAdapter = false;
            if (playlist != null && activity.cacheService != null) {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist the current item is the empty item, so no row here
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded whose file is gone loses the flag. An
                                // entry in DOWNLOADED state without the flag gets the flag if the
                                // file exists, or falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // Only the presence of the cached file decides whether the
                                    // item stays marked as downloaded.
                                    if (!activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState stateNow = cacheItem.state;
                                // Queued items start downloading only while Wi-Fi is connected,
                                // and only if they are cacheable and not live. A leftover PLAYING
                                // or STREAMING state on a non-current item becomes STOPPED.
                                if (wifiConnected && stateNow == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((stateNow == CacheItem.CacheState.PLAYING || stateNow == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState playing;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.cacheService;
                                        playing = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.cacheService;
                                        playing = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.cacheService;
                                    playing = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, playing);
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file-versus-flag matching runs.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is notified only if the task was not cancelled and some entry changed.
            boolean updateAdapter = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateAdapter && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies: installs a loaded or expanded playlist, asks for an
     * expansion when loading fails, and stops the refresh indicator when an expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameList = true;
            if ("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It reads as "no service, or the
                // service holds a non-null list that is a different playlist", so sameList stays
                // true when the service has no list. It is false whenever audioService is null,
                // which keeps the later setPlaylist call from running without a service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameList = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The new playlist comes through the manager's static holder, not the intent, and
                // it takes the stored repeat and shuffle modes before it is synced and shown.
                Playlist newList = Audio177971_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
                return;
            }
            if ("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved here, since expandPlaylist
                // asked the manager to save, and the refresh indicator is stopped.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameList = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio177971_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                // Only an expansion error needs handling, by stopping the refresh indicator; load
                // and save errors are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player service's broadcasts, ignoring all of them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                int playerType = intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button. Stopped resets the bar and
                // clears the title unless it already reads no-track. Playing runs a full refresh,
                // which restarts position polling. Paused shows play and stops the blinker.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the SEEK_POSITION extra, defaulting to 0, and updates
                    // the bar and the label.
                    int seekPos = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                    return;
                }
                return;
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track. While the service is stopped and the title already
                // shows a track name, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                // Player errors replace the title line with the message when one is present.
                String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // endregion
}
