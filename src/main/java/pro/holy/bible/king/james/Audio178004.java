/*
 * Runs a screen that lists an audio playlist and controls its playback through a bound
 * AudioService. onCreate either asks Audio178004_PlaylistManager to load the saved list or builds
 * the list from resource arrays. The result reaches PlaylistManagerReceiver, which installs the
 * playlist, carries the service's current track into it and redraws the list. onStart binds
 * AudioService and AudioCacheService and registers the local broadcast receivers, and onStop
 * undoes each of these steps. While bound, AudioServiceReceiver and progressRunnable keep the seek
 * bar, time labels, title and play/pause buttons in step with the service. Shuffle and repeat
 * modes are stored in shared preferences and copied into both the local playlist and the service's
 * playlist.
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
 * Acts as the playlist adapter's click and context-menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu. State is shared through fields.
 * playlist is this screen's list, audioService and audioCacheService are set by their connections,
 * and the pending fields carry work across dialogs, permission prompts and restarts.
 */
public class Audio178004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the managed showDialog and removeDialog calls. The progress dialog (3) starts a
     * metadata lookup in onPrepareDialog and hands over to the info dialog (2) once a result
     * arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. A menu entry's group id names the action and its item id holds the
     * row index. The ringtone, notification and alarm ids also serve as permission request codes
     * that onRequestPermissionsResult switches on.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NO_TELEPHONE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; shouldShowAds asks it whether ads are enabled for this screen.
     */
    private static AndromoActivity.AdHelper adPolicy = new AndromoActivity.AdHelper();

    protected RecyclerView recyclerView;
    /**
     * Passed to DisplayNames.getName to build the fallback share text when no track text is
     * available.
     */
    int currentIndex = -1;
    /**
     * Starting tints for active and inactive controls; applyThemeColors replaces both from the
     * accent colour or the toolbar theme, and leaves them unchanged only when neither source gives
     * a colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * <p>The item whose track info is being fetched; saved across restarts.</p>
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it. It is cleared whenever a result, a failure or a cancel ends the lookup.
     */
    TrackInfoTask pendingTask;
    /**
     * <p>The stream URL whose status request last failed.</p>
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track info dialog. They are filled before showDialog(DIALOG_TRACK_INFO),
     * read by onPrepareDialog and written to the saved instance state so the dialog can be rebuilt
     * after a restart. trackInfoScrollY keeps the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Null until the options menu exists, and kept null when the refresh entry is removed; the
     * refresh animation helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Feature switches with fixed values. Sharing is offered, while the ringtone, notification and
     * alarm entries are added to the context menu only when their flag is true.
     */
    private boolean showShareAction = true;
    private boolean shareAllowed = true;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * When true, track 0 plays once both the playlist and the service are available; autoPlayTrack
     * takes precedence when it is 0 or more.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track list is loaded and expanded through the playlist manager service instead
     * of being built directly from resources. It also decides whether onStop saves the playlist
     * and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps its refresh entry; set for expandable lists and
     * restored after a restart.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. It survives restarts through the saved state and
     * makes onCreate load the saved playlist whatever its age.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Background cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask metadataTask;
    private CacheRequest playerListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int controlsColor;
    /**
     * Last text put on the title view. It is compared with the no-track string to decide whether a
     * title from the service may overwrite it.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is reused, so rapid mode changes replace the message on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * The view inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * stops onStart from binding a second time while an earlier bind still waits for its
     * connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread;
     * metadata callbacks post through it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none; it is
     * used once by playTrack and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound action and row waiting on a permission prompt or the write-settings screen. Both
     * are -1 when nothing is pending and are reset after every outcome.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    @Override
    public void onClick(View view) {
        // The view id selects the control. Play, pause and stop are sent to the service as intents
        // carrying its own action strings. Previous and next do the same only when the service
        // holds this playlist; otherwise they just move this playlist's cursor and redraw the
        // list.
        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {

                    // The playlist is handed over before the play intent, so the service plays the
                    // index sent with it: this playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio178004.this, audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio178004_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio178004");
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio178004.this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio178004.this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio178004.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    // No service holds this playlist, so only the local cursor moves;
                    // notifyDataSetChanged redraws the rows so they follow the new position.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(Audio178004.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio178004.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio178004.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
                // new mode. For example, two taps starting from OFF end in ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    /**
     * Polls the service once a second while it plays and reposts itself on the seek bar. Once
     * playback stops the chain ends until updateControls posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none, so the label falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder carries a reference to the service. get() may return null, and the null
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed right away so the seek bar, buttons and title match the
            // service's current state.
            updateControls();

            // A paused service on this playlist should show a steady time, so the blinking started
            // by updateControls is stopped.
            if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist without starting playback. If the
                // service already holds the same playlist, the activity switches to the service's
                // object so both work on one cursor and one set of modes. A different, non-empty
                // service playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's instance of the same playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play waits for the connection because playTrack needs the service. An
                // explicit track index wins over the generic flag, and both are cleared so
                // auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // Selects the shared cache file before merging this screen's own cache file into it,
            // then starts CacheSyncTask to reconcile entries with the files on disk. The task
            // reads this activity's fields from its background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio178004_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Audio178004.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playerListener = null;
        }
    };

    /**
     * <p>Blinks the current time display.</p>
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; startBlinking forces
            // the label visible when the timer starts.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * <p>Builds a string with the current title along with any known album, artist, and year
     * information.</p>
     *
     * @param item The current {@link AudioItem}.
     *
     * @return The "listening to" text for the title followed by any known album, artist, and
     *        year information, and the URL for streams.
     */
    private String buildListeningText(AudioItem item) {

        // Stays empty when item is null, so the result is the listening_to format applied to an
        // empty string.
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Known fields go in parentheses, in the order album, artist, year, joined by
                // commas. For example, title Intro with only artist Choir gives Intro (Choir);
                // adding album Live gives Intro (Live, Choir).
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = title + " (";

                    if (hasAlbum) {
                        listeningTo = listeningTo + album;

                        if (hasArtist)
                            listeningTo = listeningTo + ", " + artist;

                        if (hasYear)
                            listeningTo = listeningTo + ", " + year;

                    } else if (hasArtist) {
                        listeningTo = listeningTo + artist;

                        if (hasYear)
                            listeningTo = listeningTo + ", " + year;

                    } else if (hasYear)
                        listeningTo = listeningTo + year;

                    listeningTo += ")";
                } else
                    listeningTo = title;

                // A shareable item gets its URI after a space, for example Intro (Choir) followed
                // by the item's URI.
                if (item.isShareable()) {
                    listeningTo = listeningTo.length() > 0 ? listeningTo + " " : listeningTo;
                    listeningTo = listeningTo + item.uri;
                }

            } else {
                // Without a title the URI alone is used, or an empty string when the URI is
                // missing as well.
                String url = item.uri;
                listeningTo = url != null && url.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, confirmListener)
            .setNegativeButton(android.R.string.no, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True for any non-null URL except the one recorded in lastBadHtml, so a stream whose status
     * lookup failed is not queried again. A null URL gives false.
     */
    private boolean isDifferentFromLastBad(String html) { return html != null && !html.equals(lastBadHtml); }

    /**
     * Asks the cache service for the local file path of a URL and checks that the file exists.
     * Returns false while the cache service is unbound or the path is empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * <p>Shows the track info dialog for a stream item.</p>
     *
     * @param item information about an {@link AudioItem}
     * @param info the stream's status, if any
     */
    void showTrackInfo(AudioItem item, StreamMetadata info) {
        // Clearing the pending fields first marks the lookup as finished, so a restart does not
        // start it again and a later cancel does nothing.
        pendingTask = null;
        pendingItem = null;

        // The work is posted because stream callbacks may arrive off the main thread, while the
        // dialogs and the fields read by onPrepareDialog must be touched on it.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;

                    // StreamMetadata.empty() is compared by identity and means no data. With data,
                    // the song title is added to the item title after a blank line. The status
                    // block lists online state, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        if (description.length() > 0)
                            trackInfoTitle = item.title + sep + sep + description;
                        else
                            trackInfoTitle = item.title;

                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + sep + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + sep + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + sep + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Stream items have no album, artist or year here, so those fields are cleared
                    // and their dialog sections are hidden.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // After a failed lookup lastBadHtml already holds this URI, so the event is
                    // logged with the invalid label; a successful lookup logs the valid label.
                    boolean freshStatus = isDifferentFromLastBad(item.uri);
                    Analytics.logEvent("Audio", "Show Track Info", freshStatus ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist takes the new mode and is reshuffled every time SHUFFLE is chosen,
        // even if it was already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // The service's copy is reshuffled only when its order differs from the local one. When
        // both are the same object, already shuffled above, hasSameOrder holds and the list is not
        // shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads back first.
        // commit writes synchronously before the toast is shown.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            // SHUFFLE keeps the current icon and tints it with the active colour. SEQUENTIAL
            // resets the icon and uses the inactive tint. The default branch tints the button
            // itself and returns early, skipping the shared tint call below.
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and to the local playlist separately, since they may
        // hold different Playlist objects. It is then stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null) {
            int color;
            // OFF shows the plain icon with the inactive tint, ONE_TRACK switches to the
            // single-track icon, and ALL_TRACKS keeps the plain icon. The tint set after the
            // switch is the active colour for both active modes.
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * <p>By default the play button is visible and the pause button is invisible.</p>
     *
     * @param isPlaying Whether the player is in the playing state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing on this screen's playlist. A service playing another
        // playlist leaves the play button visible, and exactly one of the two buttons is shown.
        boolean isCurrentPlaylist = isPlaying && isServiceOnCurrentPlaylist();

        // Each button is looked up lazily and cached; if it is missing, the next call tries again.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void requestRingtonePermission(final int type, final int position) {
        // The request is stored first, because both the permission result and the write-settings
        // screen come back later and read these fields.
        pendingType = type;
        pendingPosition = position;

        // Without storage permission the sound cannot be set yet. If Android advises a rationale,
        // a confirm dialog explains it first; otherwise permission is requested at once. In both
        // cases the context-menu type is the request code, so onRequestPermissionsResult can
        // finish the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // BUTTON1 is the positive button. Any other answer drops the
                                // pending request.
                                case DialogInterface.BUTTON1:
                                    ActivityCompat.requestPermissions(Audio178004.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON2:

                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Permission is already held, so the type maps straight to a RingtoneManager type and
            // the request is cleared.
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused, so each new message replaces
            // the one on screen.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * <p>Carries the current track over to the new playlist and hands it to the service.</p>
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            // With no service playlist there is no cursor to carry over, and the new playlist is
            // handed over as it is.
            if (oldPlaylist != null) {
                Playlist.prepare();

                // If the service's playlist differs from this screen's list but is the same
                // playlist as newPlaylist, the service's cursor is carried into newPlaylist. If it
                // is a different playlist altogether, the method returns and leaves the service
                // untouched.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // For example, index 3 is kept when item 3 of the new list is the service's
                    // current item. If the list was reordered and that item now sits at 5, the
                    // identity or URL lookup yields 5.
                    int newCurrentIndex = oldPlaylist.getCurrentIndex();

                    // When the service's stored index does not point at its current item in the new
                    // playlist, the item is looked up there. The lookup is by identity first, then by
                    // URL. With no current item the index stays -1 and is not applied.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            newCurrentIndex = newPlaylist.indexOf(item);

                            // Fall back to searching by URL.
                            if (newCurrentIndex == -1)
                                newCurrentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            newCurrentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newCurrentIndex))
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                }

                // The new playlist takes the service's playback state, which savePlaylistState
                // later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestWriteSettingsPermission(final int type, final int position) {
        // Writing system sound settings needs a separate grant, made in the system settings
        // screen. When the user confirms, that screen opens for this package with
        // REQUEST_CODE_CAN_WRITE_SETTINGS, and onActivityResult continues with the stored type and
        // position.
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON1:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                            startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON2:

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void applyThemeColors(int originalColor) {
        // -1 means no accent colour was given, so the active colour comes from the toolbar theme's
        // primary text colour. A theme id of 0 leaves the previous value in place.
        if (originalColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = originalColor;
        }

        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // text colour when a toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Transport buttons, the title and the time labels take the active colour. Shuffle and
        // repeat start inactive until their update methods recolour them.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    private void setAsSound(int position, int type) {
        // Checks run in order and the first failure shows its own toast. Storage must be mounted,
        // a playlist and an item at position must exist, and the item must not be a live stream.
        // Ringtones also need telephony.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio178004.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(Audio178004.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem == null) {
                Toast.makeText(Audio178004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLive()) {
                Toast.makeText(Audio178004.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio178004.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // SetRingtoneService does the work. SetRingtoneReceiver is registered in onStart
                // for its RINGTONE_SET and ERROR broadcasts.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored before any playback starts.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getString(R.string.Audio178004_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178004");
    }

    /**
     * <p>Doesn't play the track unless a service is available for playing the playlist.</p>
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even without a bound service, so a later press of the play button,
            // which sends the current index, starts at this row.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, which holds the same playlist; if the adapter yields no
        // item, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Sending the play request through startService keeps the service running after this
            // screen unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio178004.this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateControls treat the title as unset and
            // load the service's now-playing text.
            trackTitleView = null;

            // If the service was not bound yet, binding with the same intent leads to
            // onServiceConnected, which refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }

        }
    }

    /**
     * <p>Tolerates a <code>text</code> value of null.</p>
     *
     * @param text The status text to store and post to the track title view if it has been retrieved.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio178004_activity_title); }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private String getSoundTypeName(int type) {
        // Maps RingtoneManager types to display names. Any other value throws, so callers pass
        // only the three types used by setAsSound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write-settings screen, if the grant now holds and a request is
        // pending, the storage permission step runs next; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                if (pendingType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingType, pendingPosition);
                }

            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {

        // Asks the playlist manager service to expand the track list from the resource arrays. The
        // expander supplies the key, modes and owner but no tracks. It is placed in the manager's
        // static slot before the intent starts, and the outcome returns to PlaylistManagerReceiver
        // as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("pro.holy.bible.king.james.Audio178004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178004_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio178004/playlist_513723_552196_178004";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio178004_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178004_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178004_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178004_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178004_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178004_playlist.json");
        // The manager is asked to save the expanded list to the same JSON file that onCreate
        // loads.
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion
        // error, or until onStop stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        // The adapter is created once; afterwards it only receives the new playlist, so the
        // listeners passed at creation stay attached.
        if (recyclerView.getAdapter() == null) {

            // An adapter can only be attached to a single RecyclerView at a time.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178004));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the first fully visible row that savePlaylistState stored, or row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {

            // Auto-play does not interrupt current listening: it plays only when the service is
            // stopped, or paused on a different playlist. The request is consumed either way, so a
            // service paused on this same playlist stays paused and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in one named file, separate from getPreferences, which holds this
        // activity's list position, player state and current track.
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins and defaults to OFF; valueOf throws IllegalArgumentException for a
        // name that matches no constant. The playlist, service and OFF fallbacks apply only when
        // no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * <p>Saves the recycler view list index and the playlist's player state and current track.</p>
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Player state and current track are written only when a playlist exists; the
                    // list position is written in any case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServiceOnCurrentPlaylist() {
        // Gates the transport buttons, the seek bar and AudioServiceReceiver. It is true only when
        // the bound service is playing from the same playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level M no runtime grant is needed to write system settings, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE gives
        // false.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Expands the refresh action view when the menu item exists; otherwise the request is
        // recorded in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service on this playlist the controls reset: the seek bar is disabled at
            // 0, both times read 0:00, the title shows the no-track text and the time label
            // blinks.
            if (audioService == null || !isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                seekBar.setEnabled(true);

                // With a track, the bar's maximum is the duration, in the same units that
                // TimeFormat formats, so progress and labels line up.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service title is used only when no title view is cached, no title is
                    // shown yet, or the no-track text is showing, so a newer status from a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second progress polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. User drags seek the service only when it
                // holds this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE intent starts; only the
        // file name travels in the intent.
        Intent intent = new Intent("pro.holy.bible.king.james.Audio178004.PlaylistManager.action.SAVE", null, this, Audio178004_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178004_playlist.json");

        Audio178004_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Each entry uses its action as the group id and the row index as the item id, and
        // onContextItemSelected reads both back. Track info is offered only for a non-null item,
        // and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        // A primary colour of -1 leaves the controls bar's background as it is; the accent colour,
        // or -1, goes on to applyThemeColors.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; an id of -1 means there is
        // no row, and the superclass handles the item.
        final int itemIndex = item.getItemId();

        if (itemIndex != -1) {

            // Each grouping applies to a particular item index
            switch (item.getGroupId()) {
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_NO_TELEPHONE:
                    playTrack(itemIndex);

                    getEventName();
                    getString(R.string.Audio178004_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio178004");
                    break;

                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist. Any other row is ignored, yet the menu still reports the item as
                // handled.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio178004.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio178004.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart rewinds playback when the row is the current track on this playlist and
                // resets its stored progress. For any other row only the cached progress is
                // zeroed, which needs the cache service. The list redraws only when something
                // changed.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean setProgress = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            setProgress = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                setProgress = true;
                            }
                        }

                        if (setProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup for that item.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Sound actions need two grants, write-settings first and storage second. Without
                // write-settings the user is sent to the system screen, and the flow resumes in
                // onActivityResult.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;

                // Shares the listening text as plain text; an empty text falls back to the display
                // name for currentIndex.
                case CONTEXT_MENU_SHARE:
                    Intent shareIntent = null;

                    if (shareAllowed) {
                        if (playlist != null) {
                            String text;
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                text = buildListeningText(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, DisplayNames.getName(Audio178004.this, currentIndex));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(Audio178004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(Audio178004.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;

                // Cache and play: builds a PendingIntent that tells AudioService to play this row
                // of this playlist, with a nested PendingIntent that reloads the saved playlist
                // file, and attaches it to the download so playback can start once the file is
                // ready.
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {

                            // Separate codes from RequestCodes.next() keep the two PendingIntents
                            // apart from each other and from earlier ones, since PendingIntents
                            // with equal intents and request codes are shared.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;

                            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178004_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio178004_PlaylistManager.createLoadIntent(this, "Audio178004_playlist.json");
                            intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service downloads directly. Otherwise a DOWNLOAD
                                // intent carries the same URI and the PendingIntent, with AUTOPLAY
                                // set to true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                    intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio178004_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio178004");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;

                // A plain download without auto-play; live streams and items that cannot be cached
                // are skipped.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);

                            } else {
                                Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deleting works whether or not the cache service is bound, falling back to a
                // DELETE intent.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);

                            } else {
                                Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group returns true, even when its action did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178004_activity_title);

        // The controls stub is inflated with the music_controls layout; NO_ID leaves the inflated
        // root with the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControls = playerControlsStub.inflate();
            if (playerControls == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button reports to onClick; buttons missing from the layout are
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize lets RecyclerView skip measuring itself again when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredShowingTrackInfo = false;

        // A restart restores the dialog contents, the pending lookup item, the title text and the
        // menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a lookup was running when the activity was destroyed.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoredShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so a rotation does not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, no second load starts, and its broadcast delivers the
        // playlist later.
        if (!Audio178004_PlaylistManager.isLoading(this)) {
            // An expandable list is loaded from the saved JSON file through the manager, with an
            // age limit of 86,400,000 ms (24 hours). A fixed list is built from the resource
            // arrays at once and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178004_track_types, R.array.Audio178004_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A playlist saved for the track info dialog is reused whatever its age.
                long maxAgeMillis = (showingTrackInfo || restoredShowingTrackInfo) ? 0L : 86400000L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio178004.PlaylistManager.action.LOAD", null, this, Audio178004_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178004_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio178004/playlist_513723_552196_178004";
                expander = expander.fromResources(this, R.array.Audio178004_track_files, R.array.Audio178004_track_titles, R.array.Audio178004_track_descriptions, R.array.Audio178004_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // Only a fresh start recomputes the flags; a restart keeps the restored values.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178004_track_types, R.array.Audio178004_track_files);

            if (Audio178004_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Sets the first tints from the toolbar theme; applyColors may later replace them with an
        // accent colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, while
        // onPrepareDialog runs before each showing. The progress dialog is removed each time, so
        // the next request prepares a new lookup.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);

                // Cancelling stops the running lookup and clears the pending item, so a restart
                // does not resume it.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return gettingTrackInfoDialog;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)

                    .setTitle(R.string.track_info_dialog_title)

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
                    })

                    .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced onto the action bar with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh entry exists only while needRefresh is set; a spin requested earlier starts
        // now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the references to the pending item and the service.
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
        boolean handled = false;

        // Repeat entries count as handled only when a playlist exists. Refresh saves the list
        // position first and then asks the manager to rebuild the playlist.
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;

                getEventName();
                getString(R.string.Audio178004_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio178004");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's now-playing title and appends the URI for
            // shareable items. Without a track the playlist's current item is used, and as a last
            // resort the display name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, DisplayNames.getName(Audio178004.this, currentIndex));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio178004.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle entries, go to the superclass, whose result is
        // returned.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);

            if (result)
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are saved each time the screen leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills each section of the info view and hides the heading, rule and text of every
        // section whose value is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);

                    if (artistRuleView != null)
                        artistRuleView.setVisibility(View.VISIBLE);

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);

                    if (artistRuleView != null)
                        artistRuleView.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);

                    if (albumRuleView != null)
                        albumRuleView.setVisibility(View.VISIBLE);

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);

                    if (albumRuleView != null)
                        albumRuleView.setVisibility(View.GONE);

                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);

                    if (yearRuleView != null)
                        yearRuleView.setVisibility(View.VISIBLE);

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);

                    if (yearRuleView != null)
                        yearRuleView.setVisibility(View.GONE);

                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);

                    if (shoutcastRuleView != null)
                        shoutcastRuleView.setVisibility(View.VISIBLE);

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);

                    if (shoutcastRuleView != null)
                        shoutcastRuleView.setVisibility(View.GONE);

                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);

                    if (descriptionRuleView != null)
                        descriptionRuleView.setVisibility(View.VISIBLE);

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after layout, so it
                        // applies to the new description text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);

                    if (descriptionRuleView != null)
                        descriptionRuleView.setVisibility(View.GONE);

                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for pendingItem. A live stream has its status queried unless its
            // URI is lastBadHtml, in which case the dialog opens without server data. Other items
            // have their tags read from an asset or a file.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    boolean checkStatus = isDifferentFromLastBad(audioItem.uri);

                    if (checkStatus) {
                        pendingItem = audioItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata info) {
                                // The empty marker means no data, so the URI is recorded as bad
                                // before the basic dialog opens.
                                if (info != StreamMetadata.empty()) succeeded(info); else failed();
                            }

                            public void succeeded(StreamMetadata info) {
                                showTrackInfo(audioItem, info);
                            }

                            public void failed() {
                                // Remember the stream so its status is not requested again.
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});

                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                } else {
                    pendingItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            if (info != null) succeeded(info.title, info.album, info.artist, info.year); else failed();
                        }

                        // Tag results arrive on the task's callback, so the dialog change is
                        // posted to the main thread. An empty tag title falls back to the playlist
                        // title.
                        public void succeeded(final String title, final String album, final String artist, final String year) {
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingTask = null;
                                        pendingItem = null;

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }

                        public void failed() {
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio178004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    };

                    // Assets are opened relative to the playlist folder when one is set; for
                    // example, folder audio and URI a.mp3 give audio/a.mp3.
                    if (audioItem.isAsset()) {
                        TrackInfoTask assetTask = new TrackInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String path;
                            String assetUrl = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + assetUrl;
                            else
                                path = assetUrl;

                            // openFd throws IOException for a missing or compressed asset; the
                            // handler below clears the lookup and shows an error.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio178004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        TrackInfoTask fileTask = new TrackInfoTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }

            } else {
                // Without a pending item there is nothing to look up, so the progress dialog
                // closes with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio178004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode radio buttons based on the stored value.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode radio buttons based on the stored value.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu type stored at request time. A grant runs
        // setAsSound for the stored row; a denial or an unknown code just ends the request.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every outcome, so a later return from the write-settings screen cannot
        // replay this request.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
            AdManager.resume();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads; pendingItem is saved only while a lookup is
        // running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view, so a restart reopens the description where
        // it was.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio178004.this);

        // Binds AudioService with a START action intent unless a bind is already done or pending;
        // the connection callback finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                "pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not connected; its connection starts the cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager only when absent. Since onStop
        // unregisters and clears them, each start after a stop registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Controls refresh from whatever service is bound; until the connection arrives they show
        // the no-track state.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on every stop unless a save is already in progress.
        if (playlistExpandable && !Audio178004_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again, and the receivers are
        // removed to match their registration in onStart.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next updateControls and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() { }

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
     * <p>A receiver for playlist manager messages.</p>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the one this screen was showing, which means the service should follow the
                // new list.
                boolean isSameAsMediaServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio178004_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the loaded list before the list is
                    // drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the stored modes and the synced cursor, is
                    // written back to the file.
                    savePlaylist();

                    if (isSameAsMediaServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.stop();
                    }
                }

            } else if ("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources through the
                // manager.
                expandPlaylist();

            } else if ("pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED, except that nothing is saved here, because
                // expansion was requested with SAVE_AFTER_EXPANDING, and the refresh spinner
                // stops.
                boolean isSameAsMediaServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio178004_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameAsMediaServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio178004.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only an expansion error needs visible handling, which is stopping
                // the spinner.
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * <p>Updates the player controls from the audio service's broadcasts.</p>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls show only
            // its own playback.
            if (!isServiceOnCurrentPlaylist())
                return;

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant; a null name
                // throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and a blinking 0:00 under the service's
                    // title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar, the time and the buttons. A real title is blanked,
                    // while the no-track text stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads all controls, which also restarts the progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused shows the play button and stops the blinking timer.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                            blinkHelper.stop();
                        break;
                }

                // Rows are redrawn after any state change so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string. While the service is stopped, a new
                // title replaces a real title on screen with an empty one, matching the Stopped
                // handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * <p>Syncs the cache data with the downloaded files, the playlist entries and the
     * service's playback state.</p>
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set right after construction and before execute; the background loop reads the
         * activity's playlist and bound services through it.
         */
        Audio178004 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache entry changed, so
            // onPostExecute redraws only when needed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state decides whether queued downloads resume now.
                boolean online = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // The current item comes from the service only when the service holds this
                    // playlist; otherwise rows are compared with AudioItem.empty(), so no row
                    // should count as current.
                    boolean onServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = activity.playlist.size();

                    changed = false;

                    // isCancelled is checked on every row, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < totalItems && !isCancelled(); index++) {

                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Stream-only entries count as downloaded only while their file
                                // exists.
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry marked DOWNLOADED without the downloaded flag is
                                    // repaired: the flag is set when the file exists, otherwise
                                    // the state drops to NONE.
                                    if (activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items resume downloading only while online, and only if
                                // they can be cached and are not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive())
                                        activity.audioCacheService.downloadFile(audioItem.uri);

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is out of date and becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state its
                            // entry stays as it is.
                            if (onServicePlaylist && isCurrent) {
                                CacheItem.CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without the player service only files are reconciled. A downloaded flag
                    // whose file is gone is cleared, a DOWNLOADED state is repaired as in the
                    // branch above, and playback marks are left alone.
                    int totalItems = activity.playlist.size();

                    changed = false;

                    for (int index = 0; index < totalItems && !isCancelled(); index++) {

                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(url))
                                        continue;

                                    activity.audioCacheService.setItemDownloaded(url, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
