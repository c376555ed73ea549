/*
 * An activity that shows an audio playlist with a control bar. It drives playback through a bound
 * AudioService and keeps download caching in step through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers for playback state, ringtone results and
 * playlist-manager results; onStop unbinds them, unregisters the receivers and saves an expandable
 * playlist. The playlist is either built at once from resource arrays or loaded and expanded in
 * the background by Audio177948_PlaylistManager. That manager's broadcasts swap in the new list,
 * hand it to the audio service and refresh the RecyclerView adapter. Shuffle and repeat modes
 * persist in shared preferences and are copied into the activity playlist and the service
 * playlist, and a per-track context menu offers track info, sharing, ringtone-style assignment and
 * cache actions.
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
 * Acts as the click listener for every control-bar button and as the adapter's callback for row
 * taps and row context menus, so all user input arrives through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio177948
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * The list and its layout manager are kept as fields because refreshList, saveListPosition and
     * the broadcast receivers all read them after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcast manager obtained once in onCreate; all three receivers are registered on it
     * in onStart and removed from it in onStop, so broadcasts reach this activity only between
     * those two calls.
     */
    private LocalBroadcastManager broadcastManager;

    // For displaying the current playback time and selecting the seek position
    private TextView currentTimeView;
    /**
     * The view fields are looked up lazily by their setters and stay cached until onStop clears
     * some of them.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Re-read from the layout on each updatePlaybackUi call and set to null in onStop, which also
     * halts progressUpdater because that runnable returns when it finds no seek bar.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing, so it can be
     * saved in onSaveInstanceState and shown again after recreation.
     */
    private String statusText;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both hold the same tracks, and from then on the two share one object.
     */
    private Playlist playlist;
    /**
     * Starting tint values for controls; applyThemeColors overwrites both during onCreate once the
     * toolbar theme is resolved.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Background colour of the control bar, set only by applyColors when it is given a value other
     * than -1.
     */
    private int barColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected.
     * bindRequested stops onStart from calling bindService again while a bind is still pending,
     * and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When true, the next service connection or refreshList plays track 0 if no explicit
     * autoPlayTrack is waiting; both places clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Feature switches for the row context menu: an entry is added, and acted on in
     * onContextItemSelected, only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Records that the refresh spinner should start once the refresh menu item exists, because the
     * load may start before the options menu is created.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick so the view alternates
     * between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * True when the track resources describe a playlist that Audio177948_PlaylistManager must load
     * or expand, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the activity hands over a non-configuration instance and reset false in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * On each tick it toggles the visibility of the current-time label, not the title. It is
     * started while playback is paused and stopped through stopTitleBlink, which also leaves the
     * label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio177948.this.currentTimeView != null) {
                Audio177948.this.currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // For preventing sending the same track info request multiple times in a row when it fails
    volatile String lastBadHtml;

    /**
     * Each receiver field is non-null only while its receiver is registered; onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The refresh action item, kept so the spinner can be expanded or collapsed later. It is null
     * when the menu has no refresh entry or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * The running cache-state check. It is started after the cache service binds and cancelled in
     * onStop.
     */
    private Audio177948.AudioCacheCheckTask cacheTask;
    /**
     * One Toast is reused by showToast, so a rapid series of mode changes replaces the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * A ringtone request waiting on a permission. The type is 1 for ringtone, 2 for notification
     * and 3 for alarm; -1 in both fields means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Service instance taken from the binder. It may be null even after connecting, so every use
     * checks it first.
     */
    private AudioService audioService;
    /**
     * True while the track-info dialog (dialog id 2) is open. Both close paths of that dialog
     * clear it, and it is saved so the dialog can be reopened after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The task fetching track info. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info was asked for. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved as a parcelable so a fetch can resume after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Bound cache service together with its bound flag. pendingCacheHandle is cleared when the
     * service disconnects.
     */
    private AudioCacheService audioCacheService;
    private CacheRequest pendingCacheHandle;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent. It is read only on a fresh launch, and -1 means no
     * automatic playback.
     */
    private int autoPlayTrack = -1;

    private static boolean sFirstLaunch = true;
    /**
     * Ad helper shared by every instance of this activity because it is static.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * Created during field initialisation on the main thread, so the runnables posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Index passed to DisplayNames.getName when building share text if no other now-playing text
     * was found.
     */
    int lastIndex = -1;
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo fills them, onPrepareDialog copies them into the
     * views, and they are saved and restored so the dialog shows the same data after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Name of the JSON file the playlist manager loads from and saves to; it evaluates to
     * "Audio177948_playlist.json".
     */
    private static final String PLAYLIST_FILENAME = "Audio177948" + "_playlist.json";
    /**
     * Preference file holding the persisted shuffle and repeat modes. The list position is stored
     * separately, in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "pro.holy.bible.king.james.AudioActivity";

    /**
     * Context-menu group ids select the action and the item id carries the track index. Groups 11
     * to 19 are handled in the nested switch of onContextItemSelected; onCreateItemContextMenu
     * adds groups 1 to 4 and 6.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_RESUME = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Periodic seek-bar refresh. It reads the service position and reposts itself every 1000 ms
     * while the service reports playing, so pausing or stopping ends the chain after one more
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                final int currentPosition = audioService.getPosition();
                // The service returns -1 when it has no position; the bar is then given -1 and the
                // label reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the callback runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Binding callbacks for AudioService. On connect they reconcile the service playlist with the
     * activity's, start any pending autoplay and paint the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceRef.get(), which may return null, so
            // the steps below check audioService again.
            Audio177948.this.audioService = (AudioService) binder.serviceRef.get();
            Audio177948.this.serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already playing.
            updatePlaybackUi();
            // Blink the time display while playback is paused
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused
            ) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Reconciliation needs both lists. With no activity playlist yet, the later
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast does this work instead.
            if (Audio177948.this.playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Audio service playlist is empty. Force it to have the same
                    // contents as this activity playlist.
                    audioService.setPlaylist(playlist);
                    // Like playTrack, it resets startIndex and turns auto-play off after handing
                    // the service a playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // We have an audio service playlist. See if it has the same tracks
                    // as this activity playlist.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the audio service playlist in this activity
                        Audio177948.this.playlist = audioServicePlaylist;
                        // From here the activity and the service share one playlist object, so
                        // index and state changes made by the service show up in the list as soon
                        // as the adapter redraws.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Tell the adapter to display the new playlist content
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent takes precedence over the generic
                // autoplay of track 0. Both markers are cleared so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    // Start playing
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        // Start playing track 0
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Initialize repeat/shuffle indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio177948.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. Once connected, the cache state is loaded and a
     * background check brings every playlist entry up to date.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            Audio177948.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio177948.this.cacheBound = true;

            // Switches to the shared cache file first and then merges this activity's own cache
            // file into it, so the check task sees the combined entries.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio177948_cache.dat");
            // The activity reference has to be set before execute, because doInBackground reads
            // every field through it.
            Audio177948.this.cacheTask = new AudioCacheCheckTask();
            Audio177948.this.cacheTask.activity = Audio177948.this;
            Audio177948.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect also drops any pending cache request, since it belonged to the lost
            // connection.
            Audio177948.this.cacheBound = false;
            Audio177948.this.pendingCacheHandle = null;
        }
    };

    /**
     * Builds the share text for an item as "title (album, artist, year)", leaving out empty parts
     * and the parentheses when all three are empty, then appends the uri for shareable items. The
     * result is wrapped in the listening_to string; a null item formats an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String trackAlbum = audioItem.album;
                hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                String trackArtist = audioItem.artist;
                hasArtist = (trackArtist != null && trackArtist.length() > 0);
                String trackYear = audioItem.year;
                hasYear = (trackYear != null && trackYear.length() > 0);
                // Example: title "Psalm 23", no album, artist "Reader", year empty gives "Psalm 23
                // (Reader)". With album "Psalms" as well it gives "Psalm 23 (Psalms, Reader)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else {
                        // Without an album the artist leads; the year is comma-joined only after
                        // the artist, otherwise it stands alone inside the parentheses.
                        if (hasArtist) {
                            nowPlaying += trackArtist;
                            if (hasYear) {
                                nowPlaying += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += trackYear;
                            }
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }

                // Append the track URI
                if (audioItem.isShareable()) {
                    // The uri is joined with a single space so it stays separate from the title
                    // text.
                    String uri = audioItem.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += uri;
                }
            } else {
                // An item with no title is described by its uri alone, and its shareable flag is
                // not checked in this branch.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Every path ends in this format call, so the returned string is never the raw title.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Builds a yes/no dialog. The same listener is attached to both buttons and must tell them
     * apart by the `which` argument; dismissing with back calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, okClickListener);
        builder.setNegativeButton(android.R.string.no, okClickListener);
        builder.setOnCancelListener(cancelListener);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata, then swaps the
     * progress dialog (id 3) for the info dialog (id 2). Task callbacks and error paths call it,
     * so the UI work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem ae, final StreamMetadata metadata) {
        // Dropping the task reference first means a later cancel of the progress dialog finds no
        // task and does nothing.
        if (trackInfoTask != null) {
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3, rather than dismissing it, makes the next showDialog(3)
                    // build a new progress dialog.
                    removeDialog(3);

                    String description;
                    // Without real metadata only the item title is used and the stream section is
                    // left empty, which hides it in onPrepareDialog.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = ae.title;
                        description = "";
                    } else {
                        final String delim = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        // A non-empty song title is placed after a blank line: item title "Radio"
                        // and song "Hymn" give "Radio", an empty line, then "Hymn".
                        if (title.length() > 0) {
                            trackInfoTitle = ae.title + delim + delim + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = ae.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status (status 0 means offline), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        description
                                = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                        + delim
                                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + delim
                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + delim
                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + delim
                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; this
                    // dialog path never fills them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ae.description;

                    // A new dialog starts scrolled to the top; a restored dialog uses the saved
                    // offset instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog created once by onCreateDialog, and
                    // onPrepareDialog copies the fields just set into its views.
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from lastBadHtml,
                    // according to isNewTrackInfo.
                    Analytics.logEvent("Audio", "Show Track Info", isNewTrackInfo(ae.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service playlist, repaints the
     * indicator, persists the mode under PLAYLIST_MODE and shows the optional toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles at once; choosing SEQUENTIAL only changes the mode field
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as the activity, or a list already in the
                // same order, it is not shuffled a second time, so both lists keep one order.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value on its next call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so mode changes made from the menu show no toast.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Active shuffle is tinted with the accent colour and inactive with the secondary colour; the
     * drawable is reset only for the inactive case.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            if (mode != Playlist.ShuffleMode.SHUFFLE) {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }
            indicator.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? accentColor : secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses icon and tint for each repeat mode: OFF and unknown values show the plain icon in
     * the secondary colour, ONE_TRACK shows the single-repeat icon in the accent colour, and
     * ALL_TRACKS shows the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The SRC_IN filter set on the next line replaces this one, so the icon ends
                    // up tinted with accentColor.
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the activity playlist, repaints the indicator and
     * persists it under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the caller reports
     * playing and this activity's playlist is the one the service holds.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Verify this is the current playlist before changing play/pause icons
        final boolean playing = isPlaying && isCurrentPlaylistPlaying();

        // The buttons are found lazily, so this works before or after onCreate wired them.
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

    /**
     * False for a null url or for the url stored in lastBadHtml; with lastBadHtml null, every
     * non-null url counts as new.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Make the audio service use the given playlist, keeping the position of its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over. If the service holds no
        // playlist, the new list is handed over as it is, without copying index or player state.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // The service list gets no index recovery when it already matches the activity's
                // current list.
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    // A service playing a different set of tracks keeps its own playlist
                    // untouched.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the playing track's index in the new list: the service's index is
                    // tried first, then the item, then its uri. Example: the service is at index 4
                    // on item X, the new list has a different item at 4 and X at 6, so the new
                    // list's current index becomes 6.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows show the right playing or paused
                // marker after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dispatches control-bar clicks by view id. Play, pause and stop send service intents;
     * previous and next either command the service or only move the list cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Start playing
                if (audioService != null) {
                    // Make sure the current playlist matches the audio service playlist
                    audioService.setPlaylist(playlist);
                    // The service is first given the activity playlist, so Play acts on the list
                    // on screen even when the service held another.
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when no playlist exists;
                    // PLAYER_TYPE 0 matches the value used for the bind intent in onStart.
                    playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics reports
                    getEventName();
                    getString(R.string.Audio177948_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177948");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are plain action intents sent whether or not this playlist is the
                // one playing.
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    // When another playlist is playing, or none is, previous and next only move
                    // the highlighted row without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    // MANUAL is the advance reason used for this button.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; any mode other than SEQUENTIAL switches back
                // to SEQUENTIAL.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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
                }
            }
        }
    }

    // Register broadcast receivers and perform other initialization.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the control bar and list, restores saved dialog and refresh state, then gets the
        // playlist either synchronously from resources or by asking the playlist manager.
        super.onCreate(savedInstanceState);

        // Shared broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177948_activity_title);

        // Initialize the player controls
        ViewStub audioCtrl = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated panel keeps the id from its own layout. If inflation returns
        // null the stub is hidden so no empty space is left.
        if (audioCtrl != null) {
            audioCtrl.setLayoutResource(R.layout.music_controls);
            audioCtrl.setInflatedId(View.NO_ID);
            View audioPanel = audioCtrl.inflate();
            if (audioPanel == null) {
                audioCtrl.setVisibility(View.GONE);
            }
        }
        // Each control is optional in the layout, so listeners are attached only to views that
        // exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio177948.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio177948.this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(Audio177948.this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(Audio177948.this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio177948.this);
        }
        ImageButton repeatOrderIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatOrderIndicator != null) {
            repeatOrderIndicator.setOnClickListener(Audio177948.this);
        }

        // Check to see if we are restoring previous state
        boolean trackInfoPending = false;
        // A saved state means recreation: track-info and refresh flags come back from the bundle,
        // and the launch intent's autoplay is skipped below.
        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the info dialog was open or a fetch was under way; it
            // changes the load age sent further down.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running, and onPrepareDialog for id 3
            // restarts it.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before any service connection can supply a new
            // one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore refresh action status
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            // Restoring needRefreshAction keeps the refresh item in the menu after recreation,
            // even when the manager was busy and no playlist was rebuilt.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final Intent intent = getIntent();
        // Only a fresh launch reads autoplay from the intent, so rotation does not restart the
        // chosen track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is cleared on every create; nothing in onCreate asks for track 0 to
        // play.
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is made here, and its
        // result arrives later through the receiver registered in onStart.
        if (!Audio177948_PlaylistManager.isLoadingOrExpanding(Audio177948.this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177948_track_types, R.array.Audio177948_track_files);
            if (this.playlistExpandable) {
                // Expandable playlists get a refresh action, because their contents come from the
                // manager.
                needRefreshAction = true;

                // Set maximum age
                long maxAge = 24 * 60 * 60 * 1000;
                // The load age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; when track info
                // was open or pending, the manager is sent 0 instead.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                // Load from external file
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177948.PlaylistManager.action.LOAD", null, this, Audio177948_PlaylistManager.class);
                // The manager reads the file name and age from these extras; its reply is the
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Build the playlist from the asset tracks
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is given to the builder in expandPlaylist.
                builder.key = "Audio177948/playlist_513723_552196_177948";
                // Builds the list from four parallel resource arrays: files, titles, descriptions
                // and types.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio177948_track_files, R.array.Audio177948_track_titles, R.array.Audio177948_track_descriptions, R.array.Audio177948_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat settings.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // build produces the playlist synchronously, so refreshList can attach it to the
                // adapter right away.
                playlist = trackBuilder.build();

                // Build and assign the list adapter
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy, both flags are recomputed from the
                // resources; after recreation the restored values stand.
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(this, R.array.Audio177948_track_types, R.array.Audio177948_track_files);
            }
            // Manager is expanding track list
            if (Audio177948_PlaylistManager.isExpanding(Audio177948.this)) {
                // The spinner may be deferred through refreshInProgress until the options menu
                // exists.
                startRefreshSpinner();
            }
        }

        // Set up the media player to be controlled by the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();
        // The display rotation is recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Resolves the accent and secondary colours and tints every control with them: play, pause,
     * previous, next and the text labels use the accent; the shuffle and repeat icons use the
     * secondary colour.
     */
    private void applyThemeColors(int color) {
        // Get theme bar color from canonical attribute
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute and a colour of -1, accentColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Get secondary color
        secondaryColor = accentColor;
        // The secondary colour starts equal to the accent and is replaced by the theme's secondary
        // text colour when a toolbar theme exists; the accent is passed to that lookup as well.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // This starts the indicators in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator later retint them with the accent when a mode is active.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Overrides consulted by the base activity for its type label, title and class list.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177948_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Called by the base activity with theme colours. A bar colour of -1 leaves the control-bar
     * background unchanged, and an accent of -1 lets applyThemeColors derive the accent from the
     * theme.
     */
    @Override
    protected final void applyColors(int barColor, int accentColor) {
        if (barColor != -1) {
            this.barColor = barColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Ad display is decided by the shared helper with the "none" argument.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * Supplies the audio_main layout, which contains the views that onCreate looks up.
     */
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
     * A row tap plays that track at once. Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int id) {
        if (id < 0) {
            return;
        }
        // Play selected track
        playTrack(id);
        getEventName();
        getString(R.string.Audio177948_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177948");
    }

    /**
     * The menu item id is the track index and the group id is the action, so onContextItemSelected
     * can recover both. Invalid indices or a missing playlist leave the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            // The track-info entry needs a real item; without one only a generic header is set.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, as judged by hasTelephony.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Remove resources in onDestroy(). Note that onPause() and
    // onStop() might not be called.
    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops a fetch whose callback would otherwise show a dialog
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Drops the service reference; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and playlist state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save last list position
        saveListPosition();

        // Reset here so the flag only lasts from a retain call until the next pause.
        retainedInstance = false;
    }

    /**
     * Resumes ads on restart only for expandable playlists.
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

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back: track-info contents and flags, the last failed
     * url, refresh-spinner state and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info
        if (pendingTrackItem != null) {
            // A null item is not written, and onCreate then treats the key as missing.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the live dialog only while it is showing; otherwise
            // the last stored trackInfoScrollY is saved.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Fields are saved even when null; onCreate reads them back as null.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh action status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        // Saved so a recreated activity keeps the refresh item and its spinner.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, reads the player mode, registers the broadcast receivers and refreshes
     * the controls. Every step is guarded so repeated starts do not double-bind or
     * double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!this.cacheBound) {
            // The cache check task starts from onServiceConnected, not from here.
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Get audio player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;
            // The bind intent carries the START action and player type 0, the same player type
            // used by the play intents.
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for track state changes
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver ignores them unless this playlist is the one playing.
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Start listening for ringtone set results
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, which setRingtone starts.
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Start listening for playlist results
        if (playlistManagerReceiver == null) {
            // Every outcome of the playlist manager's load, save and expand requests, plus its
            // errors, goes to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service connects, so the controls usually start disabled;
        // onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: unbinds, saves the playlist, cancels the cache check, unregisters the
     * receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind the cache service
        if (this.cacheBound) {
            // cacheBound is cleared here because onServiceDisconnected does not run for an unbind
            // the activity asked for.
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        // Save current playlist (if it is expandable and not being saved or expanded)
        if (this.playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding
            // it.
            if (!Audio177948_PlaylistManager.isSavingOrExpanding(Audio177948.this)) {
                savePlaylist();
            }
        }

        // Cancelling makes doInBackground's loops stop and onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for track state changes
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone set results
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist results
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        // A null seek bar makes progressUpdater return, which ends its repost chain while the
        // activity is stopped.
        seekBar = null;
        // Stops the blink and leaves the time label visible, so it is not left hidden after the
        // activity returns.
        stopTitleBlink();
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is stored before the view check, so the text survives even when the title view
     * does not exist.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label view is cached, which also lets stopTitleBlink find it later.
     */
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

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * Controls are live only when the service is bound and holds this playlist; otherwise
     * everything resets to zero and the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view is not cached yet,
                    // no title exists, or the title is the no_track placeholder, so an error
                    // message set earlier is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        // Example: a position of 83000 ms goes to the bar as 83000 and the label
                        // reads whatever TimeFormat.format gives for it; -1 shows 0 and 0:00.
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning the service does not know it, shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the repost chain only while playing; a paused track shows a fixed
                        // position.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when this playlist is playing and
                // always update the label, while programmatic setProgress calls are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The fallback path: no service, or another playlist playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Stop blinking and leave the current time visible
    private void stopTitleBlink() {
        // Does nothing until setCurrentTime has looked up currentTimeView.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the playlist to the manager's static slot before sending the SAVE intent with the file
     * name, and the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio177948.PlaylistManager.action.SAVE", null, this, Audio177948_PlaylistManager.class);
        saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio177948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches the current playlist to the adapter, creating the adapter on first use, restores
     * the saved scroll position and then starts any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177948));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Reads the activity-private preference written by saveListPosition; 0 when nothing was
        // saved.
        if (prefs != null) {
            int lastChapterIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastChapterIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track plays only if the service is stopped, or paused on a different
            // playlist, so a paused track from this same list is not restarted. autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylistUri = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistUri)) {
                    int playIndex = this.autoPlayTrack;
                    playTrack(playIndex);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending autoplay there is nothing more to do, and
                // autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                // Start playing if audio service is not playing this playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylistUri = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylistUri)) {
                    // Start playing track 0 of newly loaded playlist
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a private file shared by name, separate from the list position
     * stored through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf either returns a constant or throws for an
     * unknown name, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Despite its name this does not check playback: it is true whenever the service's playlist
     * has the same tracks as the activity's, whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(playingPlaylist);
        }
        return false;
    }

    private boolean canWriteSettings() {
        // The WRITE_SETTINGS permission check was added
        // in API level 23
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Below API 23 the method returns true without checking.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces the activity playlist; a
     * missing saved list triggers expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Playlist has been loaded or created
            if ("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs against the old playlist, before it is replaced: if the service
                // holds no list, or the same list as the activity, it is given the new one
                // afterwards.
                boolean refreshUiNeeded = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refreshUiNeeded = true;
                }
                // Get current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes come from preferences rather than from the loaded file, so the user's
                // current settings win.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177948_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service keep playing its current track at its new position when the
                    // loaded list has the same tracks.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written straight back through the manager.
                    savePlaylist();

                    // The service gets the new list only under the condition computed before the
                    // swap.
                    if (refreshUiNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Blink the time display while playback is paused
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            ) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else {
                // No playlist has been loaded for us
                if ("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Ask the Audio177948_PlaylistManager to expand it for us
                    expandPlaylist();
                } else {
                    // The playlist has been expanded
                    if ("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same replacement as the loaded case, but with no save here because the
                        // expand request asked the manager to save afterwards.
                        boolean refreshUiNeeded = false;
                        if (audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                            refreshUiNeeded = true;
                        }
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio177948_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            refreshList();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (refreshUiNeeded) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        // The spinner stops even when the manager returned no playlist.
                        stopRefreshSpinner();
                    } else {
                        // The playlist has been saved
                        if ("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            // Something went wrong
                            if ("pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // The status name is mapped to PlaylistStatus; only
                                // ERROR_EXPANDING has an effect, stopping the spinner.
                                final String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                            // Expansion failed
                                            stopRefreshSpinner();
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
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start the spinner once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while this playlist is the service's one, so another
     * activity's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                // The player-type extra is read but not used.
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title shows the upcoming track and the pause button
                    // appears, before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also starts the progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A paused track shows play again and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // The seek bar is looked up again because it may not be cached yet.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real track title is cleared to empty on stop, while the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the now playing track name
                            setTrackTitle("");
                        }
                        break;
                }
                // Show current state in list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws the rows so their playing, paused or stopped markers follow the new
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label are updated only when the seek bar is cached; a missing extra
                // counts as position 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String positionText = TimeFormat.format(position);
                    setCurrentTime(positionText);
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        // While stopped, a new text does not bring back a cleared title unless the
                        // title is the placeholder.
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Keep the track name cleared while stopped
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a null message leaves the title
                // alone.
                final String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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
     * Makes playIndex the playlist's current track and, when the adapter has that item and the
     * service exists, hands the playlist over and sends a play intent. If the service is not bound
     * yet, it binds with the same intent and onServiceConnected refreshes the UI.
     */
    private void playTrack(int playIndex) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playIndex);
        }
        // The item is read from the adapter, which was given this playlist by refreshList.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(playIndex);
        }
        // Without an adapter item or a service, only the playlist index moves.
        if (audioItem != null && audioService != null) {
            // Initialize playlist (with user's current modes)
            audioService.setPlaylist(playlist);
            // Resets startIndex and turns off auto-play, so the explicit TRACK_INDEX in the intent
            // selects what plays.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Build intent to play this track
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio177948.this, audioService.getClass());
            // The index is passed explicitly, so the service does not depend on the playlist's
            // current index.
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playIndex);

            // Make it start playing
            startService(intent);

            // Reset the track title
            trackTitleView = null;

            // Binding here reuses the play intent, so a lost binding is restored while playback
            // starts.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shows text in the shared toast; empty or null text shows nothing.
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

    /**
     * Sets the track as ringtone, notification or alarm (types 1, 2, 3) once storage write
     * permission is held. Otherwise it requests the permission, using the type as the request code
     * so onRequestPermissionsResult can finish the job.
     */
    private void startSetRingtone(final int permissionType, final int trackIndex) {
        // Save this request to perform it again
        // when/if permission is granted later.
        pendingPermissionType = permissionType;
        // The pending fields are written first because the permission callbacks read them.
        pendingTrackIndex = trackIndex;
        // Storage permission is checked here; the system-settings write permission was already
        // checked by the caller.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user must confirm before the request;
            // declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Tell user why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is still 1, 2 or 3 here and
                                        // becomes the request code.
                                        ActivityCompat.requestPermissions(Audio177948.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Returns without clearing the pending fields; onRequestPermissionsResult clears them
            // after acting.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Maps request type to RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
        // to TYPE_ALARM; other values do nothing.
        switch (permissionType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the request has been handled.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 come from startSetRingtone; the track index comes from the pending
     * field because the callback carries no index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and then nothing is
                // set.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear any pending request
        pendingPermissionType = -1;
        // Cleared whatever the outcome, so a denial does not leave a stale request that
        // onActivityResult could replay.
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, the index is valid, the item exists, the
     * track is not a live stream and, for the ringtone type, that the device has telephony. It
     * then starts SetRingtoneService with the item, the playlist folder and the type; each failed
     * check shows its own toast.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound file, and the message names the requested
                    // type.
                    if (audioItem.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by setRingtone are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        final String typeName = getString(typeResId);
        return typeName;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Creates the two managed dialogs once: id 2 is the track-info dialog and id 3 the
     * indeterminate progress dialog shown while track info loads. Their contents are filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflate the layout for the dialog
                // using null for the view root
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; the
                // view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(Audio177948.this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // save does not reopen the dialog after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog alert = builder.create();
                return alert;

            case 3:
                ProgressDialog progress = new ProgressDialog(Audio177948.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a fresh one. With no task running, the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // No longer needed
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with the share icon; when sharing is off it is
        // removed.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so the spinner can be driven later; a deferred request recorded in
            // refreshInProgress starts it now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If manager is still retrieving track list
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu setup ends in the base activity's helper, which gets the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index and the group id the action. Ringtone-type groups go through
     * the permission flow, share starts a send intent, track info starts the progress dialog, and
     * groups 11 to 19 drive the cache and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem audioItem = null;
        // Menu items built here all carry a track index as their id.
        final int index = item.getItemId();
        // Context entries always carry the track index as item id, so -1 means the item is not one
        // of ours.
        if (index != -1) {
            final int groupId = item.getGroupId();
            // The track-info group is handled in the else branch at the end; every other group
            // goes through this switch.
            if (groupId != MENU_GROUP_TRACK_INFO) {
                boolean updatedPosition = false;
                // The label lets the cache cases leave the outer switch directly with `break
                // menuGroups`, skipping the analytics and reaching the final return true.
                menuGroups:
                switch (groupId) {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // With the settings write permission the ringtone flow starts at once;
                            // without it, requestWriteSettings asks first and onActivityResult
                            // resumes it.
                            if (canWriteSettings()) {
                                startSetRingtone(1, index);
                                return true;
                            }
                            requestWriteSettings(1, index);
                            return true;
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startSetRingtone(2, index);
                                return true;
                            }
                            requestWriteSettings(2, index);
                            return true;
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startSetRingtone(3, index);
                                return true;
                            }
                            requestWriteSettings(3, index);
                            return true;
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // Same share text as the options-menu share, but for the
                                    // chosen row rather than the playing track.
                                    String nowPlayingString = getNowPlayingText(audioItem);
                                    if (nowPlayingString.length() == 0) {
                                        CharSequence trackName = DisplayNames.getName(Audio177948.this, lastIndex);
                                        nowPlayingString = getString(R.string.listening_to, trackName);
                                    }
                                    // A plain-text send intent so any app able to share text can
                                    // take it.
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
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
                    default:
                        switch (groupId) {
                            // Download-and-play wraps a service PLAY intent in a PendingIntent
                            // that the cache service fires once the download finishes, so playback
                            // starts from the cached file.
                            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(index);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next, so the play and load intents do not
                                        // replace one another.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        // The intent carries the manager prefix and a separate
                                        // load PendingIntent, so the service can reload this
                                        // playlist when it fires.
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177948_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio177948_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        // A null PendingIntent shows the unable-to-start toast
                                        // below.
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes as a DOWNLOAD intent with the
                                            // autoplay intent attached.
                                            if (this.audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(intent);
                                            break;
                                        }
                                        Toast.makeText(Audio177948.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Non-cacheable, live or missing items end here without analytics.
                                break menuGroups;
                            case MENU_GROUP_CACHE_DOWNLOAD:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(index);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        // A plain download, with no autoplay.
                                        if (this.audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling needs the bound service; there is no intent fallback.
                            case MENU_GROUP_CACHE_CANCEL:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    audioItem = this.playlist.getItem(index);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case MENU_GROUP_CACHE_PLAY:
                            case MENU_GROUP_CACHE_RESUME:
                                // Play and resume both go through playTrack, then fall through to
                                // the analytics below.
                                playTrack(index);
                                break;
                            case MENU_GROUP_CACHE_PAUSE:
                                // Pause and stop apply only to the row that is the current track
                                // of the playlist the service holds.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroups;
                            case MENU_GROUP_CACHE_STOP:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroups;
                            case MENU_GROUP_CACHE_RESET_POSITION:
                                if (audioService != null && this.playlist != null) {
                                    // For the current track the service seeks to 0 and the cached
                                    // progress is cleared; for any other track only the cached
                                    // progress is cleared, and only when the cache service is
                                    // bound.
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                        }
                                        updatedPosition = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                        updatedPosition = true;
                                    }
                                    // The list is redrawn so the row shows the reset progress.
                                    if (updatedPosition) {
                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case MENU_GROUP_CACHE_DELETE:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(index);
                                    if (audioItem != null) {
                                        // A bound cache service deletes the file directly;
                                        // otherwise a DELETE intent goes to the cache service.
                                        if (this.audioCacheService != null) {
                                            audioCacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Unknown groups are passed to the base activity.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Analytics reports
                        getEventName();
                        getString(R.string.Audio177948_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177948");
                        return true;
                }
            } else if (this.playlist != null) {
                // The track info is not fetched here: the item is stored and showDialog(3) leads
                // to onPrepareDialog, which starts the fetch.
                audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // Request the track info; it is shown once it arrives
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            // Every item that carries an index counts as handled, including actions whose checks
            // failed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Explains why the settings write permission is needed and, if the user agrees, opens the
     * system screen for this package; the result comes back through onActivityResult with code 50.
     */
    private void requestWriteSettings(final int permissionType, final int trackIndex) {
        // Save this request to perform it again
        // when/if permission is granted later.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // The pending fields stay set while the system screen is open, so onActivityResult can
        // resume the request.
        String message = getString(R.string.write_settings_permission_request);
        // Tell user why we need the permission
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's package, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okClickListener, cancelListener);
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted and a
     * request is pending, the ringtone flow resumes with the storage permission check; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    startSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Don't try again until the user asks
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills a managed dialog each time it is shown: id 2 copies the stored track-info fields
        // into views, and id 3 starts the asynchronous fetch for the pending item.
        switch (id) {
            case 2:
                // Fields are applied only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        trackInfoText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
                        );
                    }

                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider and text only when its field is non-empty; otherwise all
                    // three are hidden.
                    final View artistHeadingDivider = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineDivider = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingDivider != null) {
                            artistHeadingDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistLineDivider != null) {
                            artistLineDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingDivider != null) {
                            artistHeadingDivider.setVisibility(View.GONE);
                        }
                        if (artistLineDivider != null) {
                            artistLineDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingDivider = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineDivider = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingDivider != null) {
                            albumHeadingDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumLineDivider != null) {
                            albumLineDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingDivider != null) {
                            albumHeadingDivider.setVisibility(View.GONE);
                        }
                        if (albumLineDivider != null) {
                            albumLineDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingDivider = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineDivider = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingDivider != null) {
                            yearHeadingDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearLineDivider != null) {
                            yearLineDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingDivider != null) {
                            yearHeadingDivider.setVisibility(View.GONE);
                        }
                        if (yearLineDivider != null) {
                            yearLineDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingDivider != null) {
                            shoutcastHeadingDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineDivider != null) {
                            shoutcastLineDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingDivider != null) {
                            shoutcastHeadingDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastLineDivider != null) {
                            shoutcastLineDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingDivider = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineDivider = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingDivider != null) {
                            descriptionHeadingDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineDivider != null) {
                            descriptionLineDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post so it runs after layout, when the
                            // content height is known. It happens only when the description
                            // section is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingDivider != null) {
                            descriptionHeadingDivider.setVisibility(View.GONE);
                        }
                        if (descriptionLineDivider != null) {
                            descriptionLineDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start fetching the info of the track being requested
                final AudioItem ae = pendingTrackItem;
                // A null pending item, such as after recreation without one, removes the progress
                // dialog and logs an error event.
                if (ae != null) {
                    // Live streams use StreamInfoTask; other tracks use TrackInfoTask.
                    if (ae.type.isLive()) {
                        // A stream whose url equals lastBadHtml skips the network query and shows
                        // only the item data.
                        final boolean lastInfoNewForUrl = isNewTrackInfo(ae.uri);
                        if (lastInfoNewForUrl) {
                            pendingTrackItem = ae;
                            final StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final StreamMetadata metadata) {
                                    showTrackInfo(ae, metadata);
                                }
                            };
                            // The task is stored so the progress-dialog cancel or onDestroy can
                            // cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ae.uri});
                        } else {
                            showTrackInfo(ae, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = ae;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata) {
                                // The pending item is cleared as soon as the metadata arrives,
                                // before the listener builds the dialog, so a save made after this
                                // does not restart the fetch.
                                pendingTrackItem = null;
                                new Audio177948TrackInfoListener(Audio177948.this, ae).onTrackInfo(metadata);
                            }
                        };
                        // Asset tracks are read through a file descriptor; other tracks are passed
                        // to the task by uri.
                        if (ae.isAsset()) {
                            TrackInfoTask assetTask = new TrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String trackUrl = ae.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder is prefixed: folder "audio" and uri "a.mp3"
                                // open "audio/a.mp3". A null or empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackUrl);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (final IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog shows only the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(ae, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Asynchronously load the track info
                            TrackInfoTask streamTask = new TrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ae.uri});
                        }
                    }
                } else {
                    // Removal is posted rather than done inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing has been selected for checking the track info
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Handles options-menu actions. handled decides whether the base activity also sees the item;
     * the shuffle entries leave it false, so after changing the mode the item is still passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first so it can be restored after the expanded list comes
            // back.
            case R.id.refresh:
                // Remember current list position
                saveListPosition();

                // Reexpand the playlist
                expandPlaylist();

                // Analytics reports
                getEventName();
                // Two Refresh events are logged, one labelled with the activity name and one
                // unlabelled.
                getString(R.string.Audio177948_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177948");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat entries need a playlist; without one they are ignored and passed to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Builds the share text from the service's now-playing text plus a shareable uri;
            // without a service track it uses the activity's current item. If all else is empty it
            // falls back to the display name for lastIndex.
            case R.id.share:
                handled = true;
                String nowPlayingString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String channelName = audioService.getNowPlayingText();
                    // The service's text counts only if it is non-empty and not the no_track
                    // placeholder.
                    if (channelName != null && channelName.length() > 0 && !channelName.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, channelName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (nowPlayingString.length() > 0) {
                                nowPlayingString += " ";
                            }
                            nowPlayingString += audioItem.uri;
                        }
                    }
                } else {
                    // With no current index the text stays empty and the fallback below applies.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlayingString = getNowPlayingText(audioItem);
                        }
                    }
                }
                if (nowPlayingString.length() == 0) {
                    CharSequence trackName = DisplayNames.getName(Audio177948.this, lastIndex);
                    nowPlayingString = getString(R.string.listening_to, trackName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(intent);
                break;
            // Stop sends the service's stop action when a service exists.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        // Unhandled items go to the base activity, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = null;
        SubMenu subMenu = null;

        // Check the correct shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the radio entry that matches the persisted shuffle mode each time the menu is
        // prepared.
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the correct repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from the OFF entry, which covers OFF and any unlisted mode.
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
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It seeds the
     * manager with an empty playlist carrying the current modes, sets save-after-expanding and
     * starts the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177948.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio177948_PlaylistManager.class);

        // Hand the playlist manager an empty playlist with the current modes
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same key and owner as the list built directly in onCreate.
        builder.key = "Audio177948/playlist_513723_552196_177948";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager's static slot receives the seeded list before the intent is sent.
        Audio177948_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource ids rather than contents and reads the arrays itself.
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177948_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177948_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177948_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177948_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    // Checks the cache state of every track in the playlist and updates it
    final class AudioCacheCheckTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; doInBackground reads the activity's fields
         * through it from a worker thread.
         */
        Audio177948 activity;

        /**
         * Brings cache entries into line with the files on disk and with playback. With a service
         * present it also starts queued downloads on Wi-Fi and marks the current track playing,
         * streaming or paused. The result reports whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads start only while Wi-Fi is connected.
                boolean downloadAllowed = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // isCurrent matters only together with playingThisPlaylist in the checks
                    // below, so the empty item compared when another list plays has no effect.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets onStop end the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file is missing is reset to not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    // A cached entry whose file is gone is marked uncached.
                                    if (!activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag gets the
                                    // flag if the file exists; otherwise its state goes back to
                                    // NONE.
                                    if (activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the item fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only if they are cacheable and not
                                // live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry still marked playing or streaming, but not the
                                    // service's current track, is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is taken from the service: streaming or
                            // playing while it plays, PAUSED while paused. If neither holds, the
                            // entry is left unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag is reconciled, with the same two
                    // rules as above; unchanged entries skip the changed flag through continue.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because the task is a raw AsyncTask with Object results.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
