/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, binds to a playback
 * service and a cache service, and turns button taps, row taps and context-menu choices into
 * service intents or direct service calls. A playlist manager service loads or expands the
 * playlist and reports back through local broadcasts, whose receiver replaces the local playlist
 * and syncs it into the playback service. Playback broadcasts drive the status text, seek bar,
 * play/pause buttons and a time label that blinks while paused. Service bindings and broadcast
 * receivers are created in onStart and released in onStop, so service references are only
 * dependable between those two calls.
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

public class Audio177995 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;

    /** The manager for ads that appear on this activity. */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Last text given to setStatusText, kept even when the title view is missing. The receivers
     * compare it with the no_track string to decide whether to blank or replace it, and
     * onSaveInstanceState stores it under StatusText.
     */
    private String statusText;
    private int layoutColor;
    private AudioService audioService;
    /**
     * Reread from the podcast preferences on every onStart, so this default holds only until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Becomes true only in onServiceConnected and false again in onStop or onServiceDisconnected;
     * playTrack checks it to decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Marks that bindService has been called but the connection has not yet arrived, so onStart
     * does not issue a second bind while the first is still in flight. onStop clears it together
     * with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Key passed to DisplayNames.getName when a share message has no track description to fall
     * back on.
     */
    int displayNameKey = -1;
    /**
     * True while the track info dialog (dialog 2) is on screen. Its buttons and cancel clear it;
     * it survives recreation through the ShowingTrackInfo key.
     */
    boolean showingTrackInfo;
    /**
     * Content of the track info dialog, written before showDialog(2) and read back in
     * onPrepareDialog. Every one of these is saved in onSaveInstanceState so the dialog can be
     * rebuilt after a configuration change; an empty or null string hides the matching row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (dialog 3) spins. It is
     * parcelled on save, and a non-null value on restore makes onCreate treat the track info
     * dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose metadata lookup failed. Task callbacks write it, hence
     * volatile; isNotLastBad compares against it so the same bad stream is not queried again, and
     * it is kept across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Lookup running for the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and set to null when its result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for playlists that the
     * manager can expand.
     */
    private boolean needRefresh;
    /**
     * True when the playlist is built by the playlist manager instead of directly from resources;
     * gates saving in onStop and ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcast;
    /**
     * The three PERMISSION_ values serve as context-menu group ids, as storage permission request
     * codes and as the pending ringtone type, so onRequestPermissionsResult can map a result
     * straight back to the sound kind.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;
    /**
     * Both pending values are -1 when no ringtone request is waiting. They are set before any
     * permission dialog and reset once the request completes, is refused or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Sound kinds handed to SetRingtoneService; getRingtoneName maps each to its display string
     * and rejects anything else.
     */
    private static final int AUDIO_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int AUDIO_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int AUDIO_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColor, which onCreate calls with 0xffffffff; accent
     * tints active controls, inactive tints shuffle and repeat when off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These three flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; starting false, those entries are neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share context-menu entry and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the share action to the toolbar and removing it from the options
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * When true, the next refreshList or service connection plays track 0, subject to the same
     * checks as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start and consumed once, either by refreshList or by onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * A thread-safe handler for accessing Views.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the flag and then inverts it, so the current-time label
                // alternates between visible and invisible; stopBlink stops the timer and forces
                // the label visible again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Description of the current track for sharing
    private String describeTrack(AudioItem track) {
        // Stays empty for a null track, which still yields the listening_to text with an empty
        // argument.
        String description = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                // Each part counts only when non-null and non-empty, and missing parts are skipped
                // without leaving stray commas.
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                // For example title "T" with no album, artist "A" and year "Y" gives "T (A, Y)";
                // with all three missing it is just "T", and with an album present the album
                // leads, as in "T (B, A, Y)".
                description = trackTitle;
                if (haveAlbum || haveArtist || haveYear) {
                    description += " (";
                    if (haveAlbum) {
                        description += trackAlbum;
                        if (haveArtist) {
                            description += ", " + trackArtist;
                        }
                        if (haveYear) {
                            description += ", " + trackYear;
                        }
                    } else if (haveArtist) {
                        description += trackArtist;
                        if (haveYear) {
                            description += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        description += trackYear;
                    }
                    description += ")";
                }
                // A shareable track gets its uri appended after a space, e.g. "T (A, Y) uri".
                if (track.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                // Without a title the description is only the uri, or stays empty when the uri is
                // null or empty too.
                String trackUrl = track.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    description = track.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to format string, so callers receive
        // the formatted text rather than the bare description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Apply the configured color scheme.
     */
    @Override
    protected final void applyColors(int toolbarTextColor, int appBarColor) {
        // 0xFFFFFFFF leaves layoutColor and the controls background as they are; any other toolbar
        // text color becomes the background of the inflated music controls.
        if (toolbarTextColor != 0xFFFFFFFF) {
            layoutColor = toolbarTextColor;
            // Set the music controls background color to the same as the toolbar
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutColor);
            }
        }
        // The app bar color is passed to applyThemeColor as its toolbar text color, so 0xFFFFFFFF
        // there also means accents come from the toolbar theme.
        applyThemeColor(appBarColor);
    }

    /**
     * Yes and No share one click listener that tells them apart by the which argument; dismissing
     * by back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the track info from the Shoutcast metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamData) {
        // Cleared first so that a save during the hand-off no longer records a lookup in progress.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posted because this is reached from task callbacks; the dialog work and field
            // updates run on the handler's thread.
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so showDialog(3) builds
                    // a fresh one and its cancel listener next time.
                    removeDialog(3);

                    // Missing metadata, or the shared empty instance, shows the item title alone
                    // and an empty stream section, which onPrepareDialog hides.
                    if (streamData == null || streamData == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String linefeed = System.getProperty("line.separator");
                        // With a song title the dialog title becomes item title, a blank line,
                        // then the song, e.g. "Station" + two separators + "Song"; an empty song
                        // title keeps just "Station".
                        trackInfoTitle = streamData.getSongTitle().length() > 0 ? audioItem.title + linefeed + linefeed + streamData.getSongTitle() : audioItem.title;
                        // A non-zero status selects the online string; the following lines add
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(streamData.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed
                                + getString(R.string.metadata_current_listeners, streamData.currentListeners, streamData.uniqueListeners) + linefeed
                                + getString(R.string.metadata_peak_listeners, streamData.peakListeners) + linefeed
                                + getString(R.string.metadata_max_listeners, streamData.maxListeners) + linefeed
                                + getString(R.string.metadata_bitrate, streamData.bitrate);
                    }

                    // Live streams carry no album, artist or year here, so those rows are hidden;
                    // the description comes from the item and the dialog scrolls to the top.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the uri is the one remembered in
                    // lastBadHtml.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNotLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });

        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL resets the plain shuffle icon with the inactive tint; SHUFFLE keeps the
            // current drawable and applies the accent; any other mode resets the icon, tints it
            // inactive and returns before the shared tint below.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is shuffled straight away when shuffle is chosen; choosing SEQUENTIAL
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder says it does not already
            // match the local order, or when there is no local list, so a list the service shares
            // with this screen is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Saved synchronously under PLAYLIST_MODE; getSavedShuffleMode reads it back for new
        // playlists, the indicator and the options menu.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; only indicator taps pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF shows the plain repeat icon inactive; ONE_TRACK the repeat-one icon in accent;
            // ALL_TRACKS the plain icon, ending in the accent tint applied after the switch; any
            // other value resets to the inactive plain icon and returns.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service takes the mode through its setter while the local list gets the field
        // directly; the value is then saved under REPEAT_MODE.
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

    private void updatePlayPause(boolean playing) {
        // A playing service counts only when it holds this screen's playlist; otherwise the play
        // button is shown.
        playing = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The play and pause buttons are looked up on first use and cached, and exactly one of
        // them is visible at a time.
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

    private boolean isNotLastBad(String url) {
        // A null url is never treated as acceptable, so callers skip it just like a known bad one.
        return url != null && !url.equals(lastBadHtml);
    }

    // True if the cache service has a local file with the given name
    private boolean hasLocalFile(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise it checks
        // the disk path that the cache service builds for the name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for playback modes, separate from the activity-private
        // getPreferences file used for list position.
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null; it throws IllegalArgumentException if the stored text is
            // not a RepeatMode name, and an absent key yields OFF.
            savedMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when the preferences object itself is null; the mode then comes from the
        // playlist, then the service, then OFF.
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key yields SEQUENTIAL; stored text that is not a ShuffleMode name makes
            // valueOf throw.
            savedMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only without a preferences object; falls back to the playlist, the service, then
        // SEQUENTIAL.
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    // Ask for storage permission if needed, then set the ringtone
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        // Stored before any dialog so onRequestPermissionsResult and onActivityResult know which
        // sound kind and row to finish.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, an explanation dialog comes first; Yes then
            // requests the permission and No or cancel drops the pending request.
            boolean showUI = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showUI) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177995.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once, with the ringtone type
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With permission already granted the sound is set immediately; an unknown type sets
            // nothing, but the pending values are still cleared.
            switch (ringtoneType) {
                case PERMISSION_RINGTONE:
                    setRingtone(position, AUDIO_TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(position, AUDIO_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(position, AUDIO_TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 apps are not subject to the runtime write-settings check, so this reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available, so only a reported
        // PHONE_TYPE_NONE disables ringtone features.
        boolean hasService = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so a quick second message replaces the text
            // of the first instead of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sync the service's playlist with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInUse = audioService.getPlaylist();
            if (playlistInUse != null) {
                Playlist.prepare();
                // Callers have already assigned the new list to playlist, so this compares the
                // service's list with it. When they differ and isSamePlaylist also says they are
                // different playlists, the method returns and the service keeps its own list.
                if (!playlistInUse.matches(playlist)) {
                    if (!playlistInUse.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playlistInUse.getCurrentIndex();
                    // If the service's index does not point at its current item in the new list, the
                    // item is looked up there, first as an item and then by URL. An index of -1
                    // leaves the current index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playlistTrack = audioService.getCurrentItem();
                        if (playlistTrack != null) {
                            trackIndex = newPlaylist.indexOf(playlistTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playlistTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index still unresolved or outside the new list leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // indicator.
                newPlaylist.playerState = audioService.getState();
            }
            // The service ends up holding the new list whenever it had no list, its list matched,
            // or it was the same playlist; startIndex is reset to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestWriteSettings(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        // Yes opens the system write-settings screen for this package; the return arrives in
        // onActivityResult with REQUEST_SYSTEM_PERMISSION, which continues with the storage
        // permission step. No or cancel clears the pending request.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                                startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTimeTotal(String timeTotal) {
        // Looked up lazily and cached; onStop does not reset it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeTotal);
        }
    }

    private void applyThemeColor(int toolbarTextColor) {
        // 0xFFFFFFFF means the accent comes from the toolbar theme's primary text color; when the
        // theme attribute is absent the accent keeps its current value, initially 0xDFFFFFFF.
        if ( toolbarTextColor == 0xFFFFFFFF ) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = toolbarTextColor;
            }
        } else {
            this.accentColor = toolbarTextColor;
        }
        // Inactive starts equal to the accent and is replaced by the theme's secondary text color,
        // with the accent supplied as its fallback argument.
        this.inactiveColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Transport buttons, title and times get the accent; the shuffle and repeat indicators
        // start inactive until updateShuffleIcon and updateRepeatIcon retint them for the saved
        // modes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if ( playButton != null ) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null ) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if ( currentTime != null ) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if ( next != null ) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( indicatorShuffle != null ) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicatorRepeat != null ) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if ( totalTime != null ) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Checks run in order: storage mounted, playlist present, valid row, item not a live
        // stream, and telephony present for the ringtone kind; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == AUDIO_TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound kind; its outcome arrives as a local broadcast to
                        // SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCurrent);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local cursor moves first, so the playlist handed to the service already points
            // at the chosen row.
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;

        // The track comes from the adapter, so recyclerView must already be set (onCreate does
        // this) and the row must exist there.
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            track = listAdapter.getItem(position);
        }

        if (track != null) {
            if (audioService != null) {
                // The service receives the whole list with autoplay off, then an explicit play
                // intent carrying the row index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setStatusText look it up again.
                trackTitleView = null;
                // Bind now if the service is not bound yet
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound the UI is refreshed now; otherwise onServiceConnected
                    // refreshes it once the new binding completes.
                    updateNowPlaying();
                }
            }
        }
    }

    private void setStatusText(String statusText) {
        // Stored even when the view is not found, so later comparisons and state saving still see
        // it.
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private String getRingtoneName(int ringtoneType) {
        // Every branch that does not throw overwrites this initial value.
        int titleId = R.string.ringtone;

        switch (ringtoneType) {
            case AUDIO_TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case AUDIO_TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case AUDIO_TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(titleId);
    }

    /**
     * Get the event prefix in lower case.
     */
    private static String getEventPrefix() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Start the service to expand the JSON playlist.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio177995.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio177995_PlaylistManager.class);
        // The expander receives the folder key, the saved shuffle and repeat modes and this class
        // name, and the built list is published with setCurrentPlaylist before the intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Set up the relative path of the folder of audio files:
        expander.key = "Audio177995/playlist_513723_552196_177995";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177995_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager is given the resource ids of four parallel arrays (files, titles,
        // descriptions, types), the JSON file name, and a request to save after expanding.
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177995_track_files);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177995_track_titles);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177995_track_descriptions);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177995_track_types);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177995_playlist.json");
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner keeps running until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it, or onStop.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to expand, so the request is remembered
        // in refreshPending and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, meaning no row is fully visible, becomes 0.
            // refreshList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Uses the activity-private preferences, not getPrefs, and stores the playback state
            // and current track alongside the row.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Add the context menu items for a playlist row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected decodes; nothing is added for an invalid row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row holds an item; otherwise a
                // generic header is shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setRingtone refuses ringtones on
            // devices without it.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Get the class names of the app's activities.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely unless the service is playing this screen's
            // playlist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is null or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button and the service's now-playing text,
                        // stops the blink and resets the position to 0:00.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it may need to be looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // Clear the status text unless it already shows "no track"
                        if ( statusText != null && !statusText.equals( getString(R.string.no_track) ) ) {
                            setStatusText( "" );
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Only Paused starts the blink; Preparing, Playing and Stopped all stop
                        // it.
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null, i.e. after
                // onStop until updateNowPlaying runs again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and the status shows
                // something other than no_track, the text is blanked, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setStatusText(nowPlayingText);
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");

                // An error message replaces the status text; a missing message leaves it
                // unchanged.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Reacts to the playlist being loaded, expanded or saved
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local list is replaced: true when a service exists and
                // either has no list or holds the same playlist as the old local one. With no
                // service, or a service playing another playlist, it is false.
                boolean assignToService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio177995_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced before refreshList so the adapter and service see the list with its
                    // resolved current index.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A freshly loaded list is written back through the manager with the save
                    // action.
                    savePlaylist();

                    if ( assignToService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlaying();

                    // Reopening onto a paused track resumes the blinking time label.
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as PLAYLIST_LOADED, but without an extra save, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean assignToService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio177995_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if ( assignToService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was published.
                stopRefreshAnimation();
            } else if ("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for an unknown status name; of the known statuses only
                    // ERROR_EXPANDING has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item not
        // created there, which goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For each sound kind, the write-settings permission is obtained first and storage
            // permission second; both paths end in setRingtone. The matching enabled flag must be
            // true or nothing happens.
            case PERMISSION_RINGTONE: // Ringtone
                if ( ringtoneEnabled ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case PERMISSION_NOTIFICATION: // Notification sound
                if ( notificationEnabled ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case PERMISSION_ALARM: // Alarm sound
                if ( alarmEnabled ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_ALARM, position);
                    }
                }
                break;
            case 4: // Share
                if ( shareEnabled ) {
                    Intent shareIntent;
                    int error = 0;
                    shareIntent = null;

                    if ( playlist != null ) {
                        // The share text is the track description or, if that is empty, the
                        // listening_to text with the display name; a missing item or playlist
                        // shows an error toast instead.
                        AudioItem audioTrack = playlist.getItem( position );
                        if (audioTrack != null) {
                            String nowListeningTo = describeTrack(audioTrack);
                            if (nowListeningTo.length() == 0) {
                                nowListeningTo = getString(R.string.listening_to,
                                        DisplayNames.getName(this,
                                                displayNameKey));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }
                    if ( error != 0 ) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress spinner; the lookup itself starts in
                        // onPrepareDialog from trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download-then-play: only cacheable items that are not live streams qualify.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            // Don't allow live streams to be downloaded
                            && !audioItem.type.isLive()) {
                        // Each pending intent takes its own code from RequestCodes.next(), so the
                        // play intent and the playlist load intent stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the row, the playlist id, the manager action
                        // prefix and the title, and carries a pending intent that loads the
                        // playlist JSON.
                        Intent serviceIntent = new Intent(
                                "pro.holy.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177995_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177995_PlaylistManager
                                .createLoadIntent(this, "Audio177995_playlist.json");
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A pending intent that the cache service can fire after downloading
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        // If no pending intent is created, an error toast is shown and the menu
                        // event is still reported as handled.
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the uri,
                                // autoplay on and the pending play intent.
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // The service is not bound, start it with a download request
                                Intent downloadIntent = new Intent(
                                        "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventPrefix();
                        getString(R.string.Audio177995_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177995");
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only: the same eligibility check as the previous case, but autoplay
                    // is off and no play intent is attached.
                    if (audioItem != null
                            && audioItem.isCacheable()
                            // Don't allow live streams to be downloaded
                            && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            // The service is not bound, start it with a download request
                            Intent downloadIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 15:
            case 14:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(position);
                getEventPrefix();
                getString(R.string.Audio177995_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177995");
                break;
            case 18:
                // When the row is not the service's current track, only the stored progress is
                // reset, and only if the cache service is bound; nothing happens without a bound
                // player service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restart the current track from the beginning
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise the service is started
                        // with a DELETE intent for the uri.
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            // The service is not bound, start it with a delete request
                            Intent deleteIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause only if the requested track is currently playing
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Stop only if the requested track is currently playing
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the broadcast receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177995_activity_title);

        // The controls stub is inflated with the music_controls layout; NO_ID lets the inflated
        // root keep the id from that layout, which applyColors looks up.
        ViewStub stubMusicControls =
                (ViewStub)findViewById(R.id.music_controls);
        if ( stubMusicControls != null ) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            stubMusicControls.setInflatedId(View.NO_ID);
            View inflatedViewMusicControls = stubMusicControls.inflate();
            if (inflatedViewMusicControls == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }
        // All six transport and mode buttons route to this activity's onClick.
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( imageButton != null ) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local flag is also true when a lookup was pending at save time; it and the field
        // together choose the playlist max age below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restores the dialog contents, status text and refresh flags written by
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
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
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // manager, and any other playlist is built synchronously from resources.
        if (!Audio177995_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio177995_track_types,
                            R.array.Audio177995_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours; with the track info dialog in play the max age sent
                // to the manager is 0 instead.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
                Intent serviceIntent = new Intent(
                        "pro.holy.bible.king.james.Audio177995.PlaylistManager.action.LOAD", null,
                        this, Audio177995_PlaylistManager.class);
                serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio177995_playlist.json");
                serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Set up the relative path of the folder of audio files:
                expander.key = "Audio177995/playlist_513723_552196_177995";
                // Built directly from the four parallel resource arrays, with saved modes applied,
                // and shown at once.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio177995_track_files,
                        R.array.Audio177995_track_titles,
                        R.array.Audio177995_track_descriptions,
                        R.array.Audio177995_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy the flags are recomputed only on a fresh start; after
            // recreation the restored values stand. The spinner restarts if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio177995_track_types,
                                R.array.Audio177995_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio177995_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff makes applyThemeColor derive the accent and inactive colors from the toolbar
        // theme.
        applyThemeColor(0xffffffff);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio177995.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio177995.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // An indeterminate spinner; cancelling it stops the running lookup and removes the
                // dialog so it is rebuilt with fresh state next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Create the activity's Options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed from the menu when
        // showShareAction is false.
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
        // The refresh item is kept only when the playlist can be refreshed, and an animation
        // requested earlier is started now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Cancel an outstanding task if active.
        if (trackInfoTask != null) {
            // The task is cancelled so its callback does not post to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String nowListeningTo;
        Intent shareIntent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Compose the message that the user intends to share:
                nowListeningTo = "";
                // With a track loaded in the service, the message is its now-playing text (unless
                // it is no_track) plus the uri when shareable; otherwise the playlist's current
                // item is described.
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null &&
                            title.length() > 0 &&
                            !title.equals( getString( R.string.no_track )) ) {
                        nowListeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if ( audioTrack != null && audioTrack.isShareable() ) {
                        if ( nowListeningTo.length() > 0) {
                            nowListeningTo += " ";
                        }
                        nowListeningTo += audioTrack.uri;
                    }
                } else if ( // If the player is not active, describe the current track if available:
                        playlist != null &&
                                playlist.getCurrentIndex() != -1 ) {
                    nowListeningTo = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to the listening_to text with this screen's display
                // name.
                if ( nowListeningTo.length() == 0 ) {
                    nowListeningTo = getString(R.string.listening_to,
                            DisplayNames.getName(this, displayNameKey));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent playerIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playerIntent);
                }
                handled = true;
                break;
            // The shuffle choices leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat choices apply only with a playlist; without one the superclass receives
                // the item.
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Check for a new playlist
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio177995_activity_title);
                Analytics.logEvent("Audio",
                        "Refresh",
                        "Audio177995");
                Analytics.logEvent("Audio",
                        "Refresh",
                        null);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs on every showDialog call, so the dialog is refilled from the trackInfo fields each
        // time.
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;
        View view;
        String text;

        switch (dialogId) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( textView != null ) {
                    text = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if ( text == null || text.length() <= 0 ) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description rows each hide their heading,
                // divider and text when the value is null or empty, and show all three otherwise.
                if ( trackInfoArtist == null || trackInfoArtist.length() <= 0 ) {
                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        text = trackInfoArtist;
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 ) {
                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        text = trackInfoAlbum;
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear == null || trackInfoYear.length() <= 0 ) {
                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        text = trackInfoYear;
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0 ) {
                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        text = trackInfoShoutcast;
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 ) {
                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( viewLine != null ) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        text = trackInfoDescription;
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // Scrolling is posted so it runs after layout; scrolling at once would
                            // have no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio177995.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem pendingItem = trackInfoItem;
                if ( pendingItem != null ) {
                    // Live streams query stream metadata unless the uri matches lastBadHtml; a
                    // failed or empty result records the uri as bad before the dialog is shown.
                    if ( pendingItem.type.isLive() ) {
                        // Get stream info unless the URL is known to be invalid
                        if ( isNotLastBad(pendingItem.uri) ) {
                            trackInfoItem = pendingItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata streamData) {
                                    if (streamData == null || streamData == StreamMetadata.empty()) {
                                        lastBadHtml = pendingItem.uri;
                                    }
                                    showTrackInfo(pendingItem, streamData);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        // A known bad stream shows the dialog at once with title and description
                        // only.
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                        return;
                    }

                    trackInfoItem = pendingItem;
                    // Receives the results of the task.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata info) {
                            // A null result yields empty album, artist and year, which hides those
                            // rows.
                            final String album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read from the app's assets under the playlist folder, e.g.
                    // folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty folder uses the
                    // uri alone.
                    if ( pendingItem.isAsset() ) {
                        TrackInfoTask assetTask = new TrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = ((folder != null
                                    && !"".equals(folder))
                                    ? folder + "/" + uri : uri);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Non-asset items pass their uri string to the task.
                    TrackInfoTask urlTask = new TrackInfoTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                // With no item to look up, the spinner is removed and an error event is logged.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
                break;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Update the selected item on the shuffle mode menu
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menuShuffleMode = menuItem.getSubMenu();
            if (menuShuffleMode != null) {
                // The checked entries come from the saved modes rather than the playlist, so the
                // menu matches what setShuffleMode and setRepeatMode stored.
                menuItem = menuShuffleMode.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update the selected item on the repeat mode menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menuRepeatMode = menuItem.getSubMenu();
            if (menuRepeatMode != null) {
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = menuRepeatMode.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume on restart only for playlists the manager expands.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining an instance for a configuration change; onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the state needed to restore the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A pending lookup is saved so onCreate reopens the track info flow after recreation.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service if the connection was closed
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound each start unless already bound; its connection starts the
        // cache sync task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from the audio player.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive broadcasts from the ringtone set service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive broadcasts from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177995.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before either service connects, so the controls first show the no-track state and
        // update again in onServiceConnected.
        updateNowPlaying();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable &&
                !Audio177995_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinding runs only after a connection arrived; bindPending is reset with it so the next
        // onStart binds again.
        if ( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so lazy lookups find them again; a null seek bar also makes
        // POSITION_CHANGED broadcasts a no-op.
        trackTitleView = null;
        seekBar = null;

        stopBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177995_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    /** {@inheritDoc} */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the pending request
        // continues with the storage permission step; otherwise it is dropped.
        if ( requestCode == REQUEST_SYSTEM_PERMISSION ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingTrackIndex != -1 ) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Process a user tap on one of the playlist rows
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if ( position < 0 ) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio177995_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177995");
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) { // Start playback

                if ( audioService != null ) {

                    // Play hands the service the current list and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if ( playlist != null ) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventPrefix();
                    getString(R.string.Audio177995_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177995");
                }

            } else if (id == R.id.pause) { // Pause the player

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) { // Stop the player

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) { // Previous track

                // With this list active in the service, the service skips; otherwise only the
                // local cursor moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) { // Next track

                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }


            } else if ( id == R.id.indicator_shuffle ) { // Toggle shuffle mode

                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // Anything other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL.
                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if ( id == R.id.indicator_repeat ) { // Cycle repeat mode

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // Each tap advances OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for the new mode.
                switch (savedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds used in setRingtoneWithPermission; only a
        // granted first result sets the sound.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, AUDIO_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, AUDIO_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, AUDIO_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared in every case, including results passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void refreshList() {
        if ( recyclerView == null ) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter is created once with this activity as context and both listeners; later
        // calls only swap its playlist.
        if ( adapter == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio177995));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if ( listAdapter != null ) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by saveListState, or row 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ( playlist != null &&
                audioService != null ) {
            if (autoPlayTrack >= 0) {
                // Autoplay goes ahead only if the service is stopped, or paused on a different
                // playlist; e.g. a service paused on this playlist keeps its track and the request
                // is dropped.
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
                boolean resume = ((audioService.isStopped())
                        || (audioService.isPaused()
                        && playlistChanged));

                if (resume) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if ( autoPlayPending ) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
                boolean resume = ((audioService.isStopped())
                        || (audioService.isPaused()
                        && playlistChanged));

                if (resume) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylist() {
        // The list is published through setCurrentPlaylist before the SAVE intent is sent to the
        // manager.
        Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio177995.PlaylistManager.action.SAVE",
                null, this, Audio177995_PlaylistManager.class);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177995_playlist.json");
        Audio177995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private boolean isPlaylistActive() {
        // True only when both exist and isSamePlaylist matches the service's list with this one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateNowPlaying() {

        // The seek bar is looked up again on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                int currentPosition;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions on
                    // the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The status is overwritten only when the view is not cached or the status is
                    // null or no_track, so an error message from the service stays visible.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    // -1 means the position is unknown and shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    currentPosition = audioService.getDuration();
                    setTimeTotal(currentPosition != -1 ?
                            TimeFormat.format(currentPosition) :
                            "0:00");
                    // The progress loop starts only while playing; it reschedules itself until
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek only when this list is
                // active, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekValues, boolean fromTouch) {
                        // Seek only if this playlist is the one playing
                        if (fromTouch && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(seekValues);
                            }

                            Audio177995.this.setTimeCurrent(
                                    TimeFormat.format(seekValues));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());

            } else {
                // Without an active list the bar is disabled and reset, times show 0:00, status
                // shows no_track and rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setStatusText(getString(R.string.no_track));

                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        if ( blinker != null ) {
            // The timer is stopped only when the time view has been cached, and the label is then
            // forced visible.
            if ( currentTimeView != null ) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Updates the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while playing; it stops once playback stops or the seek
            // bar reference is dropped.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }

                    // Are we still playing?
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // The music service connection (also see onStart)
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if ( blinker != null ) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service holds a non-empty copy of this playlist, the screen adopts the
                // service's instance so both share the same cursor and state.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // Switch to the service's playlist if it is the same one
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( listAdapter != null ) {
                            listAdapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    // The service has no playlist yet, give it this one without starting the player
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay is consumed here unconditionally, unlike the state checks in
                // refreshList.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            // The shared cache file is selected, this screen's cache file is merged in, and then a
            // background sync task checks every playlist item against it.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177995_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177995.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache request is dropped along with the binding.
            cacheRequest = null;
        }
    };

    // Syncs the cache states of the playlist items with the player and the local files
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the connection before execute; the background loop reads this activity's playlist
         * and services through it.
         */
        Audio177995 activity;

        protected final Object doInBackground(Object... params) {
            boolean dirtyFlag = false;

            // Nothing is checked without both a playlist and a bound cache service.
            if ( activity.playlist == null || activity.cacheService == null ) {
                if ( activity.playlist != null ) {
                    AudioCacheService audioCache = activity.cacheService;
                }
            } else {

                boolean wifiConnected = NetworkUtils.isWifiConnected();

                if ( activity.audioService != null ) {

                    boolean isPlayer = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // When this playlist is not on the player, comparisons are made with
                    // AudioItem.empty(), so no item counts as the player's track.
                    AudioItem trackOnPlayer = isPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isStreaming = false;
                    int n = activity.playlist.size();
                    for ( int i = 0; i < n && !isCancelled(); i++ ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean trackOnPlayerIsItem = audioItem.isSameAs( trackOnPlayer );

                            if (activity.cacheService.hasEntry(audioUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(audioUri);

                                // Verify that the local file of a downloaded item still exists
                                if (cacheItem.downloaded) {
                                    boolean localFileFound = activity.hasLocalFile(audioUri);

                                    if (!localFileFound) {
                                        activity.cacheService.setItemDownloaded(audioUri, false);
                                        dirtyFlag = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean localFileFound = activity.hasLocalFile(audioUri);

                                    if ( localFileFound ) {
                                        activity.cacheService.setItemDownloaded(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    dirtyFlag = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only on Wi-Fi.
                                if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download only downloadable items, not live streams
                                    if ( audioItem.isCacheable() && !audioItem.type.isLive() ) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                // Items shown as playing that are not the active track are stopped
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayer || !trackOnPlayerIsItem)) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    dirtyFlag = true;
                                }
                            }

                            // Mirror the player state of the current track in the cache service
                            if ( isPlayer && trackOnPlayerIsItem ) {
                                if ( activity.audioService.isPlaying() ) {
                                    isStreaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState state = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(audioUri, state);
                                    dirtyFlag = true;
                                } else if ( activity.audioService.isPaused() ) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(audioUri, state);
                                    dirtyFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the download records are reconciled; playback
                    // states are left untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            if (activity.cacheService.hasEntry(audioUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(audioUri);

                                // Verify that the local file of a downloaded item still exists
                                if (cacheItem.downloaded) {
                                    boolean localFileFound = activity.hasLocalFile(audioUri);

                                    if (!localFileFound) {
                                        activity.cacheService.setItemDownloaded(audioUri, false);
                                        dirtyFlag = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean localFileFound = activity.hasLocalFile(audioUri);

                                    if ( localFileFound ) {
                                        activity.cacheService.setItemDownloaded(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    dirtyFlag = true;
                                }
                            }
                        }
                    }
                }
            }

            // Reports whether any cache entry changed, so onPostExecute knows whether to redraw.
            return new Boolean(dirtyFlag);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after the loop and redraws the rows only when something
            // changed and the task was not cancelled.
            boolean dirtyFlag = ((Boolean)result).booleanValue();

            if ( !isCancelled() ) {
                if ( dirtyFlag ) {
                    if ( activity.recyclerView != null ) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Records the page of a failed stream lookup in lastBadHtml, for both parse and connection
     * errors, and forwards the final metadata to showTrackInfo for the track it was built with.
     */
    static final class ShowTrackInfoLoadListener implements StreamInfoTask.ResultListener {
        final Audio177995 activity;
        final AudioItem track;

        ShowTrackInfoLoadListener(Audio177995 screen, AudioItem track) {
            activity = screen;
            this.track = track;

        }

        @Override
        public final void onProgress(String html, int error) {
            // Any other error code leaves lastBadHtml unchanged.
            switch (error) {
                case StreamInfoTask.ERROR_PARSE: {
                    activity.lastBadHtml = html;
                    break;

                }
                case StreamInfoTask.ERROR_CONNECTION: {
                    activity.lastBadHtml = html;
                    break;

                }
            }

        }

        @Override
        public final void onResult(StreamMetadata metadata) {
            // Delegates to showTrackInfo, which posts the dialog update through the activity's
            // handler.
            activity.showTrackInfo(track, metadata);
        }
    }
}
