/*
 * Runs an audio player screen for one fixed playlist. It builds or loads that playlist, shows it
 * in a RecyclerView, and sends play, pause, stop, seek, shuffle and repeat requests to a bound
 * AudioService, while a second bound AudioCacheService tracks downloaded copies of tracks. onStart
 * binds both services and registers local broadcast receivers. Playback state, position and
 * now-playing text come back through AudioServiceReceiver, and playlist load and expand results
 * come back through PlaylistManagerReceiver; both update the shared playlist field and the
 * controls. onStop undoes all of this and saves an expandable playlist, while shuffle and repeat
 * choices persist in shared preferences and are reapplied to each new playlist.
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
 * Audio player activity: shows the playlist, the playback controls and the track info dialog.
 * Communicates with AudioService and AudioCacheService via ServiceConnection.
 */
public class Audio177950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares it; shouldShowAds asks it whether ads are
     * enabled for the "none" key.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * Set only when applyColors receives a background other than -1, and then painted onto the
     * music controls bar.
     */
    private int highlightColor;
    private String statusText; // Text shown in the track title view

    // Bound playback service
    private AudioService audioService;

    // Local broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate. Each receiver is registered in onStart and unregistered in onStop, and
     * its field is nulled there so the next onStart registers a fresh instance.
     */
    private LocalBroadcastManager broadcastManager;

    // Bound cache service
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's onServiceConnected and either its disconnect callback or
     * onStop; onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;

    /**
     * A new task is created and started on every cache-service connection, and onStop cancels it
     * so it stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    // Content view of the track info dialog
    private View trackInfoView;

    // Track info dialog state, saved across configuration changes
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched behind progress dialog 3. onSaveInstanceState stores
     * it as "GettingTrackInfo" so that a recreated activity restarts the fetch instead of losing
     * the request.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Cancelling progress dialog 3 cancels it, and onDestroy does the
     * same, so that a late result does not try to open a dialog on a finished activity.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from saved state and compared against item addresses by isNewBadInfo. Declared
     * volatile so a write made on one thread is seen by reads on any other.
     */
    volatile String lastBadInfoUrl;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. The playlist is then loaded and saved through that service, onRestart
     * resumes ads, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate sets it
     * to false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * True while the track info dialog is meant to be visible. Its button and cancel handlers
     * clear it, and it decides whether onPrepareDialog fills the dialog and whether the scroll
     * position is saved.
     */
    boolean showingTrackInfo;
    // Reference to the RecyclerView showing the playlist items.
    protected RecyclerView playlistView;
    // Reference to the LinearLayoutManager for programmatic scrolling.
    protected LinearLayoutManager layoutManager;
    // Reference to the Refresh action bar menu item.
    private MenuItem refreshItem;
    // Start the refresh progress as soon as the refresh menu item exists.
    private boolean refreshSpinning;
    // Whether the options menu keeps the refresh action.
    private boolean needRefresh;

    /**
     * Replaced by loaded or expanded playlists from the manager, and by the service's own object
     * when onServiceConnected finds both describe the same playlist, so that both sides then share
     * one instance.
     */
    private Playlist playlist;
    private CacheRequest cacheTask;

    // UI Components
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop null it, and refreshControls treats a
     * null view as a sign that the title must be re-read from the service.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 in this class; it is passed to DisplayNames.getName to build the fallback share
     * text when no track text is available.
     */
    int stationId = -1;

    // Pending request type for permission callback (-1 = none)
    private int pendingRequestType = -1;

    // Playlist index the pending request applies to (-1 = none)
    private int pendingRequestId = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Reused toast for brief messages
    private Toast toast = null;

    // Colors of the playback controls
    private int accentColor = -536870913;
    /**
     * accentColor paints the playback buttons, the title and the times. tintColor paints the
     * shuffle and repeat indicators when those modes are off. applyControlColors(-1) in onCreate
     * replaces both starting values whenever the toolbar theme resolves.
     */
    private int tintColor = -536870913;

    // Playback service bind state
    private boolean serviceBound = false;
    /**
     * Stops a second bindService while a bind is already in flight. It is set by onStart and
     * playTrack and cleared only when onStop unbinds.
     */
    private boolean bindRequested = false;

    // Context menu feature flags
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * The first four flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. shareActionEnabled separately decides whether the
     * toolbar keeps its share action.
     */
    private boolean shareActionEnabled = true;

    // Current blink state of the time display (true = shown on next tick)
    private boolean titleBlinkState = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it touch dialogs and
     * views on that thread even when a background task delivers the result.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    // Playlist index to auto-play once the playlist is applied to the service
    private int autoPlayTrack = -1;

    // Service connection for the playback service
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes out of the binder's serviceRef, which is why the code
            // after this keeps checking audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before refreshControls so that any code reading the flag during the refresh
            // already sees the service as bound.
            serviceBound = true;

            // Refresh UI controls
            refreshControls();
            // Ensure blinking resumes if service is already paused
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Runs only when the activity already holds a playlist. If the service holds the same
            // playlist, its object is adopted. If the service holds nothing, ours is handed over.
            // A service busy with a different playlist is left alone, and the controls then stay
            // in their disabled state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service already has items - take them over if they are the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means the current index and player state
                        // changed by the service show up directly in the rows.
                        playlist = servicePlaylist;
                        // Each hand-over resets startIndex and turns service auto-play off, so
                        // starting playback is left to the explicit play intents that playTrack
                        // sends.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is rebound to the adopted object; otherwise it would keep
                        // drawing from the playlist the activity built itself.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is empty - hand over this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play after the playlist is applied if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are read from preferences, so they show the stored modes even when no playlist
            // was handed over.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and later calls
            // still go through it.
            serviceBound = false;
        }
    };

    // Service connection for the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the playback service: the instance is read from serviceRef
            // and kept until onDestroy or disconnect.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // These two cache-file calls run before CacheSyncTask starts, so the task walks
            // whatever entries they leave in the service.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177950_cache.dat");
            // The task reads the activity through this field rather than through the enclosing
            // instance, so the field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177950.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is kept; only the bound flag and cacheTask are reset.
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Blinks the current time display while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The timer can fire before the time view has been looked up, so nothing is toggled
            // until it exists.
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips visibility. Starting from false, the ticks hide, show, hide and
                // so on, until stopTitleBlink forces the view visible again.
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    // Seek bar update runnable, reschedules itself every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The chain stops if the service goes away; refreshControls or a Playing broadcast
            // restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // The service reports -1 when it has no position. The -1 still reaches the
                    // bar, which ProgressBar clamps to its minimum, while the label shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable re-posts itself only while playing, so a paused or stopped
                    // track ends the one-second loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Describe the given track as "listening to ..." text for sharing.
     * Uses the title with artist, album and year, followed by the track address for remote items.
     */
    private String describeTrack(AudioItem item) {
        // Builds "Title (Artist, Album, Year)" using only the non-empty parts, then appends the
        // address when the item is shareable. For example, title T, artist A and year Y with no
        // album give "T (A, Y)"; a shareable item adds " " plus its uri. Without a title, the uri
        // alone is used.
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Build "Title (Artist, Album, Year)" from metadata fields
                String dot = ")";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With no artist, album or year, the bare title is used, so no empty "()" is ever
                // produced.
                if (hasArtist || hasAlbum || hasYear) {
                    String suffix = title + " (";
                    // Build parenthetical with single closing paren at the end.
                    if (hasArtist) {
                        if (hasAlbum) {
                            suffix += artist + ", " + album;
                        } else {
                            suffix += artist;
                        }
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasAlbum) {
                        suffix += album;
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasYear) {
                        suffix += year;
                    }
                    // Each branch above adds only values joined by ", ", so exactly one closing
                    // parenthesis ends the text.
                    suffix += dot;
                    trackInfo = suffix;
                } else {
                    trackInfo = title;
                }

                // Append the track address for remote items
                boolean hasDesc = item.isShareable();
                // The space is added only when there is text before the address, so an item with
                // no text would not start with a blank.
                if (hasDesc) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                // No title: fall back to the track address
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                } else {
                    trackInfo = "";
                }
            }
        }

        // The text is always wrapped in the listening_to format; a null item gives an empty format
        // argument, not a null result.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Show a confirm dialog with the same listener on both buttons.
     * @param message        confirm message to display
     * @param listener       click handler for both buttons
     * @param cancelListener handler for cancelling the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener);
        // The cancel listener covers back presses and outside touches, which trigger neither
        // button.
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fill the track info dialog fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Both null and the object returned by StreamMetadata.empty(), compared by reference, fall
        // through to the plain-title branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            // When the stream reports a song, the dialog title becomes the item title, a blank
            // line and the song title; otherwise it is the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
            // A status other than 0 selects the online label. The block lists status, current and
            // unique listeners, peak, maximum and bitrate on separate lines.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSep
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so these fields are blanked and
        // onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for the given item.
     * @param item     the item to describe
     * @param metadata stream metadata with status, listener counts and bitrate
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Cleared before posting, so a cancel of the progress dialog arriving in between finds no
        // task and leaves the dialog alone.
        trackInfoTask = null;
        pendingItem = null;

        // Dialog work is posted so that it runs on the handler's thread, whichever thread delivers
        // the metadata.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A new dialog starts at the top; only a restored dialog keeps
                    // trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Creates dialog 2 on first use; onPrepareDialog then copies the trackInfo
                    // fields into its views on every show.
                    showDialog(2);
                    // The analytics label depends only on isNewBadInfo for the item's address.
                    String trackValidity = isNewBadInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", trackValidity);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses tintColor. SHUFFLE keeps the current drawable and
     * uses accentColor. Any other mode gets the tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                // Reached by enum values other than the two above, and reapplies the plain icon in
                // the inactive colour.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, then updates the
     * icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is reordered at once when shuffle is switched on.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is handled separately because it may be a different object from ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service holds our own object, it was just shuffled above, so hasSameOrder
            // is true and it is not shuffled a second time. Without a local playlist, the
            // service's list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf.
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so switching modes from the options menu shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in tint. ONE_TRACK shows the repeat-one icon in accent. ALL_TRACKS
     * shows the plain icon in accent. Other values fall back to the plain icon in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                // The colorPrimary filter set here is replaced by the accent filter applied after
                // the switch.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then updates the icon and stores the
     * mode under REPEAT_MODE, just as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service call runs whether or not it holds our playlist, so the repeat mode also
            // reaches a playlist started elsewhere.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Stored under REPEAT_MODE so that getRepeatMode and every later playlist pick the choice
        // up.
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing our own playlist; playback of another
        // playlist leaves the play button visible here.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                // Early return keeps the pause button visible instead of reaching the GONE line
                // below.
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null address that differs from lastBadInfoUrl; a null address gives false,
     * which skips the stream metadata fetch.
     */
    private boolean isNewBadInfo(String url) {
        return url != null && !url.equals(lastBadInfoUrl);
    }

    /**
     * Needs a bound cache service and a non-empty path. The service maps the path to a local file,
     * whose existence is then checked on disk.
     */
    private boolean isCachedFilepresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * requestType 1, 2 or 3 selects ringtone, notification or alarm. With storage permission
     * granted, the item is set at once. Otherwise the same number becomes the request code, so
     * onRequestPermissionsResult can finish the job with pendingRequestId.
     */
    private void setAsWithPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestId = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first; Yes requests
            // the permission and No or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177950.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                    }
                });
                return;
            }
            // Without a rationale, the system prompt is shown directly and the pending fields stay
            // set for the permission result.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Any number other than 1, 2 or 3 sets nothing, but the pending fields are still cleared
        // below.
        switch (requestType) {
            case 1:
                setAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this path; the permission paths above return early and leave the request
        // for the callback.
        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text and filled below, so later calls only swap the text.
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
     * Hand the given playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the track it is on. For example, if
        // the service plays item X at index 4 and X sits at index 5 in the new list, getItem(4)
        // does not match, indexOf finds 5 and the new list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service without a playlist skips the matching and simply receives the new one.
            if (current != null) {
                Playlist.prepare();
                // The activity's current playlist field is compared here; a match skips the index
                // search but still copies the player state.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // A service holding an unrelated playlist is not disturbed; the new list
                        // is not handed over at all.
                        return;
                    }
                    // Trusts the service's own index only when the new list holds the same item at
                    // that position; otherwise it searches by item and then by address.
                    int index = current.getCurrentIndex();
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
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so that the rows drawn from this playlist show
                // whether its track is playing.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset on every hand-over, as in the other hand-over paths.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On Android M and later, opens the system write-settings screen for this package. The pending
     * fields stay set until onActivityResult, with request code 50, resumes or clears them.
     */
    private void requestWriteSettings(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestId = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this application's package, so the settings screen
                        // opens on this app's own toggle.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        // Request code 50 is the value onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        });
    }

    /**
     * Same lazy lookup as the other text setters; the call does nothing while the view is absent.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Apply the control color; -1 takes the text color of the toolbar theme.
     */
    private void applyControlColors(int color) {
        // -1 means the theme should be used. The primary text colour of the toolbar theme becomes
        // the accent; if the theme attribute is missing, the previous accent is kept.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // tintColor defaults to the accent and is replaced by the theme's secondary text colour
        // derived from the accent when the toolbar theme resolves.
        tintColor = accentColor;
        // Looked up a second time because an explicit colour skips the first branch, yet the tint
        // still needs the theme.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Buttons, title and times take the accent. Shuffle and repeat take the tint here, and
        // their update methods switch them to the accent when active.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // These two colours are overwritten by updateShuffleIcon and updateRepeatIcon the next
        // time the modes are shown.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Set the track at the given index as ringtone (1), notification sound (2) or alarm sound (4).
     */
    private void setAs(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not
        // live, and telephony for ringtones. Each failure shows a long toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to use, so it is refused with a message naming the
                    // requested sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are still
                    // allowed on devices without a phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type travel as extras
                    // to SetRingtoneService, which does the actual work.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    // The outcome comes back as a local broadcast handled by SetRingtoneReceiver.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Same lazy lookup as the other text setters; stopTitleBlink also depends on this field being
     * set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the row at index. It sets the local current index, pushes the playlist to the service
     * and sends the play action with TRACK_INDEX. Nothing is sent without an adapter row at that
     * index or a service reference.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // playlistView is set in onCreate, so this relies on being called after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Started with startService as well as bound, so the service keeps playing after the
            // activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the view makes the next refreshControls re-read the now-playing title from
            // the service.
            titleView = null;
            // When unbound, the same intent is used to bind, and onServiceConnected then refreshes
            // the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so that onSaveInstanceState can
     * save it and refreshControls can compare against it.
     */
    private void setTitleText(String text) {
        // Updated before the view lookup, so the stored text stays current even while the layout
        // lacks a title view.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    // Callers pass only RingtoneManager constants, so this branch is reached only
                    // with an unexpected type.
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Returns the lowercase activity type followed by "_event"; the calls in this class ignore the
     * returned value.
     */
    private static String eventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * as Audio177950_playlist.json. A placeholder playlist carrying the current modes is parked in
     * the manager first. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177950.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177950_PlaylistManager.class);
        // The placeholder uses the same key as the playlist built in onCreate, with the stored
        // shuffle and repeat modes.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio177950/playlist_513723_552196_177950";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Passed through a static setter rather than the intent, so the manager reads it from
        // shared memory in this process.
        Audio177950_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177950_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177950_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177950_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177950_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177950_playlist.json");
        // Asks the manager to write the expanded list to the JSON file named above.
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner at once, or marks it pending when the menu item does not exist yet.
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and handles any pending
     * auto-play.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once and later only handed the new playlist, so the list keeps
        // its layout manager and scroll state.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177950));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Index saved by saveListState in this activity's private preferences; 0 when nothing
            // was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play waits until both the playlist and the service exist; otherwise the request
        // stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). A stopped service, or one
                // paused on another playlist, starts the track; a service paused on this playlist
                // is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when the service was busy, so it is never
                // replayed later.
                autoPlayTrack = -1;
            } else {
                // With no pending request, the method returns here without touching
                // autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preference file named by a fixed string, shared by any activity opening the same name.
     * getPreferences, used for the list position, is private to this activity instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // The stored default means mode is null only when no preferences object was returned.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // Fallback order: local playlist, then service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the scroll position, player state and current track to this activity's private
     * preferences. updatePlaylistView later reads back only the scroll position.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Stored as the enum name of the playlist's playerState, next to the
                        // current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guarded because the timer field could be null.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Despite the name, this is true whenever the service holds the same playlist, whatever its
     * state; the controls are tied to this playlist only through this check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings is a runtime grant only from Android M; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item does not exist yet, refreshSpinning records the request, and
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Both icons follow the stored preferences through the two getters, not the playlist directly.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Also clears the pending flag, so a menu created later does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the controls from the service. Everything is enabled only when the service holds our
     * playlist; otherwise the bar is disabled, times reset to 0:00, the title becomes no_track and
     * the rows are redrawn.
     */
    private void refreshControls() {
        // Looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped or the text is unknown
                    // or no_track, so a custom status such as an error message survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position yet; it shows as 0 and 0:00.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 displays as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Restarts the one-second progressUpdater loop that stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. A user drag always updates the
                // label, but it seeks only while the service still holds our playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Checked again inside the listener because the service may switch to
                            // another playlist after the listener was set.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when no seek is sent.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The disabled path also stops the blink, so a stale paused blink does not outlive the
            // playlist match.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so that none still shows playing or paused marks for this playlist.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Parks the current playlist in the manager through its static setter and asks it to save to
     * the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177950.PlaylistManager.action.SAVE", null, this,
                Audio177950_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177950_playlist.json");
        // Must be set before the intent runs, because the SAVE action receives no playlist in its
        // extras.
        Audio177950_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer only once the time view has been looked up, and forces that view visible so
     * that a pause ending mid-blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the base activity with theme colours; -1 for the background keeps the layout's own
     * colour.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // highlightColor changes only here, so a -1 background leaves it at its previous value.
        if (backgroundColor != -1) {
            highlightColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(highlightColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    /**
     * Builds the row menu. Group ids mark the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share), and the item id carries the playlist index, which onContextItemSelected reads back
     * through getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item to describe.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the check in setAs.
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Plays the tapped row and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventCategory();
        getString(R.string.Audio177950_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177950");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177950_activity_title);
    }

    /**
     * The decision is delegated to the shared static helper with the "none" key.
     */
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
     * Request code 50 returns from the write-settings screen. If the grant is now present, the
     * pending request continues through setAsWithPermission, which may still ask for storage
     * permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes go straight to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a cleared request is not resumed.
                if (pendingRequestType != -1 && pendingRequestId != -1) {
                    setAsWithPermission(pendingRequestType, pendingRequestId);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop need a service reference; previous and next
     * fall back to moving the local playlist index when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Without a service reference, a tap on play has no effect.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current index; without a playlist, index 0 is sent.
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventCategory();
                    getString(R.string.Audio177950_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177950");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service actions, and the UI updates later from
                    // the STATE_CHANGED broadcast.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next use the service only when it holds our playlist; otherwise
                // only the local current index moves and the rows are redrawn.
                if (id == R.id.prev) {
                    // isCurrentPlaylistPlaying being true implies audioService is non-null, so the
                    // calls below cannot see a null service.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Nothing plays here; only the highlighted row changes.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Toggles between the two shuffle modes based on the stored preference, not on the
                // playlist field.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            // break and return lead to the same end of the method here, since
                            // nothing follows the switch.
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
                }
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu; -1 goes to the superclass.
     * Labelled breaks (break groups) return true without logging, while plain breaks in the inner
     * switch fall through to the Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Every id other than -1 is consumed here, and the method returns true even when no branch
        // acts.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the final else branch; every other group goes
            // through the switch.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets inner cases leave both switches at once and reach the final
                // return true, skipping the analytics lines.
                groups:
                switch (groupId) {
                    case 1:
                        // The ringtone, notification and alarm groups share one chain: the
                        // write-settings grant is checked first, then storage permission, and
                        // finally setAs.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = describeTrack(selected);
                                    // Falls back to the station name only when describeTrack gave
                                    // empty text.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, DisplayNames.getName(this, stationId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            // Downloads the track and plays it when done. A PendingIntent for the
                            // play action carries the track index, the playlist id, the manager
                            // prefix, the title and a second PendingIntent that reloads the saved
                            // playlist.
                            case 11:
                                // Download the track and play it when done
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next, so the reload and play intents are
                                        // not treated as the same PendingIntent.
                                        int requestCode = RequestCodes.next();
                                        Playlist current = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                        // Guarded even though current was just copied from a
                                        // checked non-null field.
                                        if (current != null) {
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio177950_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                        }
                                        // The reload intent lets the play step restore this
                                        // playlist from Audio177950_playlist.json if needed.
                                        Intent loadIntent = Audio177950_PlaylistManager.createLoadIntent(this,
                                                "Audio177950_playlist.json");
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        // Flags 0 means an existing PendingIntent matching this
                                        // one is returned as is.
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service downloads directly. Otherwise
                                            // the DOWNLOAD action starts the cache service with
                                            // the same autoplay intent; both paths then log the
                                            // Play event.
                                            if (cacheService != null) {
                                                cacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            // Built on the application context, so the request
                                            // does not depend on this activity instance.
                                            Intent downloadIntent = new Intent(
                                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent shows an error toast and returns.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Live, uncacheable or missing items do nothing and skip the log.
                                break groups;
                            case 12:
                                // Download the track without playing it
                                if (playlist != null) {
                                    // Same checks as case 11, but the download is started without
                                    // autoplay.
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selected.uri);
                                        cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs a bound cache service; otherwise nothing happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups simply play the row and then log Play.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause acts only when the row is the service's current track in this
                            // playlist; any other row is ignored.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            // For the service's current track, this seeks to 0 and resets the
                            // stored progress; for any other row, only the stored progress is
                            // reset. Rows are redrawn when something changed.
                            case 18:
                                // Rewind the track to the start
                                if (audioService != null && playlist != null) {
                                    // The row must be the service's current track of this very
                                    // playlist before the player is touched.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        // Rows that are not playing keep their cached progress,
                                        // which is reset to 0 here.
                                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached copy through the bound service, or through the
                            // DELETE action when unbound.
                            case 19:
                                // Delete the cached file
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteFile(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selected.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Unknown groups go to the superclass, which decides the return value.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached only by plain breaks (groups 11, 14 and 15); the event category
                        // and title lookups discard their results.
                        eventCategory();
                        getString(R.string.Audio177950_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177950");
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Track info: pendingItem is set before showDialog(3), because onPrepareDialog for
                // dialog 3 reads it to start the fetch.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    pendingItem = selected;
                    // The progress dialog stays up until a result path calls removeDialog(3) or
                    // the user cancels it.
                    showDialog(3);
                }
            }
            // Consumed even when no playlist or item existed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent on a fresh
     * start, then either asks the playlist manager to load the playlist or builds it from
     * resources. Colours are applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177950_activity_title);
        // The controls layout is inflated into the stub's place; the inflated view takes no new
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Must be set before updatePlaylistView or playTrack run, since both use it without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean trackInfoActive;
        // Restores the dialog and refresh state saved in onSaveInstanceState, and re-shows the
        // saved title text.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadInfoUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch counts as an active track info dialog for the playlist age rule
            // below.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restores the pending spinner and refresh-action flags so the menu rebuilt after
            // recreation matches.
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not replay the auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play stays off at creation; only an explicit AutoPlayTrack starts playback.
        autoPlayPending = false;
        // When the manager is not already loading, this activity decides where the playlist comes
        // from; otherwise it waits for the manager's broadcast.
        if (!Audio177950_PlaylistManager.isLoading(this)) {
            // Decides between loading through the manager and building the playlist directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177950_track_types,
                    R.array.Audio177950_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist is reused for a day unless the track info dialog is being restored
                long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177950.PlaylistManager.action.LOAD", null,
                        this, Audio177950_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio177950_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio177950/playlist_513723_552196_177950";
                Playlist.PlaylistExpander filled = builder.fromResources(this, R.array.Audio177950_track_files,
                        R.array.Audio177950_track_titles,
                        R.array.Audio177950_track_descriptions,
                        R.array.Audio177950_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                updatePlaylistView();
            }
        } else {
            // A restored bundle already supplied these flags, so they are recomputed only on a
            // fresh launch.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177950_track_types,
                        R.array.Audio177950_track_files);
            }
            // Shows the spinner when the manager is in the middle of an expand.
            if (Audio177950_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        // Read once at creation from the window manager's default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors derive the colours from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog. The Activity keeps
     * each created dialog and calls onPrepareDialog on every show; removeDialog(3) discards the
     * progress dialog so that the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate progress dialog shown while track info is fetched.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the fetch and forgets the item; with no task running,
                        // the cancel leaves the fields alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Keeps the share action as an always-visible icon only when enabled. The refresh item is kept
     * only when needRefresh is true, and any pending spinner is started once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The null check and setShowAsAction are repeated, with the icon set on the second pass.
        if (shareActionEnabled) {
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
        // refreshItem is recorded here so that start and stop of the spinner can expand or
        // collapse it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes building the menu and returns the result.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Cases that set handled=false, including both shuffle entries after they apply their mode,
     * also go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before the expand replaces the list, then logs two Refresh
            // events.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                eventCategory();
                getString(R.string.Audio177950_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177950");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text plus the address of a shareable
            // current item; without a loaded service track, it describes the local current item,
            // and the station name is the last fallback.
            case R.id.share: {
                String text = "";
                // A service that reports no track falls through to the local playlist branch.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the local playlist has a current index.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // The station-name text is used only when both sources gave nothing.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, DisplayNames.getName(this, stationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Menu selections apply the mode silently, without a toast, unlike the indicator
            // button.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An unhandled item reaches the superclass; any item handled here returns true.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        // Reset so that the retain flag only marks the span from
        // onRetainCustomNonConfigurationInstance to the next pause.
        retained = false;
    }

    /**
     * Dialog 2 copies the trackInfo fields into its views. Dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are applied only while the dialog is flagged as showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description follow one rule: a non-empty
                // value shows its heading, divider and text, and an empty value hides all three.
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll position is restored only when a description is shown, since
                        // the description is what can make the dialog scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips nothing, because the description is the last
                        // section.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // The item is captured in a final local so that the callbacks below keep it after the
            // field is cleared.
            final AudioItem current = pendingItem;
            if (current != null) {
                // Live streams query stream metadata. Items with a file read their tags instead.
                if (current.type.isLive()) {
                    // Only an address not equal to lastBadInfoUrl is queried; otherwise the dialog
                    // opens at once with empty metadata.
                    if (isNewBadInfo(current.uri)) {
                        pendingItem = current;
                        StreamInfoTask.ResultListener metadataListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(current, metadata);
                            }
                        };
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{current.uri});
                        return;
                    }
                    // Shows the dialog with StreamMetadata.empty(), which fillTrackInfo treats
                    // like no metadata.
                    showTrackInfo(current, StreamMetadata.empty());
                    return;
                }
                // The field is re-assigned with the same item the fetch uses.
                pendingItem = current;
                // Runs when tags are read. It closes the progress dialog, stores the fields and
                // opens dialog 2, directly rather than through the handler used by the other
                // paths.
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackMetadata tags) {
                        // No tags (a file that could not be read) leave the tag fields empty.
                        String title = tags != null ? tags.title : null;
                        // With no tags, the title is null so that the item's own title is used,
                        // and the other fields become empty so that their sections are hidden.
                        String artist = tags != null ? tags.artist : "";
                        String album = tags != null ? tags.album : "";
                        String year = tags != null ? tags.year : "";
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // Falls back to the item's title when the tags carry none.
                        trackInfoTitle = title != null && title.length() > 0 ? title : current.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = current.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor; any other item goes by
                // its uri string below.
                if (current.isAsset()) {
                    TrackInfoTask assetTask = new TrackInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = current.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set. For example, folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3", and an empty or null folder leaves
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(current, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote and local files are read by their address.
                TrackInfoTask remoteTask = new TrackInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{current.uri});
                return;
            }
            // Without a pending item, for example after the fetch was cancelled, the progress
            // dialog is just removed and an error event logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            // Logged synchronously, before the posted removal runs.
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the radio item that matches each stored mode before the menu shows; the repeat
     * submenu defaults to off for any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any other value keep repeat_mode_off checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsWithPermission and reuse pendingRequestId as the row. A
     * denial or an empty result just drops the request. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every outcome, including codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingRequestId = -1;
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress, then returns whatever the superclass
     * provides.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending fetch, dialog contents, spinner and refresh flags and the title text,
     * which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // stored, and onCreate then reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and playback services, registers the three receivers and redraws the
     * controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!cacheBound) {
            // Once connected, the cache connection starts CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Read again on each start so that a preference changed elsewhere is picked up.
        streamType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 is only a bind intent; no startService call is made
        // here.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, which onStop
        // restores, so no receiver is registered twice.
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
            IntentFilter filter = new IntentFilter(
                    "pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so at first the disabled state is drawn and
        // onServiceConnected redraws it later.
        refreshControls();
    }

    /**
     * Unbinds the cache service, saves an expandable playlist unless a save is already running,
     * cancels the sync task, unbinds playback, unregisters receivers, drops view references and
     * stops the blink and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Skipped while the manager is already saving, so saves are not stacked.
        if (playlistExpandable && !Audio177950_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelled after the cache unbind; the task checks isCancelled on each item and skips the
        // redraw once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is cleared together with serviceBound so that the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Views are looked up afresh after restart, since setters and refreshControls reload null
        // references.
        titleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Compares the action against the two SetRingtoneService actions; neither comparison changes
     * any state or shows anything.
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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes and sync it to the service. NOT_LOADED starts an expand. An ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // Decides whether the new playlist is also set directly on the service after the sync.
            boolean applyToService = true;
            if (loaded) {
                // Reads as audioService == null || (service playlist non-null && not the same
                // playlist). A service playing another playlist is not given ours, and a service
                // with no playlist is.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177950_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs first so that a service on the same playlist keeps its current track
                    // in the new object.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylist();
                    // A true value here implies audioService is non-null, per the check above.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // A missing saved playlist falls back to expanding from resources.
            if ("pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as LOADED but without saving, since the expand request already asked
            // the manager to save.
            if ("pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio177950_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reads the status extra.
            if (!"pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * activity's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so a different playlist's broadcasts never touch this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position, before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing runs refreshControls, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing marks match.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text arriving while the service is stopped is
                // blanked, unless the title already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED falls through without action; ERROR shows its message as the title.
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads this activity's playlist and services from a
         * background thread.
         */
        Audio177950 activity;

        /**
         * Reconciles each playlist row's cache entry. A downloaded flag must match a file on disk;
         * queued entries start downloading on Wi-Fi; stale PLAYING or STREAMING marks become
         * STOPPED; the service's current item gets PLAYING, STREAMING or PAUSED. The result says
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            // Without a playlist or bound cache service, no rows are examined and false is
            // returned.
            if (current != null && activity.cacheService != null) {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with an empty
                    // item instead of the service's track.
                    AudioItem playing = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop stops the walk between
                    // rows.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem entry = activity.playlist.getItem(index);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isPlaying = entry.isSameAs(playing);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone is marked not downloaded.
                                if (cached.downloaded) {
                                    // An entry marked available is downgraded when its file is gone.
                                    if (!activity.isCachedFilepresent(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED without the flag is settled by the file:
                                    // present sets the flag, absent resets the state to NONE.
                                    if (activity.isCachedFilepresent(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is taken from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = cached.state;
                                // Queued entries start downloading only on Wi-Fi, and never for
                                // live or uncacheable items.
                                if (wifiConnected && status == CacheItem.CacheState.QUEUED) {
                                    // Live and uncacheable entries stay queued without
                                    // downloading.
                                    if (entry.isCacheable() && !entry.type.isLive()) {
                                        activity.cacheService.downloadFile(entry.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isPlaying)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track of this playlist is set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets a state matching the player.
                            if (isServicePlaylist && isPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                // Playing splits into STREAMING or PLAYING depending on the
                                // service's isStreaming.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // row's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-flag checks run; no play
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem entry = activity.playlist.getItem(index);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // A flagged entry whose file still exists needs no change.
                                if (cached.downloaded) {
                                    if (activity.isCachedFilepresent(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Only state DOWNLOADED needs checking here; other states are
                                    // skipped.
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilepresent(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so that onPostExecute can read it back from the untyped result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows on the main thread only when the task was not cancelled and at least
         * one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The null check covers a list that is not yet set on the activity.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
