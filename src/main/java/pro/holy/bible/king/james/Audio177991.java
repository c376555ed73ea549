/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and a bound AudioCacheService for local copies. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it after saving an expandable playlist. The
 * playlist is either built from track resource arrays in onCreate or, when expandable, requested
 * from Audio177991_PlaylistManager by LOAD or EXPAND service intents, with the result arriving as
 * broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat modes are kept in a named
 * preferences file and reapplied whenever a playlist arrives. Context menu actions set sounds
 * through a permission chain, share text, fetch track info into a dialog and manage downloads.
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

public class Audio177991 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * The named preferences file read by getSettingsPrefs. It stores the PLAYLIST_MODE and
     * REPEAT_MODE enum names, apart from the per-activity preferences from getPreferences that
     * saveListPosition and refreshPlaylistView use for the scroll position.
     */
    private static final String SETTINGS_NAME = "pro.holy.bible.king.james.AudioActivity";
    /**
     * Dialog ids for the managed-dialog callbacks. showDialog leads to onCreateDialog once and to
     * onPrepareDialog on every show, so DIALOG_TRACK_INFO gets its content in onPrepareDialog from
     * the trackInfo fields, and preparing DIALOG_BUSY is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;
    /**
     * Playlist file name sent with every LOAD, SAVE and EXPAND request to
     * Audio177991_PlaylistManager and to createLoadIntent, so all of them work on the same stored
     * playlist.
     */
    private static final String FILESNAME = "Audio177991_playlist.json";
    /**
     * Key given to every Playlist.PlaylistExpander built here, in onCreate and in
     * startPlaylistExpand.
     */
    private static final String PLAYLIST_KEY = "Audio177991/playlist_513723_552196_177991";
    private static boolean adsEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    private int backgroundColor;
    /**
     * Last text passed to setCurrentTrackTitle, kept even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether the
     * service's now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Bound playback service taken from the binder in audioConnection. Many methods check it for
     * null because it is unset until the first connection and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service from cacheConnection; when it is null, download and delete requests fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved from the live ScrollView in
     * onSaveInstanceState, applied after layout in onPrepareDialog, and reset to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo or by the tag listener and read
     * by onPrepareDialog, where a null or empty value hides that section. All of them are saved to
     * the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the busy dialog. It is set before
     * showDialog(DIALOG_BUSY), cleared when a result, error or cancel arrives, and saved as a
     * parcelable so a restored activity still treats the fetch as pending.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose status fetch last failed. It is volatile because the
     * StreamInfoTask error callback writes it while the main thread reads it through hasNewHtml,
     * which then skips the fetch for that uri and shows empty metadata instead.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources describe a playlist that is loaded or expanded through
     * Audio177991_PlaylistManager instead of being built in place. It decides whether onStop saves
     * the playlist and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; refreshPlaylistView
     * and onServiceConnected consume it, whichever has both first.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action view should be expanded once the options menu exists;
     * onCreateOptionsMenu applies it, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set in onCreate for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onSaveInstanceState uses it to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be a different object from the service's playlist;
     * isSamePlaylist tells whether both describe the same list, and several paths adopt the
     * service's instance so both sides share one object.
     */
    private Playlist playlist;
    private CacheRequest trackRequest;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to DisplayNames.getName when the share text would otherwise be empty; it starts
     * at -1.
     */
    int trackIndex = -1;
    /**
     * Ringtone request carried across the permission dialogs, the system settings screen and the
     * permission result. The code is 1, 2 or 3 for ringtone, notification and alarm, the index is
     * the list position, and -1 in both means nothing is pending. Every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called, so onStart does not issue a second bind while the first connection
     * is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers; the ringtone, notification and
     * alarm entries start disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread even when callbacks arrive from background tasks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track requested through the "AutoPlayTrack" intent extra on a fresh launch, with -1 meaning
     * none. Whichever of onServiceConnected or refreshPlaylistView first sees both the playlist
     * and the service plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the playback views are refreshed, the blinker starts if this playlist is paused,
     * and the playlists are reconciled. A non-empty service playlist equal to ours replaces our
     * object, an empty service takes ours, and a different non-empty service playlist is left
     * alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference in serviceRef; get() yields the service object, which
            // is cast to AudioService.
            Audio177991.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio177991.this.serviceBound = true;
            Audio177991.this.refreshPlaybackUi();
            if (Audio177991.this.audioService != null && Audio177991.this.isPlayingPlaylist() && Audio177991.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio177991.this.blinker != null) {
                Audio177991.this.blinker.start();
            }
            // Example: if the service already plays this playlist at track 4 after recreation,
            // adopting its instance keeps index 4 and its player state in the list, instead of the
            // freshly loaded copy sitting at its own index.
            if (Audio177991.this.playlist != null && Audio177991.this.audioService != null) {
                Playlist playlist = Audio177991.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio177991.this.playlist.isSamePlaylist(playlist)) {
                        Audio177991.this.playlist = playlist;
                        Audio177991.this.audioService.startIndex = 0;
                        Audio177991.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio177991.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it receives this playlist without playing;
                    // startIndex 0 and autoplay off leave it idle until a play action arrives.
                    Audio177991.this.audioService.setPlaylist(Audio177991.this.playlist);
                    Audio177991.this.audioService.startIndex = 0;
                    Audio177991.this.audioService.setAutoPlay(false);
                }
                // A specific track from the launching intent wins over the plain track 0 request,
                // and both are cleared after use so a later reconnect does not play again.
                if (Audio177991.this.autoPlayTrack >= 0) {
                    Audio177991.this.playTrack(Audio177991.this.autoPlayTrack);
                    Audio177991.this.autoPlayTrack = -1;
                    Audio177991.this.autoPlayPending = false;
                } else if (Audio177991.this.autoPlayPending) {
                    Audio177991.this.playTrack(0);
                    Audio177991.this.autoPlayPending = false;
                }
            }
            Audio177991.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            Audio177991.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache files are prepared and a fresh CacheSyncTask is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio177991.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio177991.this.cacheBound = true;
            // These cache calls come before the sync task starts, so the task works on the entries
            // as they stand after both files are handled.
            Audio177991.this.audioCacheService.switchTo("audio_cache.dat");
            Audio177991.this.audioCacheService.loadAndMerge("Audio177991_cache.dat");
            Audio177991.this.cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground reads the playlist and both
            // services through it.
            Audio177991.this.cacheSyncTask.owner = Audio177991.this;
            Audio177991.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio177991.this.cacheBound = false;
            // The pending cache request is dropped along with the binding.
            Audio177991.this.trackRequest = null;
        }
    };
    /**
     * Each run flips the current time view between VISIBLE and INVISIBLE. The timer is started for
     * the paused state and stopped by blinkerStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio177991.this.currentTimeText != null) {
                Audio177991.this.currentTimeText.setVisibility(Audio177991.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio177991.this.blinkVisible = !Audio177991.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and current time, then reposts itself one
     * second later only while the service is playing, so the loop ends by itself after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio177991.this.audioService != null && Audio177991.this.seekBar != null) {
                int position = Audio177991.this.audioService.getPosition();
                if (position != -1) {
                    Audio177991.this.seekBar.setProgress(position);
                    Audio177991.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio177991.this.seekBar.setProgress(position);
                    Audio177991.this.setCurrentTimeText("0:00");
                }
                if (Audio177991.this.audioService.isPlaying()) {
                    Audio177991.this.seekBar.postDelayed(Audio177991.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. With a title, whichever of album, artist and year are
     * present go in brackets after it, followed by the uri if the item is shareable; without a
     * title the uri alone is used. Example: title "Psalm 1", album "KJV", no artist, year "1611"
     * gives "Psalm 1 (KJV, 1611)".
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present field after the first is joined with ", ", so title "A" with only
                // artist "B" gives "A (B)", and a title with none of the three stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // For shareable items the uri follows after one space, so "A (B)" becomes "A (B)"
                // plus a space and the uri; other items use the title text alone.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            }
        }
        // A null item, or one without title and uri, still produces the listening_to string,
        // filled with empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or touch outside, which reaches neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Fills the track info fields from the item and any stream status that was fetched.
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;
        // Stream metadata counts only when it is not the shared empty instance, compared by
        // identity. Then a non-empty song title goes below the item title after a blank line, and
        // the status lines are built, reporting online for any nonzero status.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Stream metadata carries no artist, album or year, so those fields are emptied and
        // onPrepareDialog hides their sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the StreamInfoTask listener with fetched or empty metadata. The fetch
     * bookkeeping is cleared at once, while the dialog work is posted to the main-thread handler,
     * which removes the busy dialog, fills the fields, resets the scroll and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio177991.this.removeDialog(DIALOG_BUSY);
                    Audio177991.this.fillTrackInfo(audioItem, metadata);
                    Audio177991.this.trackInfoScrollY = 0;
                    Audio177991.this.showingTrackInfo = true;
                    Audio177991.this.showDialog(DIALOG_TRACK_INFO);
                    // The analytics label tells whether the uri differs from the last failed
                    // stream uri.
                    Analytics.logEvent("Audio", "Show Track Info", Audio177991.this.hasNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle button: active color for SHUFFLE, inactive color and the plain drawable
     * for SEQUENTIAL and for any other value.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the button and the
     * saved settings, then shows the message if one is given; the options menu passes null to skip
     * the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        // The service copy is reshuffled only when there is no local playlist or its order differs
        // from the local one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                // The enum name is stored and parsed back with valueOf in getSavedShuffleMode;
                // commit writes synchronously, so a read right after sees the new mode.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat drawable and tint: OFF uses the plain icon with the inactive color,
     * ONE_TRACK the single-track icon with the active color, ALL_TRACKS the plain icon with the
     * active color. The tint applied last uses SRC_IN mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, then updates the icon and
     * saves the enum name, so getSavedRepeatMode and the options menu read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * otherwise the play button shows. Example: while the service plays another playlist, this
     * screen still offers play. Both button lookups are cached in their fields.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than the last failed stream uri; with no failure recorded
     * yet, every non-null uri qualifies.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Asks the cache service for the local path of a uri and checks that the file exists; without
     * a bound cache service or with an empty uri the answer is false.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Second step of the ringtone chain. It records the request; when storage permission is
     * missing it either shows the rationale dialog or asks directly, leaving
     * onRequestPermissionsResult to finish. When permission is already granted it sets the sound
     * at once.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests the permission only on the positive button, using the
            // stored code; negative, other buttons and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio177991.this.pendingRequestCode = -1;
                                Audio177991.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177991.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177991.this.pendingRequestCode);
                                return;
                            default:
                                Audio177991.this.pendingRequestCode = -1;
                                Audio177991.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio177991.this.pendingRequestCode = -1;
                        Audio177991.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1 to 3 match the context menu group ids for ringtone, notification and
        // alarm and map to the RingtoneManager types.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of the visible toast
     * instead of queuing another. Empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the old local one but equals the
                // incoming one, the service's current track is located in the new list: first at
                // the same index, then by item, then by uri. Example: the service plays item X at
                // index 3 while the new list holds X at 5, so index 5 becomes current. A service
                // playlist unrelated to the new one ends the method with nothing handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so the list shows what
                // the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * First step of the ringtone chain when the app cannot write system settings. After
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult resumes with the storage permission step; negative or cancel drops
     * the pending request.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio177991.this.pendingRequestCode = -1;
                        Audio177991.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        Audio177991.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio177991.this.pendingRequestCode = -1;
                        Audio177991.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio177991.this.pendingRequestCode = -1;
                Audio177991.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the total time view once and caches it; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * An argument of -1 takes the primary text color of the toolbar theme, keeping the previous
     * activeColor when no toolbar theme is set. The inactive color is then the theme's secondary
     * text color derived from the active one. Transport buttons and times get the active color,
     * shuffle and repeat the inactive one until their mode icons retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for TYPE_RINGTONE only, that the device has telephony. Each failure
     * shows a long toast and stops; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int targetIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(targetIndex)) {
                    audioItem = this.playlist.getItem(targetIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the current time view; the blinker and the progress loop write into it through this
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Starts the given list position on the service. The position indexes both the local playlist
     * and the adapter, so both must hold the same items. The service first receives the playlist,
     * then a play action carrying TRACK_INDEX through startService; without a service reference
     * nothing happens.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the service's now-playing text.
            this.trackTitleText = null;
            // If the service is not bound yet it is bound with the same intent and
            // onServiceConnected refreshes the views; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is written first, so saved state and comparisons hold the text even when the view
     * cannot be found.
     */
    private void setCurrentTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Every caller here passes
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    res = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    res = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            res = R.string.alarm_sound;
        }
        return getString(res);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, with
     * SAVE_AFTER_EXPANDING set. A descriptor playlist carrying the saved modes is published as the
     * manager's current playlist before the service starts, and the outcome comes back as a
     * broadcast handled in PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177991_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_KEY;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio177991_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177991_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177991_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177991_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177991_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", FILESNAME);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh item's action view, or defers that until the menu exists.
        stopRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping the
     * playlist in, then scrolls to the saved position and handles any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177991));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from the per-activity preferences written by saveListPosition; with none
        // saved the list scrolls to 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // && binds tighter than ||, so a requested track plays when the service is stopped, or
            // when it is paused on a different playlist; a service that is playing is not
            // interrupted. The request is cleared even when it does not play.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method ends here; the pending flag is reset
                // only after track 0 has been considered.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as above, applied to track 0.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the settings file, defaulting to OFF; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        Playlist.RepeatMode repeatMode = settingsPrefs != null ? Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        Playlist.ShuffleMode shuffleMode = settingsPrefs != null ? Playlist.ShuffleMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first completely visible row, or 0 when none is completely visible, plus the
     * playlist's player state and current index; refreshPlaylistView reads listIndex back to
     * restore the scroll.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service holds a playlist equal to the one shown;
     * most control updates and every service broadcast depend on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a cellular radio, blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item, its action view is expanded now; without one the flag asks
     * onCreateOptionsMenu to do it later.
     */
    private void stopRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Both icons follow the saved settings, not the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Collapses the refresh action view if the menu item exists and clears any deferred expand.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * When the service holds this playlist: the bar is enabled, max and progress come from
     * duration and position, the times are set, the title is set if unset, and the progress loop
     * starts if playing. Otherwise everything resets to 0:00 and no_track, the blink stops and the
     * list redraws.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing was shown
                    // yet, or it shows no_track, so a more specific text set by broadcasts is
                    // kept.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setCurrentTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek the service, and only
                // while it holds this playlist, while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio177991.this.audioService != null) {
                            if (Audio177991.this.isPlayingPlaylist()) {
                                Audio177991.this.audioService.seekTo(progress);
                            }
                            Audio177991.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setCurrentTrackTitle(getString(R.string.no_track));
            blinkerStop();
            // The list redraws so its rows reflect the reset state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist before starting the SAVE service,
     * so the service has it in hand when it writes FILESNAME.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177991.PlaylistManager.action.SAVE", null, this, Audio177991_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", FILESNAME);
        Audio177991_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stopping the blinker mid-cycle could leave the time hidden, so visibility is restored to
     * VISIBLE.
     */
    private void blinkerStop() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 leaves the control bar as it was; the foreground goes to
     * applyThemeColors, where -1 means deriving the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            this.backgroundColor = background;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * The group id encodes the action and the item id the list position; onContextItemSelected
     * decodes both. The info entry, group 6, appears only when the row's item exists, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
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
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio177991_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177991");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177991_activity_title);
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
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * permission is now held and both pending values are set, the chain continues with the storage
     * step; if not held, the pending request is dropped. Every result still reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * pause and stop need the service. Previous and next go through the service only when it holds
     * this playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, both
     * based on the saved settings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio177991_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177991");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a saved OFF becomes ONE_TRACK with the repeating_current_song toast.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * The item id is the list position set in onCreateItemContextMenu and the group id selects the
     * action; -1 and unknown groups go to the superclass. Each handled group returns true even
     * when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // The item is stored as pending and the busy dialog shown; preparing that dialog in
            // onPrepareDialog starts the fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLive();
                        this.pendingInfoItem = item;
                        showDialog(DIALOG_BUSY);
                    }
                }
                return true;
            }
            AudioItem item;
            switch (groupId) {
                // Example of the chain on API 23 and later without write-settings:
                // requestSettingsPermission, the system screen, onActivityResult,
                // requestStoragePermission, possibly the permission dialog and
                // onRequestPermissionsResult, then setAsRingtone.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                // Shares a plain-text sentence built by describeItem; a missing playlist or item
                // shows a toast and starts nothing.
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            item = this.playlist.getItem(itemId);
                            if (item == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String shareText = describeItem(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, DisplayNames.getName(this, this.trackIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Download then play, for cacheable non-live items only. A PendingIntent for
                // AudioService carries the track index, playlist id, manager prefix, optional
                // title and a second PendingIntent that reloads the playlist file. The download
                // starts with autoplay through the bound cache service, or by intent when it is
                // not bound.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // Fresh request codes from RequestCodes.next keep these PendingIntents
                            // apart from earlier ones, since PendingIntents that differ only in
                            // extras are otherwise matched as the same.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177991_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio177991_PlaylistManager.createLoadIntent(this, FILESNAME);
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent ends the request with an error toast before any
                            // download starts.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio177991_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio177991");
                        }
                    }
                    return true;
                // Download only; the intent path sends AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getString(R.string.Audio177991_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177991");
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so they cannot touch another playlist's playback.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // For the current track of the service's playlist, the service seeks to 0 and the
                // stored progress is reset; for other rows only the stored progress is reset,
                // which needs the cache service. The list redraws when anything was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean reset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached file through the bound cache service, or by a DELETE
                // intent when unbound.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar, wires its buttons, prepares the list, restores saved fields, reads
     * the autoplay extra on fresh launches, then obtains the playlist. Expandable playlists are
     * requested from the manager service and arrive later by broadcast; others are built from
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177991_activity_title);
        // A failed inflate hides the stub so the screen runs without a control bar; the button
        // lookups below then find nothing and are skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // A restored pending info item counts as a pending dialog even when the info dialog itself
        // was not showing yet.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setCurrentTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading no second LOAD is sent; on a fresh launch the flags
        // are recomputed, and an ongoing expand re-expands the refresh view.
        if (Audio177991_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177991_track_types, R.array.Audio177991_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio177991_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177991_track_types, R.array.Audio177991_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The LOAD request accepts a stored playlist up to 86400000 ms (24 × 60 × 60 ×
                // 1000, one day) old; when the track info dialog is showing or pending the age
                // limit is 0.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177991.PlaylistManager.action.LOAD", null, this, Audio177991_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", FILESNAME);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built in place from the four track resource arrays
                // with the saved modes, then shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio177991_track_files, R.array.Audio177991_track_titles, R.array.Audio177991_track_descriptions, R.array.Audio177991_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getSavedShuffleMode();
                withTracks.repeatMode = getSavedRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll; OK and cancel clear showingTrackInfo. Cancelling
     * the busy dialog cancels a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio177991.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio177991.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_BUSY:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio177991.this.trackInfoTask != null) {
                            Audio177991.this.trackInfoTask.cancel(true);
                            Audio177991.this.trackInfoTask = null;
                            Audio177991.this.pendingInfoItem = null;
                            Audio177991.this.removeDialog(DIALOG_BUSY);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a deferred expand is applied now that the item
     * exists; otherwise the field is cleared so later calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The running info fetch is cancelled and the service reference dropped before the superclass
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; the rest go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist is shown.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEvent();
                getString(R.string.Audio177991_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177991");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat choices need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a loaded track, the text is the service's now-playing text, unless it is
            // no_track, plus the uri of a shareable current item. Otherwise the local current item
            // is described, and if the text is still empty the DisplayNames fallback is used.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, DisplayNames.getName(this, this.trackIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices apply the mode but leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The scroll position and player state are saved on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * The info dialog gets its title, or track_has_no_title when empty, and shows each of the
     * artist, album, year, stream and description sections only when its text is non-empty. The
     * busy dialog starts fetching info for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(this.trackInfoDescription);
                    sectionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; it is
                    // restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio177991.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_BUSY) {
            // Live items ask for stream status with StreamInfoTask unless their uri failed last
            // time, in which case the dialog opens at once with empty metadata. A failure records
            // the uri in lastBad7Html, so the next request for it skips the fetch.
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamMetadata streamMetadata) {
                                Audio177991.this.showTrackInfo(audioItem, streamMetadata);
                            }

                            public final void onError(String message) {
                                Audio177991.this.lastBad7Html = audioItem.uri;
                                Audio177991.this.showTrackInfo(audioItem, StreamMetadata.empty());
                            }

                            public final void onProgress(String message) {
                            }
                        };
                        StreamInfoTask statusTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = statusTask;
                        statusTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                // Results are posted to the main thread, which closes the busy dialog and fills
                // title, album, artist and year from the tags plus the item's description; errors
                // close it with a toast.
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackMetadata metadata) {
                        // A null result is routed to onError.
                        if (metadata == null) { onError(null); return; }
                        Audio177991.this.trackInfoTask = null;
                        Audio177991.this.pendingInfoItem = null;
                        if (Audio177991.this.handler != null) {
                            Audio177991.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio177991.this.removeDialog(DIALOG_BUSY);
                                    Audio177991.this.trackInfoTitle = metadata.title;
                                    Audio177991.this.trackInfoAlbum = metadata.album;
                                    Audio177991.this.trackInfoArtist = metadata.artist;
                                    Audio177991.this.trackInfoYear = metadata.year;
                                    Audio177991.this.trackInfoShoutcast = "";
                                    Audio177991.this.trackInfoDescription = audioItem.description;
                                    Audio177991.this.trackInfoScrollY = 0;
                                    Audio177991.this.showingTrackInfo = true;
                                    Audio177991.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    public final void onError(String message) {
                        Audio177991.this.trackInfoTask = null;
                        Audio177991.this.pendingInfoItem = null;
                        if (Audio177991.this.handler != null) {
                            Audio177991.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio177991.this.removeDialog(DIALOG_BUSY);
                                    Toast.makeText(Audio177991.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    public final void onProgress(String message) {
                    }
                };
                // Asset items are opened from the app assets, prefixed by the playlist folder when
                // it is set and non-empty. Example: folder "audio" and uri "a.mp3" give
                // "audio/a.mp3". An IOException closes the busy dialog with an error toast and
                // logs the uri.
                if (audioItem.isAsset()) {
                    TrackInfoTask assetInfoTask = new TrackInfoTask(tagListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio177991.this.removeDialog(DIALOG_BUSY);
                                    Toast.makeText(Audio177991.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    Analytics.logEvent("Audio", "Show Track Info", "Error (" + audioItem.uri + ")");
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items hand their uri string to TrackInfoTask.
                TrackInfoTask streamInfoTask = new TrackInfoTask(tagListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item the busy dialog is closed with an error toast and the case is
            // logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio177991.this.trackInfoTask = null;
                        Audio177991.this.pendingInfoItem = null;
                        Audio177991.this.removeDialog(DIALOG_BUSY);
                        Toast.makeText(Audio177991.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. The sound is set only when the first result
     * is granted; an empty result array, as for an interrupted request, counts as denied. The
     * pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, menu and status fields that onCreate reads back. The scroll offset is
     * taken from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService unless bound or already requested, binds
     * AudioCacheService unless bound, and registers the three receivers on the local broadcast
     * manager. Each receiver is registered only while its field is null, so repeated starts add no
     * duplicates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio177991_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        blinkerStop();
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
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

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the saved modes, sync it with
     * the service, show it, and hand it to the service when allowed; LOADED also saves it and
     * refreshes the playback views. NOT_LOADED starts an expand, and an ERROR with status
     * ERROR_EXPANDING collapses the refresh view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handToService = true;
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The hand-over check runs before the local playlist is replaced: no service, or a
                // service holding a different non-null playlist, means the service keeps what it
                // has.
                if (Audio177991.this.audioService == null || (Audio177991.this.audioService.getPlaylist() != null && !Audio177991.this.audioService.getPlaylist().isSamePlaylist(Audio177991.this.playlist))) {
                    handToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = Audio177991.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio177991.this.getSavedShuffleMode();
                Playlist currentPlaylist = Audio177991_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio177991.this.playlist = currentPlaylist;
                    Audio177991.this.playlist.repeatMode = savedRepeatMode;
                    Audio177991.this.playlist.shuffleMode = savedShuffleMode;
                    Audio177991.this.syncServicePlaylist(Audio177991.this.playlist);
                    Audio177991.this.refreshPlaylistView();
                    Audio177991.this.updateModeIcons();
                    Audio177991.this.savePlaylistState();
                    if (handToService) {
                        Audio177991.this.audioService.setPlaylist(Audio177991.this.playlist);
                        Audio177991.this.audioService.startIndex = 0;
                    }
                    Audio177991.this.refreshPlaybackUi();
                    // After a load the current time blinks if the service holds this playlist in
                    // the paused state.
                    if (Audio177991.this.audioService != null && Audio177991.this.isPlayingPlaylist() && Audio177991.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio177991.this.blinker != null) {
                        Audio177991.this.blinker.start();
                    }
                }
                return;
            }
            if ("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio177991.this.startPlaylistExpand();
                return;
            }
            if ("pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio177991.this.audioService == null || (Audio177991.this.audioService.getPlaylist() != null && !Audio177991.this.audioService.getPlaylist().isSamePlaylist(Audio177991.this.playlist))) {
                    handToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = Audio177991.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio177991.this.getSavedShuffleMode();
                Playlist currentPlaylist = Audio177991_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio177991.this.playlist = currentPlaylist;
                    Audio177991.this.playlist.repeatMode = savedRepeatMode;
                    Audio177991.this.playlist.shuffleMode = savedShuffleMode;
                    Audio177991.this.syncServicePlaylist(Audio177991.this.playlist);
                    Audio177991.this.refreshPlaylistView();
                    Audio177991.this.updateModeIcons();
                    if (handToService) {
                        Audio177991.this.audioService.setPlaylist(Audio177991.this.playlist);
                        Audio177991.this.audioService.startIndex = 0;
                    }
                }
                // The refresh view collapses after an expand result, whether or not a playlist was
                // available.
                Audio177991.this.startRefreshAnimation();
                return;
            }
            if (!"pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177991.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for names that are
                // not constants.
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio177991.this.startRefreshAnimation();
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
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
     * holds the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio177991.this.isPlayingPlaylist()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; Enum.valueOf throws
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and now-playing text and resets progress;
                    // Stopped resets progress and clears the title unless it shows no_track;
                    // Playing rebuilds the controls, which restarts the progress loop; Paused
                    // shows play and starts the blinking time.
                    case Preparing:
                        if (Audio177991.this.audioService != null) {
                            Audio177991.this.setCurrentTrackTitle(Audio177991.this.audioService.getNowPlayingText());
                        }
                        Audio177991.this.updatePlayPauseVisibility(true);
                        Audio177991.this.blinkerStop();
                        if (Audio177991.this.seekBar != null) {
                            Audio177991.this.seekBar.setProgress(0);
                        }
                        Audio177991.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio177991.this.seekBar == null) {
                            Audio177991.this.seekBar = (SeekBar) Audio177991.this.findViewById(R.id.seekbar);
                        }
                        if (Audio177991.this.seekBar != null) {
                            Audio177991.this.seekBar.setProgress(0);
                        }
                        Audio177991.this.setCurrentTimeText("0:00");
                        Audio177991.this.updatePlayPauseVisibility(false);
                        Audio177991.this.blinkerStop();
                        if (Audio177991.this.statusText != null && !Audio177991.this.statusText.equals(Audio177991.this.getString(R.string.no_track))) {
                            Audio177991.this.setCurrentTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio177991.this.refreshPlaybackUi();
                        Audio177991.this.updatePlayPauseVisibility(true);
                        Audio177991.this.blinkerStop();
                        break;
                    case Paused:
                        Audio177991.this.updatePlayPauseVisibility(false);
                        if (Audio177991.this.blinker != null) {
                            Audio177991.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so its rows reflect the new state.
                RecyclerView.Adapter adapter = Audio177991.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio177991.this.seekBar != null) {
                    // The seek position extra defaults to 0.
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio177991.this.seekBar.setProgress(position);
                    Audio177991.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track; while the service is stopped and the title
                // shows something other than no_track, the incoming text becomes an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio177991.this.audioService != null && Audio177991.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio177991.this.statusText != null
                            && !Audio177991.this.statusText.equals(Audio177991.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio177991.this.getString(R.string.no_track);
                }
                Audio177991.this.setCurrentTrackTitle(nowPlayingText);
                return;
            }
            // Error broadcasts put their message in the title; TRACK_CHANGED needs nothing here.
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action) && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio177991.this.setCurrentTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles cache entries with the playlist, the files on storage and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity this task reads from and updates; it must be set before execute.
         */
        Audio177991 owner;

        /**
         * Runs off the main thread over the owner's playlist, stopping early when cancelled, and
         * returns true when any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Queued downloads are started only while Wi-Fi is connected.
                boolean downloadAllowed = NetworkUtils.isWifiConnected();
                if (owner.audioService != null) {
                    // Items are compared with the service's current item only when the service
                    // holds this playlist; otherwise they are compared with the empty item.
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameAs = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Local entries are marked not downloaded when their file is
                                // gone.
                                if (cacheItem.downloaded) {
                                    if (!owner.cachedFileExists(uri)) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.cachedFileExists(uri)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued cacheable non-live items start downloading when Wi-Fi
                                // allows. Entries still marked PLAYING or STREAMING become STOPPED
                                // unless they are the service's current item of this playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameAs)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Example: the service streams
                            // track 2 of this playlist, so its entry becomes STREAMING and any
                            // other entry still marked PLAYING becomes STOPPED.
                            if (isSamePlaylist && isSameAs) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips entries that need
                    // no change, so changed is set only after an update.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (owner.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.cachedFileExists(uri)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list when the sync changed entries and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
