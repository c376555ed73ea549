/*
 * Shows a fixed audio playlist in a list with a play bar, and drives playback by sending intents
 * to a bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks. The
 * playlist is either built directly from resource arrays in onCreate or loaded and expanded by
 * Audio177998_PlaylistManager; the manager reports back through local broadcasts to
 * PlaylistManagerReceiver and passes the list through its static current-playlist slot. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Player broadcasts change the seek bar, time texts and play/pause buttons only
 * while this activity's playlist is the one the service holds. Context-menu items open track info
 * dialogs, set ringtones after permission checks, share tracks and manage cache downloads.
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
 * Implements the play-bar click callback and both PlaylistAdapter listener interfaces, which is
 * why refreshList passes this activity three times when it creates the adapter.
 */
public class Audio177998 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    //Activity saved-instance-state keys:
    private static final String KEY_PENDING_ITEM = "GettingTrackInfo";
    /**
     * Keeps lastBadHtml across recreation, so isNewTrackHtml goes on rejecting the same URI after
     * a rotation.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Restores refreshPending, so a refresh that began before the options menu existed still
     * expands its action view once onCreateOptionsMenu runs after recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Restored before onCreate decides whether to load the playlist; onRestart also reads this
     * flag.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    //Track info scroll-view scroll-y position saved instance state key:
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    //SharedPrefs keys:
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both mode keys hold enum names written with name(); getRepeatMode and getShuffleMode turn
     * them back with valueOf, which throws IllegalArgumentException for a stored name that is no
     * longer a constant.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    //Playlist filename:
    private static final String PLAYLIST_FILENAME = "Audio177998_playlist.json";

    //Cache filename:
    private static final String CACHE_FILENAME = "Audio177998_cache.dat";

    //Playlist key:
    private static final String PLAYLIST_KEY = "Audio177998/playlist_513723_552196_177998";

    //Cache id:
    private static final String CACHE_ID = "audio_cache.dat";

    //Dialog ids:
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog API: DIALOG_GET_TRACK_INFO shows a spinner while onPrepareDialog
     * starts the metadata fetch, and showTrackInfo then replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    //Request code for the write-settings screen:
    private static final int REQUEST_WRITE_SETTINGS = 50;

    //Static state:
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds queries it
     * with the key "none".
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    //Toolbar color
    private int barColor;

    /**
     * Last text passed to setTrackTitle, even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a title may be replaced
     * or blanked.
     */
    String statusText;

    /**
     * Set by serviceConnection and cleared only in onDestroy, so it keeps its last value after
     * onStop unbinds; isPlaylistActive is the usual guard before its state drives the UI.
     */
    AudioService service;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so none is registered twice in one start.
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * True from a cache connection until onStop unbinds; onStart binds the cache again only while
     * it is false.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created on each cache connection, and onStop cancels the current one before
     * unbinding.
     */
    private CacheSyncTask cacheTask;

    //Track info dialog:
    private View trackInfoView;
    /**
     * Vertical offset of the track-info dialog's scroll view, read from the live view in
     * onSaveInstanceState and reapplied by a post in onPrepareDialog; showTrackInfo resets it to 0
     * so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog; populateTrackInfo fills them, and they are saved and
     * restored so the dialog can be redrawn after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; onCreate treats a restored non-null value as a fetch still
     * in progress, and showTrackInfo and cancellation clear it.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task; cancelling the progress dialog or destroying the activity cancels it
     * with interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile, so a write from any thread is seen by readers on the UI thread. A live item whose
     * URI equals this value skips the stream metadata request and opens the dialog without
     * metadata.
     */
    volatile String lastBadHtml;

    //Playlist loaded and expandable flag:
    private boolean playlistExpandable;

    //True if track zero should be played once the service is bound and the list is loaded:
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; playTrack, updateSeekBarAndTimes and the receivers read its adapter
     * directly, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //Refresh action:
    private MenuItem refreshItem;

    //Start progress when action item is ready flag:
    private boolean refreshPending;

    //Need refresh action flag:
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; its button and cancel listener clear it, it is
     * saved across recreation, and it also makes onCreate request the playlist with a maximum age
     * of 0.
     */
    boolean showingTrackInfo;

    //The playlist:
    private Playlist playlist;

    private CacheRequest cacheObserver;

    /**
     * Cached view lookups; each setter finds its view lazily when the field is null, and onStop
     * clears trackTitleView and seekBar so they are looked up again in the current layout.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Passed to DisplayNames.getName for the last-resort share text.
     */
    int currentTrackIndex = -1;

    /**
     * A pending sound request: the type is the menu group 1, 2 or 3, not a RingtoneManager
     * constant, and the index is a playlist position; -1 means nothing is pending. The pair
     * survives the settings and permission round trips and is cleared when they finish.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than queuing another toast.
     */
    private Toast toast = null;

    //The current theme's accent color, for active fields:
    private int activeColor = 0xDFFFFFFF;

    //The current theme's color for inactive fields:
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in the connection callback, while bindRequested turns true as soon
     * as bindService is called, so onStart and playTrack do not bind a second time while a
     * connection is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    //Context menu ringtone option-item support:
    private boolean ringtoneAllowed = false;

    //Context menu notification option-item support:
    private boolean notificationAllowed = false;

    //Context menu alarm option-item support:
    private boolean alarmAllowed = false;

    //Context menu share option-item support:
    private boolean shareAllowed = true;

    //Options menu share option-item support:
    private boolean showShareAction = true;

    /**
     * Flipped by titleBlinker on each tick: when true the tick shows the current-time text, when
     * false it hides it.
     */
    private boolean titleVisible = false;

    /**
     * Created while the activity is built on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog change dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    //Track index to auto-play once the list is loaded; negative values are ignored.
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound service and reconciles playlists. If the service already holds a non-empty
     * list that is the same playlist, the activity takes the service's object so both share one
     * list and its position; if the service holds none or an empty one, it receives the activity's
     * list; a different non-empty list is left alone, so another playlist keeps playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // A null result leaves service null, and every later block here is skipped by its
            // service check.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBarAndTimes();

            // A paused track of this playlist starts the blink, matching the Paused case in
            // AudioServiceReceiver.
            if (service != null && isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && service != null) {
                //Set service's playlist if it has none, or adopt the service's if it is the same list:
                final Playlist serviceList = service.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Same reset used wherever this activity hands the service a list: start
                        // index 0 and autoplay off.
                        service.startIndex = 0;
                        service.setAutoPlay(false);

                        // The adapter is pointed at the adopted object too, so adapter and
                        // activity read one list.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }

                //Auto-play requested track index if greater than or equal to zero:
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist, so the indicators still reflect the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; service keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache id, merges the saved cache file, then starts a CacheSyncTask
     * to align item states with files on disk and with the player; a disconnect drops the bound
     * flag and cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo(CACHE_ID);
            cacheService.loadAndMerge(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177998.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current-time text, not the title view; BlinkTimer
     * sets the tick rate, and stopTitleBlink forces the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it sets the bar and the current time, then
     * reschedules itself on the seek bar only if isPlaying() is still true, so the loop ends by
     * itself once playback stops or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    final int seekPosition = service.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        //Post another read.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then whichever of album, artist and year are non-empty in
     * parentheses, comma separated in that order, then the URI for shareable items, all inside the
     * listening_to string. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)";
     * only artist "R" gives "T (R)". With no title the URI alone is used, and a null item yields
     * listening_to with an empty argument.
     */
    private String formatTrackTitle(final AudioItem item) {
        String prefix = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String albumQualifier = item.album;
                final String artistQualifier = item.artist;
                final String yearQualifier = item.year;
                final boolean hasAlbum = albumQualifier != null && albumQualifier.length() > 0;
                final boolean hasArtist = artistQualifier != null && artistQualifier.length() > 0;
                final boolean hasYear = yearQualifier != null && yearQualifier.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += albumQualifier;
                        if (hasArtist) {
                            title += (", " + artistQualifier);
                        }
                        if (hasYear) {
                            title += (", " + yearQualifier);
                        }
                    } else if (hasArtist) {
                        title += artistQualifier;
                        if (hasYear) {
                            title += (", " + yearQualifier);
                        }
                    } else if (hasYear) {
                        title += yearQualifier;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                prefix = title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    prefix = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, prefix);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside touches, so callers clear their pending state in both
     * places.
     */
    final void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Real metadata appends its
     * song title after two line separators and builds a five-line status block: online state,
     * current and unique listeners, peak, maximum and bitrate. Without it only the item title is
     * used and the block stays empty. Artist, album and year are blanked here, so onPrepareDialog
     * hides those sections.
     */
    private void populateTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        final String shoutcast;
        // Emptiness is tested by identity with the shared StreamMetadata.empty() instance; a
        // status of 0 reads as offline.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: the task and pending item are cleared at once, then a posted step removes the
     * progress dialog, fills the fields, resets the scroll to the top and shows the info dialog.
     * Posting defers the dialog swap until the current callback, including onPrepareDialog, has
     * returned.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URI equals lastBadHtml when the
                    // posted step runs.
                    Analytics.logEvent("Audio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current drawable
     * and tints it active; any other mode resets and tints inactive, then returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, stores it and
     * optionally toasts. When shuffle is turned on with an activity list present, the service list
     * is shuffled only if hasSameOrder against that list is false; without an activity list it is
     * always shuffled.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceList;
        if (service != null) {
            serviceList = service.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !serviceList.hasSameOrder(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; the toggle and both menus read the mode back from here
                // through getShuffleMode, not from the playlist field.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint and ALL_TRACKS the plain icon in the active tint; the tint set after the switch
     * is the one that remains.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, then to the local list, then to the indicator and prefs. A
     * null or empty toast text shows nothing, which the options-menu items rely on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showToast) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * One of play and pause is visible at a time: pause only while playing and while this
     * activity's list is the service's, so playback of another playlist still shows the play
     * button here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, any non-null
     * URI counts as new.
     */
    private boolean isNewTrackHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getFilePath exists
     * on disk; CacheSyncTask passes item URIs as the name.
     */
    private boolean isCachedFilePresent(final String localFileName) {
        return cacheService != null && localFileName != null && localFileName.length() > 0
                && new File(cacheService.getFilePath(localFileName)).exists();
    }

    /**
     * Entry point for ringtone, notification and alarm requests once write-settings access is
     * known. It records the request, then either asks for storage permission, first showing a
     * rationale dialog when Android says one is due, with the group number as request code, or,
     * when already granted, sets the sound at once and clears the pending pair. The request route
     * finishes in onRequestPermissionsResult.
     */
    void checkStoragePermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRingtoneType as request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio177998.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining clears the pending pair, so a later permission or
                                // settings result cannot resume this request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            //Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (ringtoneType) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created once with empty text and then only
     * its text changes.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //Hands the given playlist to the service, keeping the current position if it is the same list
    private void syncServicePlaylist(final Playlist playlistLoaded) {
        // Hands a freshly loaded list to the service while keeping playback where it is. With no
        // service list, the loaded list is handed over directly. If the service list neither
        // matches the activity's list nor is the same playlist as the loaded one, the service is
        // left untouched. Otherwise the position comes from the service's index when the loaded
        // list has the same item there, else from a search by item and then by URI. Example:
        // service at 3 playing X, loaded list has X at 5; the check fails, indexOf gives 5 and
        // becomes current.
        if (service != null && playlistLoaded != null) {
            final Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(playlistLoaded)) {
                        return;
                    }
                    //Update playlist preserving position
                    int newPos = serviceList.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(playlistLoaded.getItem(newPos), service.getCurrentItem())) {
                        final AudioItem activeItem = service.getCurrentItem();
                        if (activeItem != null) {
                            newPos = playlistLoaded.indexOf(activeItem);
                            if (newPos == -1) {
                                newPos = playlistLoaded.indexOfUri(activeItem.uri);
                            }
                        } else {
                            newPos = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index as it
                    // was loaded.
                    if (playlistLoaded.isValidIndex(newPos)) {
                        playlistLoaded.setCurrentIndex(newPos);
                    }
                }
                //Preserve play state
                playlistLoaded.playerState = service.getState();
            }
            // startIndex is reset to 0 here, but autoplay is not touched, unlike in playTrack.
            service.setPlaylist(playlistLoaded);
            service.startIndex = 0;
        }
    }

    /**
     * Used when Settings.System.canWrite is false: after confirmation it opens the system
     * write-settings screen for this package, and onActivityResult continues with
     * checkStoragePermission if access was granted and the pending pair is still set.
     */
    void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI must name this app's package, or the settings screen opens for a
                        // different app.
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 derives the active color from the primary text color of the toolbar theme; if
     * that theme attribute is missing, activeColor keeps its previous value. The inactive color is
     * the theme's secondary text color based on the active one, or the active color itself without
     * a theme. Transport buttons, title and times take the active tint, and shuffle and repeat
     * start inactive until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Validates before handing work to SetRingtoneService: storage must be mounted, a playlist
     * must exist, the index must be valid, the item must not be a live stream, and a phone
     * ringtone needs telephony while notification and alarm sounds do not. Each failure shows a
     * long toast giving the reason. ringtoneType here is a RingtoneManager constant.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays a row: it moves the activity list's cursor, takes the item from the adapter, hands the
     * list to the service and sends the service's play action with the index. If the service is
     * not yet bound it binds with the same intent and returns, and onServiceConnected then
     * refreshes the play bar. With no item or no service, only the cursor moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBarAndTimes treat the title as
            // unknown and reload it from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndTimes();
        }
    }

    /**
     * statusText is updated even when the view is not found, so the no_track checks and the saved
     * state stay consistent with what was requested.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other; setAsRingtone is only called with those three.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts the playlist manager's expand action: a playlist built from an expander carrying the
     * key, load mode, stored modes and owner class goes into the manager's static slot, and the
     * intent names the resource arrays for files, titles, descriptions and track types plus the
     * save file. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * both stop the refresh indicator started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("pro.holy.bible.king.james.Audio177998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177998_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The list goes to the manager through its static slot rather than as an intent extra; the
        // intent carries only resource ids and the file name.
        Audio177998_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177998_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177998_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177998_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177998_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, then scrolls to
     * the row saved by saveListPosition. It then honours a pending auto-play only when the service
     * is idle: stopped, or paused on a different playlist, since && binds tighter than ||.
     * Example: AutoPlayTrack 2 while the service is paused on this same list does not play, yet
     * autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177998));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        //If requesting automatic play via an intent:
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlaylistActive = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !isPlaylistActive) {
                    playTrack(autoPlayTrack);
                }
                //Reset auto play track index to prevent playing again when returning to the activity:
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request nothing further happens and autoPlayPending is
                // left as it is.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isPlaylistActive = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !isPlaylistActive) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file rather than getPreferences, so any code opening this name sees the same repeat
     * and shuffle modes; the list position uses the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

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
     * Reads the stored name with OFF as the default; valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode constant. The fallbacks to the playlist, the service and OFF
     * apply when getPrefs returns null.
     */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (service != null) {
                    repeatMode = service.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same valueOf behavior.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (service != null) {
                    shuffleMode = service.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList to scroll back to, using 0 when none is
     * fully visible, for example when one tall row fills the screen, along with the list's player
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The guard behind most UI updates: true only when the service is known and holds the same
     * playlist as this activity, compared with isSamePlaylist rather than by identity.
     */
    private boolean isPlaylistActive() {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for this access, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
     * on devices without a phone radio, blocks ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; before the options menu exists it
     * sets refreshPending instead, and onCreateOptionsMenu replays it once the item is found.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * refreshPending is cleared even without a menu item, so a refresh that ended before the menu
     * was built does not show progress later.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws the play bar from the service. With this activity's list active it enables seeking,
     * sets the maximum to the duration, shows position and total ("0:00" for -1), starts the
     * once-a-second updater while playing and installs the seek listener. Otherwise it disables
     * and zeroes the bar, shows no_track, stops blinking and redraws all rows so none looks
     * current.
     */
    private void updateSeekBarAndTimes() {
        // Looked up on every call instead of cached, since onStop clears the field and the view
        // can be new after recreation.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when it is unknown: no cached view, no status
                    // text, or the no_track placeholder; a title set from a broadcast or an error
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    final int position = service.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    final int duration = service.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only on the active list; the setProgress calls
                        // from the updater also arrive here but have fromUser false.
                        if (fromUser && service != null) {
                            if (isPlaylistActive()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            //Reset all rows so we don't show a now playing row
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("pro.holy.bible.king.james.Audio177998.PlaylistManager.action.SAVE", null, this, Audio177998_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio177998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A barColor of -1 leaves the play-bar background as it is; themeColor is passed on, where -1
     * means derive the colors from the theme.
     */
    @Override
    protected final void applyColors(final int barColor, final int themeColor) {
        if (barColor != -1) {
            this.barColor = barColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Encodes the action in the group id and the playlist index in the item id, which
     * onContextItemSelected reads back. Menu.FIRST is 1, so info, ringtone, notification, alarm
     * and share use groups 6, 1, 2, 3 and 4. An invalid index adds no items and no header, and the
     * ringtone item also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getString(R.string.Audio177998_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177998");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177998_activity_title);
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
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Access is checked again rather than read from resultCode: if granted and a request is
     * pending, it resumes with the storage check; if not, the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes play-bar buttons. Play hands the list to the service and starts at the list's current
     * index; pause and stop only send the service actions. Previous and next go through the
     * service when this list is active; otherwise they just move this list's cursor and redraw the
     * rows, without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getString(R.string.Audio177998_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177998");
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    final Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, and flips between the
                // two values.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new state.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist index; an id of -1 goes to
     * super. Groups 1 to 4 and 6 come from onCreateItemContextMenu, the others handle caching and
     * playback. Cases that return true skip the analytics at the end, which runs only for groups
     * 14 and 15 and for a download started by group 11.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        // The fetch starts in onPrepareDialog, which runs when showDialog displays
                        // the spinner and reads pendingItem.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            case 1: {
                // Groups 1 to 3 first need write-settings access; the group number stays the
                // pending type through both permission steps.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String title = formatTrackTitle(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, DisplayNames.getName(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
                return true;
            }
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded. The download carries a
                    // PendingIntent that starts the audio service's play action for this index,
                    // with the playlist id, manager prefix, title and a second PendingIntent that
                    // reloads the saved playlist file; two RequestCodes.next() values keep the two
                    // PendingIntents apart.
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        final int intentId = RequestCodes.next();
                        final Playlist list = playlist;
                        final String title = item.title;
                        final Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", list.id);
                        }
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177998_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio177998_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, intentId, serviceIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download goes straight through it;
                        // otherwise the same request is sent to AudioCacheService as a DOWNLOAD
                        // intent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, pendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        // Downloads without autoplay, through the bound cache service or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            final Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(index);
                break;
            }
            // Pause here, and stop in group 17, act only when this list is active and the row is
            // its current track, so choosing them on any other row does nothing.
            case 16: {
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    final Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                return true;
            }
            // Restarts a track: for the active list's current track it seeks to 0 and also zeroes
            // the cached progress; for any other row it only zeroes the cached progress, which
            // needs a bound cache service. Rows are redrawn when anything changed.
            case 18: {
                if (service != null && playlist != null) {
                    boolean needsViewUpdate = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needsViewUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        needsViewUpdate = true;
                    }
                    if (needsViewUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            final Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        analyticsEventName();
        getString(R.string.Audio177998_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177998");
        return true;
    }

    /**
     * Builds the UI, restores dialog and refresh state, then chooses how to obtain the playlist.
     * If the manager is not loading, an expandable playlist is requested from the saved file with
     * the LOAD action and arrives later through PlaylistManagerReceiver; otherwise the list is
     * built from resources and shown at once. If the manager is already loading, only the refresh
     * flags are set on a fresh start, and the refresh indicator shows while it expands.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177998_activity_title);

        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                //Hide container
                controlStub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo;
        if (savedInstanceState != null) {
            // A restored pending item counts as info still being fetched, which, like an open info
            // dialog, replaces the one-day age limit below with 0.
            gettingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_ITEM);

            if (pendingItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingInfo = false;
        }

        final Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not repeat an
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio177998_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177998_track_types, R.array.Audio177998_track_files);

            if (playlistExpandable) {
                //Indicate refresh action is needed
                needRefreshAction = true;

                //Require an online check after a day unless track info is being shown
                final long maxAge = !showingTrackInfo && !gettingInfo ? 86400000L : 0L;
                // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver call expandPlaylist.
                final Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177998.PlaylistManager.action.LOAD", null, this, Audio177998_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;

                // Non-expandable playlists are built here on the UI thread from the four resource
                // arrays with the stored modes, with no manager round trip.
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio177998_track_files, R.array.Audio177998_track_titles, R.array.Audio177998_track_descriptions, R.array.Audio177998_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();

                //Show the list
                refreshList();
            }
        } else {
            // After recreation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                //Ensure flags are set if we need them:
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177998_track_types, R.array.Audio177998_track_files);
            }
            if (Audio177998_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive both colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once and kept by the activity until removeDialog, so its contents are
     * filled in onPrepareDialog; trackInfoView keeps the inflated layout for that. Cancelling the
     * spinner cancels the running fetch and removes the dialog, so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        //Cancel task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists, and a refresh that began before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its result does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Shuffle items apply their mode but report not consumed, so the item also reaches super;
     * repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio177998_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177998");
                Analytics.logEvent("Audio", "Refresh", null);
                consume = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                } else {
                    consume = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                } else {
                    consume = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                } else {
                    consume = false;
                }
                break;
            }
            // Prefers what the service is playing: its now-playing text unless it is no_track,
            // plus the item URI when shareable. Without a track it falls back to the list's
            // current item, and finally to a display name.
            case R.id.share: {
                String shareMessage = "";
                if (service != null && service.hasTrack()) {
                    final String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = formatTrackTitle(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, DisplayNames.getName(this, currentTrackIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                consume = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false;
                break;
            }
            case R.id.stop: {
                if (service != null) {
                    final Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                consume = true;
                break;
            }
            default: {
                consume = false;
                break;
            }
        }
        if (!consume) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so refreshList can restore it.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs every time a dialog is shown. For DIALOG_TRACK_INFO it fills the title, or
     * track_has_no_title, and shows artist, album, year, stream status and description only when
     * their text is non-empty. For DIALOG_GET_TRACK_INFO it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // With the flag off, the views keep whatever the last showing put there.
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted to run after the current layout work, so the saved offset is
                            // applied once the description has its height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live items query stream metadata unless their URI equals lastBadHtml, in which case
            // the dialog opens without metadata; bundled assets are read through an asset file
            // descriptor under the playlist folder; anything else is read by URI. Track metadata
            // is handed to Audio177998TrackInfoListener, and the live and failure paths end in
            // showTrackInfo.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                            break;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }
                    pendingItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackMetadata metadata) {
                            pendingItem = null;
                            new Audio177998TrackInfoListener(Audio177998.this, item).onTrackInfo(metadata);
                        }
                    };
                    if (item.isAsset()) {
                        //Read the ID3 info from the bundled asset
                        final TrackInfoTask task = new TrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            final String localName = item.uri;
                            final String path = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String assetPath = path != null && !"".equals(path) ? path + "/" + localName : localName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    final TrackInfoTask task = new TrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    break;
                }
                // With no pending item there is nothing to fetch, so the spinner is removed in a
                // posted step.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Each time the menu opens, the submenu items matching the stored shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem modeItem;
                int repeatModeOptionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeOptionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeOptionId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        repeatModeOptionId = R.id.repeat_mode_off;
                        break;
                    }
                }
                modeItem = repeatModeSubMenu.findItem(repeatModeOptionId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the group numbers set by checkStoragePermission, mapped back to
     * ringtone, notification and alarm; an empty result array means the request was cancelled. The
     * pending pair is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what the two dialogs and the play bar need to be rebuilt. The scroll offset is read
     * from the live dialog only while it is shown; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with the START action unless already bound or a bind is pending,
     * binds the cache service, registers the three local receivers, then redraws the play bar from
     * whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarAndTimes();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds both services, unregisters the receivers and drops cached views. service keeps its
     * last value until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio177998_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopTitleBlink();
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists from the manager's static slot when it reports LOADED or EXPANDED, applying
     * the stored repeat and shuffle modes over those in the list. syncPlayer is decided against
     * the old list before the field is replaced: the service gets the new list only if it had none
     * or held the same playlist, so a different playlist playing is not cut off.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean syncPlayer = false;
                if (service != null) {
                    //Prevent clearing playing track:
                    final Playlist serviceList = service.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        syncPlayer = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlistLoaded = Audio177998_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {

                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (syncPlayer) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updateSeekBarAndTimes();

                    if (service != null && isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //We have no stored playlist, so expand it from the resources:
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without the save, and the refresh indicator stops
                // whether or not a list arrived.
                boolean syncPlayer = false;
                if (service != null) {
                    //Prevent clearing playing track:
                    final Playlist serviceList = service.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        syncPlayer = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistLoaded = Audio177998_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (syncPlayer) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAction();
            } else if ("pro.holy.bible.king.james.Audio177998.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has a visible effect.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while this activity's playlist is not the service's, so another
     * playlist's playback never changes this play bar. STATE_CHANGED maps each state to buttons,
     * blink and title and then redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        // Preparing shows the pause button as if playing and restarts the time at
                        // 0:00.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop blanks the title, but a no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndTimes();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // While stopped, a new text is blanked unless the title is currently the
                    // no_track placeholder.
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    //Brings the cache states of the playlist items in line with the cached files and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute(); the task reads the activity's playlist, services and helpers from
         * its background thread through this reference.
         */
        Audio177998 activity;

        /**
         * For each item with a cache entry: a downloaded flag without a file is cleared; a
         * DOWNLOADED state gets the flag if the file exists and drops to NONE if not; on Wi-Fi,
         * QUEUED cacheable non-live items start downloading; PLAYING or STREAMING on anything but
         * the service's current item becomes STOPPED. The current item is then set to STREAMING,
         * PLAYING or PAUSED. Without a service only the file checks run. Cancellation is checked
         * between items.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist list = activity.playlist;
            boolean updated = false;
            if (list != null && activity.cacheService != null) {
                final boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.service != null) {
                    // When another list is playing, AudioItem.empty() stands in as the active
                    // item, so no row of this list matches it.
                    final boolean isActiveList = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    final AudioItem activeItem = isActiveList ? activity.service.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.uri;
                            final boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.cacheService.hasEntry(uriString)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry only stays downloaded while its file
                                    // still exists; otherwise the flag is cleared, so a missing
                                    // file demotes it.
                                    if (!activity.isCachedFilePresent(uriString)) {
                                        activity.cacheService.setItemDownloaded(uriString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(uriString)) {
                                        activity.cacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActiveList || !isActiveItem)) {
                                    activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isActiveList && isActiveItem) {
                                final CacheItem.CacheState newState;
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the active item's state unchanged.
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uriString, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.uri;
                            if (activity.cacheService.hasEntry(uriString)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFilePresent(uriString)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(uriString)) {
                                        activity.cacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cache = activity.cacheService;
            }
            // The flag tells onPostExecute whether the rows need a redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
