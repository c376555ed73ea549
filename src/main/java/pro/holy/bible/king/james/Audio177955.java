/*
 * Drives the audio screen: it lists a playlist in a RecyclerView, binds AudioService for playback
 * and AudioCacheService for download state, and mirrors their local broadcasts into the music
 * controls. The playlist is built straight from track resources, or for expandable lists comes
 * from Audio177955_PlaylistManager through LOAD, EXPAND and SAVE service intents whose results
 * return as broadcasts. onStart binds both services and registers the receivers, and onStop undoes
 * all of it, so service calls check audioService or cacheService for null. Shuffle and repeat
 * modes live in shared preferences and are pushed into both the local and the service playlist.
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
 * Serves as click listener for the music control buttons and as both the context menu listener and
 * item click listener of PlaylistAdapter, which receives this activity twice when updateTrackList
 * builds it.
 */
public class Audio177955 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Keys of the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate so the track info dialog, status text, refresh indicator and expandability flags
     * survive recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * displayRotation starts at this value and takes the real display rotation in onCreate when a
     * default display is available.
     */
    private static final int DISPLAY_ROTATED_DEFAULT = -1;
    /**
     * Means no track: autoPlayTrack holds it when the launch intent carries no auto-play index or
     * after that index has been used, and selectedIndex starts with it.
     */
    private static final int UNKNOWN_TRACK_INDEX = -1;
    /**
     * Key in this activity's own preferences for the first fully visible list row, written by
     * saveListState and read back by updateTrackList to scroll the list.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * A saved playlist file is accepted only when newer than this age: 24 × 60 × 60 × 1000 gives
     * 86400000 milliseconds.
     */
    private static final long DAY_MILLISECONDS = 86400000L; // 24 hours

    /**
     * Dialog ids for showDialog: the info dialog shows finished results, while preparing the
     * progress dialog is what starts the lookup.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Intent extra holding a track index to play once both the playlist and the audio service are
     * ready; it is read only on a fresh launch, never after recreation.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * The player state and track index keys are written to this activity's private preferences in
     * saveListState, while the shuffle and repeat keys are stored in the file returned by
     * getAppPreferences.
     */
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_TRACK_INDEX = "currentTrack";
    private static final String EXTRA_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Interval at which progressUpdater posts itself again while the service reports playing.
     */
    private static final long TIME_UPDATE_DELAY = 1000L; // 1 second
    /**
     * Runtime permission request codes; each also selects the sound kind in setSoundWithPermission
     * and onRequestPermissionsResult: 1 for ringtone, 2 for notification sound, 3 for alarm.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Sound kinds passed to SetRingtoneService as RINGTONE_TYPE and named by getSoundTypeName,
     * which throws for any other value.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * This screen's cache state file, merged into the cache service's store when cacheConnection
     * connects.
     */
    private static final String TRACK_FILENAME = "Audio177955_cache.dat";

    /**
     * LIST_FILENAME is the file the playlist manager loads, saves and writes after expanding;
     * PLAYLIST_PATH is the key given to both playlist expanders built in this class.
     */
    private static final String LIST_FILENAME = "Audio177955_playlist.json";
    private static final String PLAYLIST_PATH = "Audio177955/playlist_513723_552196_177955";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending sound assignment once access is granted.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with what the audio service is playing, returning whether any entry was
     * rewritten. The activity field must be set before execute; cacheConnection does so on every
     * connect and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio177955 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Set whenever a cache entry is rewritten, so onPostExecute redraws the list only when
            // something changed.
            boolean fModified = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                Playlist playlist = activity.playlist;
                // Read once per pass; queued downloads are started only while Wi-Fi is connected
                // at that moment.
                final boolean wifiConnected = NetworkUtils.isWifiConnected();

                if (activity.audioService != null) {

                    // An item counts as the playing one only when the service holds this same
                    // playlist; otherwise playingItem is AudioItem.empty() and the playback-state
                    // branch below is skipped by isPlaylistPlaying.
                    final boolean isPlaylistPlaying = (playlist.isSamePlaylist(
                            activity.audioService.getPlaylist()));
                    AudioItem playingItem = (isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int nCount = playlist.size();
                    for (int i = 0; i < nCount; i++) {

                        // Checked per item so cancel(true) from onStop ends the loop early;
                        // whatever fModified holds so far is still returned.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from_uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // Items without a cache entry skip the repairs, but the playback-state
                            // block further down still runs for them.
                            if (activity.cacheService.hasEntry(from_uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(from_uri);
                                // Two repairs: a downloaded flag whose file is gone is cleared,
                                // and an entry in the DOWNLOADED state without the flag is either
                                // flagged, when the file exists, or reset to NONE, when it does
                                // not.
                                if (cacheItem.downloaded) {

                                    // A downloaded entry counts as present only when the file
                                    // named by the entry exists. An empty or null file name
                                    // counts as missing.
                                    final boolean fileExists = (
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(from_uri)).exists()));

                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(from_uri, false);
                                        fModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    final boolean fileExists = (
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(from_uri)).exists()));

                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(from_uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                    fModified = true;
                                }

                                // Queued items start downloading only on Wi-Fi and only when
                                // cacheable and not live; a PLAYING or STREAMING state left on an
                                // item the service is not playing from this list becomes STOPPED,
                                // so stale play markers disappear from rows.
                                CacheItem.CacheState status = cacheItem.state;
                                if ((wifiConnected) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLive())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylistPlaying) || (!isPlayingItem)) {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.STOPPED);
                                        fModified = true;
                                    }
                                }
                            }

                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the live service state; any other service state, such as stopped,
                            // leaves its entry as it was.
                            if ((isPlaylistPlaying) && (isPlayingItem)) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    playState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    playState = null;
                                }

                                if (playState != null) {
                                    activity.cacheService.setItemStatus(from_uri, playState);
                                    fModified = true;
                                }
                            }
                        }
                    }

                } else {
                    // Audio service has not yet been bound, so only the download states are checked
                    final int nCount = playlist.size();
                    for (int i = 0; i < nCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String from_uri = item.uri;
                        if (activity.cacheService.hasEntry(from_uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(from_uri);
                            if (cacheItem.downloaded) {

                                final boolean fileExists = (
                                        (activity.cacheService != null) &&
                                        (cacheItem.filePath != null) &&
                                        (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(from_uri)).exists()));

                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(from_uri, false);
                                    fModified = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                final boolean fileExists = (
                                        (activity.cacheService != null) &&
                                        (cacheItem.filePath != null) &&
                                        (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(from_uri)).exists()));

                                if (fileExists) {
                                    activity.cacheService.setItemDownloaded(from_uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
                                }
                                fModified = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed so onPostExecute can cast the Object result back; false means no entry was
            // changed and no redraw is needed.
            return new Boolean(fModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The whole list is redrawn because the pass does not record which rows changed; a
            // cancelled task skips the redraw even if it changed entries.
            final Boolean modifiedResult = (Boolean) result;
            if ((!isCancelled()) &&
                    (modifiedResult.booleanValue()) &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // This is what gets updated whenever the service state changes
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this activity's playlist, so
            // playback started from another list leaves these controls and rows alone.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must hold the name of a PlaybackState constant, since valueOf
                // throws for null or unknown text.
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing means a new track is loading: the title comes from the service and
                    // the seek bar and elapsed time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts blinking the elapsed time; Playing, Preparing and Stopped all
                    // stop it again through stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // seekBar is looked up again here because onStop clears it. The title is
                    // blanked unless it already shows the no_track placeholder, so a song title
                    // disappears while the placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list; recyclerView
                // is set in onCreate before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the seek bar and the elapsed text together; TimeFormat formats
            // the same value the seek bar receives.
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int progress = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    String elapsed = TimeFormat.format(progress);
                    setCurrentTimeText(elapsed);
                }
                return;
            }

            // An empty or missing text shows the no_track placeholder. A non-empty text arriving
            // while the service is stopped blanks the title instead, unless the title currently
            // shows the placeholder, in which case the new text replaces it.
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR reaches this body; TRACK_CHANGED matches neither earlier branch and
            // changes nothing here. A missing message leaves the current title as it was.
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {

                String errorString = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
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
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * current playlist; NOT_LOADED falls back to expanding from resources; ERROR matters only for
     * expansion, where it stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service against the old
                // list: true when the service has no playlist yet or holds the same one as this
                // activity.
                boolean audioServiceIsUsingPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Modes are read from preferences before the swap and copied onto the new
                // playlist, so a reload keeps the user's shuffle and repeat choice rather than
                // whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio177955_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {

                    playlist = pl;

                    // Retain and set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Assign to audio service
                    assignPlaylistToService(playlist);

                    // Display them
                    updateTrackList();

                    // Set indicator of shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Set indicator of the repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back through the manager, which also resets
                    // the file's age for the next load's MAX_AGE check.
                    savePlaylist();

                    // Only a service that was already on this playlist, or had none, is switched,
                    // so playback of another list continues untouched. startIndex is reset to 0
                    // whenever a playlist is handed over.
                    if (audioServiceIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    // If the service is paused, blink the elapsed time
                    if ((audioService != null) && (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The manager could not supply a saved list, so the tracks are rebuilt from
                // resources; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as PLAYLIST_LOADED but without saving, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean audioServiceIsUsingPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio177955_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {

                    playlist = pl;

                    // Retain and set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Assign to audio service
                    assignPlaylistToService(playlist);

                    // Display them
                    updateTrackList();

                    // Set indicator of shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Set indicator of the repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServiceIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returns no playlist, so the spinner started by
                // expandPlaylist ends once EXPANDED arrives.
                stopRefreshIndicator();

            } else if (!"pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Manage the connection to the player service
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the null checks below allow get()
            // to return null, and refreshPlaybackControls copes with a null service as well.
            audioService = (AudioService) binder.serviceRef.get();
            // bindRequested stays true after connecting and is reset only in onStop when
            // unbinding, so onStart never issues a second bind.
            serviceBound = true;
            refreshPlaybackControls();

            // Blinks only when the service is paused on this activity's own playlist; a paused
            // service on another list does not affect these controls.
            boolean fBlink = false;
            if (audioService != null) {
                boolean isPlaylistPlaying = isPlaylistPlaying();
                if (isPlaylistPlaying) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    fBlink =
                            (playbackState == AudioService.PlaybackState.Paused);
                }
            }

            if (fBlink) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // The playlist was possibly set from the playlist manager, so it
                // should be reassigned here.
                Playlist bufferPL = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same list, the activity
                // adopts the service's object so both sides share one current index and state;
                // otherwise the activity's list is given to the service. Auto-play is switched off
                // in both cases so that binding itself does not start playback.
                if ((bufferPL != null) && (bufferPL.size() != 0)) {
                    boolean usePlaylistFromPlaylistManager = playlist.isSamePlaylist(bufferPL);
                    if (usePlaylistFromPlaylistManager) {
                        playlist = bufferPL;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(bufferPL);
                        }
                    }

                } else {
                    // The service playlist is null, or has no items
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch index wins over autoStartPending. Both are cleared after one use so
                // updateTrackList, which runs the same check when the playlist arrives later, does
                // not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = UNKNOWN_TRACK_INDEX;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Get the shuffle mode
            updateShuffleIndicator(getShuffleMode());

            // Get the repeat mode
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Manage the connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service first switches to its audio_cache.dat store, then merges this
            // screen's TRACK_FILENAME into it; the sync pass that follows works on the merged
            // entries.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge(TRACK_FILENAME);
            // A new task is created per connection because an AsyncTask can execute only once;
            // onStop cancels it before unbinding.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177955.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference after disconnecting; only the bound flag and
            // callback are cleared.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Music controls
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed time between visible and invisible; blinkVisible holds the
     * visibility the next tick applies. The tick rate is decided inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * These views are looked up lazily; onStop clears seekBar and trackTitleView so they are found
     * again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;    // Populated below to display track info

    // State
    private Playlist playlist;
    /**
     * Passed to DisplayNames.getName in the share fallbacks when no track text could be built; it
     * starts at UNKNOWN_TRACK_INDEX.
     */
    int selectedIndex = UNKNOWN_TRACK_INDEX;

    // Player preferences
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    // Theme colors of the music controls
    private int activeColor = -536870913;
    /**
     * activeColor tints the main buttons and texts and the active shuffle and repeat icons;
     * indicatorColor tints them when inactive. Both keep these starting values only if
     * applyThemeColors finds no toolbar_theme attribute.
     */
    private int indicatorColor = -536870913;

    // Track details dialog
    boolean showingTrackInfo;
    /**
     * trackInfoItem is the track whose info is being fetched and is saved across recreation so the
     * progress dialog can restart the lookup; trackInfoTask is the running lookup, cancelled from
     * the spinner or onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared in isNewTrackInfo: a live track whose URI equals it is shown without fetching
     * stream metadata. As a volatile field, a write from another thread is seen by the next read
     * here.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track info dialog, filled in showTrackInfo and saved across recreation;
     * trackInfoScrollY lets prepareTrackInfoDialog restore the description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Service connection
    private boolean bindRequested = false;
    private CacheRequest cacheCallback;
    /**
     * serviceBound and cacheBound record completed connections; bindRequested marks an audio bind
     * already issued so onStart does not bind twice before onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created during construction on the main thread, so Runnables posted from task callbacks run
     * their dialog work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and elapsed text, then posts itself again
     * after TIME_UPDATE_DELAY while the service is playing; once playback stops the chain ends
     * until refreshPlaybackControls restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        String elapsed = TimeFormat.format(progress);
                        setCurrentTimeText(elapsed);

                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TIME_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true and null otherwise; while it
     * is null the refresh indicator methods only record startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    private static boolean firstLaunch = true;
    private static AndromoActivity.AdHelper adPolicy = new AndromoActivity.AdHelper();

    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedConfig;

    /**
     * autoStartPending asks for track 0 once both the playlist and the service are ready; onCreate
     * clears it. statusText mirrors the last title given to setTrackTitle and is saved across
     * recreation.
     */
    private boolean autoStartPending;
    private String statusText;

    // Needed to indicate whether we should start showing the progress icon when
    // the refresh menu item is available
    private boolean startProgressWhenReady;
    // Specifies if the refresh menu item should be added to the options menu
    private boolean needRefreshAction;
    // Whether or not a playlist even exists that can be expanded
    private boolean playlistExpandable;
    // The background color of the music controls
    private int toolbarColor;

    // Broadcast receivers for receiving service events (and intents sent from service)
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Builds the share text for a track: the title with any non-empty album, artist and year
     * joined by ", " in parentheses, then the URI when the item is shareable, all wrapped in the
     * listening_to string. Example: title T, album A, no artist, year Y and a shareable URI U give
     * "T (A, Y) U". With no title only the URI is used, shareable or not; a null item gives an
     * empty description.
     */
    private String formatTrackTitle(AudioItem audioItem) {

        String trackDescription = "";

        if (audioItem != null) {

            // The title is followed by album, artist and year in parentheses, where present

            String title = audioItem.title;
            if ((title == null) || (title.length() <= 0)) {

                String downloadUrl = audioItem.uri;
                if ((downloadUrl != null) && (downloadUrl.length() > 0)) {
                    trackDescription = audioItem.uri;
                }
            } else {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));

                if (showAlbum || showArtist || showYear) {

                    String trackTitle = title + " (";

                    if (showAlbum) {
                        trackTitle += album;
                        if (showArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (showArtist) {
                        trackTitle += artist;
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (showYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                    trackDescription = trackTitle;
                } else {
                    trackDescription = title;
                }

                if (audioItem.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; back or an
     * outside touch goes to onCancelListener. Callers use this to keep or clear the pending sound
     * request.
     */
    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(Audio177955.this);

        alertDialogBuilder
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener);

        // Set up and show the dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Loads ads through AdManager after the base class has done its own loading.
     */
    @Override
    public final void loadAds() {

        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    // ********************************************************************************
    // State persistence
    // ********************************************************************************

    private static String getEventName() {
        return (("Audio").toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays. The
     * expander set up here is published as the manager's current playlist before the service
     * starts, carrying the key, the stored modes and the owner class. The manager then saves to
     * LIST_FILENAME and broadcasts PLAYLIST_EXPANDED, or an ERROR whose ERROR_EXPANDING status
     * stops the indicator started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("pro.holy.bible.king.james.Audio177955.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177955_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_PATH;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio177955_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177955_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177955_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177955_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177955_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", LIST_FILENAME);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * The intent carries only the file name, so the list to save travels through
     * setCurrentPlaylist, which must be called before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177955.PlaylistManager.action.SAVE", null, this,
                Audio177955_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", LIST_FILENAME);
        Audio177955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its list
     * afterwards, then scrolls to the saved row. With the service known it also performs a pending
     * auto-play: the launch index, else track 0 when autoStartPending is set, but only when the
     * service is stopped, or paused with a playlist that isSamePlaylist reports as different.
     */
    private void updateTrackList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio177955);
            recyclerView.setAdapter(adapter);

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list index and scroll to that index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Row 0 is used when no index was saved yet.
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            boolean tracksChanged;
            // autoPlayTrack is reset even when the conditions refuse to play, so a stale launch
            // index is never retried later.
            if (autoPlayTrack >= 0) {

                tracksChanged = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!tracksChanged))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = UNKNOWN_TRACK_INDEX;

            } else {

                // Nothing is pending, so the method ends here; both auto-play flags are already
                // unset.
                if (!autoStartPending) {
                    return;
                }

                tracksChanged = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!tracksChanged))) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service holds a
     * list that does not match, the swap happens only when it has the same tracks; the current
     * index is kept if the new list holds the service's current item there, else found by item,
     * then by URI. Example: service on index 3 playing X, new list has X at 5, so index 5 is set.
     * The service's player state is then copied onto the new list.
     */
    private void assignPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist plService = audioService.getPlaylist();
            if (plService != null) {

                Playlist.prepare();

                if (!plService.matches(playlist)) {
                    // Replace it only if the new playlist has the same tracks
                    if (!plService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to get the index of the current track
                    int nIndex = plService.getCurrentIndex();
                    // nIndex -1 means the service had no current index; a different item at the
                    // same index means the two lists are ordered differently.
                    if ((nIndex == -1) ||
                            (!AudioItem.areSame(newPlaylist.getItem(nIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            nIndex = newPlaylist.indexOf(currentItem);
                            if (nIndex == -1) {
                                nIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            nIndex = -1;
                        }
                    }

                    // An item that could not be found leaves nIndex at -1, which is rejected here,
                    // so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(nIndex)) {
                        newPlaylist.setCurrentIndex(nIndex);
                    }
                }

                // Carry over the playback state from the service
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there and the service is
     * known, gives the service this playlist and starts its play action with TRACK_INDEX.
     * trackTitleView is dropped so the next title update finds it again. Without a completed bind
     * it binds with the same intent and onServiceConnected refreshes the controls; otherwise they
     * are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the playback service
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    /**
     * Preferences file with one fixed name holding the shuffle and repeat modes, unlike
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. The fallbacks to the playlist, the
     * service and OFF apply only when getAppPreferences returns null; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String value = null;
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            value = prefs.getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String value = null;
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            value = prefs.getString(EXTRA_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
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
     * Records the first fully visible row, or 0 when the layout manager returns -1 because no row
     * is fully visible, plus the playlist's player state name and current index, in this
     * activity's private preferences. commit writes before returning, so the values are stored
     * before the activity goes on pausing.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save list index
            SharedPreferences classPrefs = getPreferences(Context.MODE_PRIVATE);
            if (classPrefs != null) {
                SharedPreferences.Editor editor = classPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ********************************************************************************
    // Helpers
    // ********************************************************************************

    private boolean isPlaylistPlaying() {

        // True whenever the service holds this activity's playlist, whatever the playback state,
        // so a paused or stopped service still counts. Receivers and controls use it to ignore
        // playback of other lists.
        boolean isPlaylistPlaying =
                ((audioService != null) &&
                        (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        return isPlaylistPlaying;
    }

    /**
     * Before API level M there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        // Check if the app has permission to write settings
        boolean canWriteSettings = true; // For < M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Reports a radio unless the TelephonyManager says PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having one. It gates both the ringtone menu entry and setAsSound for ringtones.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneRadio = ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE));

        return hasPhoneRadio;
    }

    /**
     * Expands the refresh action view as a progress indicator; before the options menu exists it
     * only sets startProgressWhenReady, which onCreateOptionsMenu picks up.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady so a later menu creation does not start the indicator
     * again.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for any non-null string other than lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String trackInfoString) {
        return (trackInfoString != null &&
                (!(trackInfoString.equals(lastBadHtml))));
    }

    // ********************************************************************************
    // Events
    // ********************************************************************************

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177955_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Handle media control press
    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        // Dispatches on view id. Play and pause without a known service do nothing. Prev and next
        // drive the service when it holds this list, else only move the local selection and redraw
        // the list, else show a toast when there is no playlist.
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {

                // The service is handed this playlist before play, so the button plays the
                // activity's list from its current index, or from 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Start the playback service
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getString(R.string.Audio177955_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177955");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause the playback service
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Stop the playback service
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.prev) {

            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {

                // Select the previous playlist item
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {

                // Select the next playlist item
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Each tap advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, ALL_TRACKS back to OFF.
            Playlist.RepeatMode playlistRepeat = getRepeatMode();
            switch (playlistRepeat) {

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

    @Override
    public final void onItemClick(int index) {

        // Negative indexes from the adapter are ignored; any other row plays at once and logs a
        // Play event.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getString(R.string.Audio177955_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177955");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Entries use the row index as item id, so onContextItemSelected knows the track, and the
        // group id as the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share. Track info needs a non-null item; ringtone also needs a phone radio; each sound
        // and share entry needs its allowed flag. Invalid indexes add nothing.
        if ((playlist != null) && (playlist.isValidIndex(index))) {

            AudioItem mediaItem = playlist.getItem(index);
            if (mediaItem != null) {

                menu.setHeaderTitle(mediaItem.title);

                int groupId = 6;
                menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                int groupId = 1;
                menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                int groupId = 2;
                menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                int groupId = 3;
                menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                int groupId = 4;
                menu.add(groupId, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // itemId is the track index given when the entry was added; -1 marks an entry without a
        // track and goes to the base class. A case that breaks out of the switch still returns
        // true at the end, so refused actions are reported as handled.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent share;

        switch (item.getGroupId()) {

            // Groups 14 and 15 play the chosen track exactly like tapping its row.
            case 14:
            case 15: {

                // Start the playback service
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio177955_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177955");
                return true;
            }

            // With write-settings access the storage permission flow continues at once; otherwise
            // the user is asked first and onActivityResult resumes it. The track index travels as
            // the second argument, which the sound methods keep in pendingSoundType.
            case 1:

                if (!ringtoneAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(
                            RINGTONE_PERMISSION_REQUEST_CODE, itemId);
                } else {
                    requestWriteSettingsPermission(
                            RINGTONE_PERMISSION_REQUEST_CODE, itemId);
                }
                return true;

            case 2:

                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(
                            NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
                } else {
                    requestWriteSettingsPermission(
                            NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
                }
                return true;

            case 3:

                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(
                            ALARM_PERMISSION_REQUEST_CODE, itemId);
                } else {
                    requestWriteSettingsPermission(
                            ALARM_PERMISSION_REQUEST_CODE, itemId);
                }
                return true;

            // Shares the formatted track text as plain text; the display-name fallback applies
            // only if formatting produced an empty string.
            case 4:

                if (!shareAllowed) {
                    break;
                }

                // Share the selected track
                share = null;

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String trackDescription = formatTrackTitle(audioItem);
                        if (trackDescription.length() == 0) {
                            // Nothing is specified
                            trackDescription = getString(R.string.listening_to,
                                    DisplayNames.getName(
                                            Audio177955.this, selectedIndex));
                        }

                        share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");

                        share.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                    return true;
                }
                break;

            // Stores the item and shows the progress dialog; preparing that dialog is what starts
            // the lookup for trackInfoItem.
            case 6: {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }

                return true;
            }

            // Download then play, for cacheable non-live items only. A PendingIntent for
            // AudioService's PLAY action carries the index, playlist id, manager prefix and title,
            // plus a nested PendingIntent for the manager's load of LIST_FILENAME; each
            // PendingIntent takes its request code from RequestCodes.next().
            case 11: {

                if (playlist == null) {
                    break;
                }

                AudioItem mediaItem = playlist.getItem(itemId);
                if ((mediaItem == null) || (!mediaItem.isCacheable()) ||
                        (mediaItem.type.isLive())) {
                    break;
                }

                int requestCode = RequestCodes.next();
                PendingIntent playPendingIntent = null;
                Playlist tracks = playlist;
                String title = mediaItem.title;

                Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                if (tracks != null) {
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", tracks.id);
                }

                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio177955_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                }

                Intent playlistLoadIntent = Audio177955_PlaylistManager.createLoadIntent(this, LIST_FILENAME);
                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                                playlistLoadIntent, 0));

                playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A bound cache service downloads directly with the play PendingIntent; without it
                // the DOWNLOAD action is started with AUTOPLAY true and the same PendingIntent as
                // extras.
                if (playPendingIntent != null) {

                    // Download the track and start playing it
                    if (cacheService != null) {
                        cacheService.download(mediaItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent actionDownloadIntent = new Intent(
                                "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        actionDownloadIntent.
                                putExtra("pro.holy.bible.king.james.extra.FROM_URI", mediaItem.uri);
                        actionDownloadIntent.
                                putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                        actionDownloadIntent.
                                putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);

                        // This will start the service and play the track when done
                        startService(actionDownloadIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getString(R.string.Audio177955_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177955");

                return true;
            }

            // Download only, with the same eligibility as download-and-play but no play request
            // attached.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem mediaItem = playlist.getItem(itemId);
                if ((mediaItem == null) || (!mediaItem.isCacheable()) ||
                        (mediaItem.type.isLive())) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.downloadFile(mediaItem.uri);
                } else {

                    // Download without autoplay
                    Intent actionDownloadIntent = new Intent(
                            "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    actionDownloadIntent.
                            putExtra("pro.holy.bible.king.james.extra.FROM_URI", mediaItem.uri);
                    actionDownloadIntent.
                            putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);

                    startService(actionDownloadIntent);
                }
                return true;
            }

            // Cancelling needs the bound cache service; unlike downloading and deleting, there is
            // no intent fallback here.
            case 13: {
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                AudioItem mediaItem = playlist.getItem(itemId);
                if (mediaItem == null) {
                    break;
                }

                cacheService.cancelDownload(mediaItem.uri);
                return true;
            }

            // Pause and stop apply only to the service's current track of this same playlist; any
            // other row is ignored.
            case 16:

                if ((audioService == null) ||
                        (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    break;
                }

                if (!playlist.isCurrentIndex(itemId)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Pause the playback service
                Intent pauseService = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseService);
                return true;

            case 17:

                if ((audioService == null) ||
                        (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    break;
                }

                if (!playlist.isCurrentIndex(itemId)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Stop the playback service
                Intent stopService = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopService);
                return true;

            // For the track the service is on, the service seeks to 0 and stored progress is
            // cleared; for any other track only the stored progress is cleared, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18:

                // Reset the playback position of the item

                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean needUpdate = false;
                if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(itemId))) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }

                    needUpdate = true;

                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(itemId), 0);

                    needUpdate = true;
                }

                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            // Deletes the cached file through the bound service or, when unbound, through the
            // DELETE action with the item's URI.
            case 19:

                // Delete item
                if (playlist == null) {
                    break;
                }

                AudioItem mediaItem = playlist.getItem(itemId);
                if (mediaItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteFile(mediaItem.uri);
                } else {

                    Intent actionDeleteIntent = new Intent(
                            "pro.holy.bible.king.james.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    actionDeleteIntent.
                            putExtra("pro.holy.bible.king.james.extra.FROM_URI", mediaItem.uri);

                    startService(actionDeleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareMenuVisible is set the share action is pinned to the bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem activityMenuItem = menu.findItem(R.id.share);
            if (activityMenuItem != null) {
                activityMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (activityMenuItem != null) {
                    activityMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    activityMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode menu
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        // The submenu entry matching the stored mode is checked each time the menu opens, so
        // changes made with the indicator buttons show up. Unknown repeat modes check the Off
        // entry.
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItem = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = shuffleModeSubMenu.findItem(shuffleModeItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode menu
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeItem;
                Playlist.RepeatMode playlistRepeat = getRepeatMode();
                switch (playlistRepeat) {
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(repeatModeItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Remembers the request code and the track index, passed as nType, then asks the user before
     * opening the system write-settings screen for this package. No or cancel clears the pending
     * pair; yes leaves it for onActivityResult, which resumes with setSoundWithPermission once
     * access is granted.
     */
    private void requestWriteSettingsPermission(int nCode, int nType) {
        // Defer execution
        pendingRequestCode = nCode;
        pendingSoundType = nType;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask system settings for write permissions
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(dialogMessage, onClickListener, onCancelListener);
    }

    // Requires WRITE_SETTINGS permissions
    private void setAsSound(int position, int nType) {
        // position is the track index and nType the sound kind. Checks run in order: external
        // storage mounted, playlist present, valid index, not a live stream, and a phone radio for
        // ringtones; each failure shows a toast and stops. On success SetRingtoneService receives
        // the item, the playlist folder and the kind.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(nType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioFile = null;
        boolean found = (playlist.isValidIndex(position));
        if (found) {
            audioFile = playlist.getItem(position);
        }

        if (audioFile == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioFile.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(nType)), Toast.LENGTH_LONG).show();
            return;
        }

        // If no phone, don't allow setting ringtone
        if ((!hasPhoneRadio()) && (nType == SOUND_TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set ringtone with intent service
        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
        ringtoneServiceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioFile);
        ringtoneServiceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneServiceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", nType);
        startService(ringtoneServiceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; both pending values must be set, so a
        // request cleared by the dialog does nothing. Returning without access clears the pair.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // handled decides whether the base class also sees the item. The shuffle cases do not set
        // it, so the base class receives them too; the repeat cases set it only when a playlist
        // exists. False is returned only when unhandled and the base class declines.
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the scroll row and re-expands the playlist; the result returns as
            // PLAYLIST_EXPANDED through playlistReceiver.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio177955_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177955");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            // Prefers the service's now-playing text plus the current URI when shareable, then the
            // selected playlist item through formatTrackTitle, then the display-name fallback. The
            // no_track placeholder is never shared as a title.
            case R.id.share: {
                handled = true;

                // Share the track currently playing
                String trackDescription = "";

                if ((audioService != null) && (audioService.hasTrack())) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isShareable())) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentTrack.uri;
                    }

                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != UNKNOWN_TRACK_INDEX)) {
                    trackDescription = formatTrackTitle(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    // Nothing is playing and nothing is selected
                    trackDescription = getString(R.string.listening_to,
                            DisplayNames.getName(Audio177955.this, selectedIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(share);
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * displayRotation keeps the rotation read in onCreate; autoPlayTrack holds the launch index
     * until it has been played or refused.
     */
    private int displayRotation = DISPLAY_ROTATED_DEFAULT;
    private int autoPlayTrack = UNKNOWN_TRACK_INDEX;

    /**
     * The pending sound request: the request code choosing the kind and the track index; -1 in
     * either means nothing is pending. The allowed flags gate both the context menu entries and
     * their handling.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the local broadcast instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177955_activity_title);

        // The stub is replaced by the music controls layout; View.NO_ID leaves the inflated root
        // with the id from its own layout. If inflation returns null the stub is hidden.
        ViewStub musicControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {

            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here; updatePlayPauseButtons looks them up again if they are
        // still null.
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

        // recyclerView must exist in audio_main, since several methods use it without checking for
        // null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoNeeded = false;
        // trackInfoNeeded records that a lookup was running, which also shortens the playlist age
        // limit below to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoNeeded = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The launch index is taken only on a fresh start, so recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, UNKNOWN_TRACK_INDEX);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoStartPending = false;

        // While the manager is already loading, its result will arrive by broadcast, so no new
        // request is sent.
        boolean isPlaylistManaging = Audio177955_PlaylistManager.isLoading(this);

        if (!isPlaylistManaging) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177955_track_types, R.array.Audio177955_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // A saved playlist is only used if it is less than a day old, unless track info is being shown
                long playlistAgeMilliseconds = ((!showingTrackInfo) && (!trackInfoNeeded)) ? DAY_MILLISECONDS : 0;

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // leads to expandPlaylist.
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177955.PlaylistManager.action.LOAD", null,
                        this, Audio177955_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", LIST_FILENAME);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeMilliseconds);

                startService(loadIntent);

            } else {

                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes, without involving the manager, and shown at once.
                expander.key = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio177955_track_files,
                        R.array.Audio177955_track_titles, R.array.Audio177955_track_descriptions,
                        R.array.Audio177955_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();

                updateTrackList();
            }

        } else {

            // On recreation the expandability flags restored from the bundle are kept instead of
            // being recomputed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio177955_track_types, R.array.Audio177955_track_files);
            }

            boolean isPlaylistExpanding = Audio177955_PlaylistManager.isExpanding(this);
            if (isPlaylistExpanding) {
                // Resume the refresh indicator if it was running
                startRefreshIndicator();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Get the action bar theme color
        applyThemeColors(-1);
    }

    /**
     * Copies the trackInfo fields into the dialog view. An empty title shows the
     * track_has_no_title text; artist, album, year, station and description each show heading,
     * divider and text only when non-empty and are GONE otherwise. trackInfoView must already be
     * inflated by onCreateDialog.
     */
    void prepareTrackInfoDialog() {

        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Artist
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Album
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }

        // Year
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }

        // Shoutcast
        View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (stationHeading != null) {
                stationHeading.setVisibility(View.VISIBLE);
            }
            if (stationLine != null) {
                stationLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (stationHeading != null) {
                stationHeading.setVisibility(View.GONE);
            }
            if (stationLine != null) {
                stationLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }

        // Description
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                // Restore the saved scroll position
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the dialog has laid out its text; scrolling
                    // before layout would find nothing to scroll.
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
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    // Fills in the track info fields and shows the track info dialog
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clearing the task and item first marks the lookup finished, and the dialog work is
        // posted to handler so it runs on the main thread. Metadata other than the object from
        // StreamMetadata.empty(), compared by reference, adds the song title under the track title
        // and a five-line station summary: status, current and unique listeners, peak, maximum and
        // bitrate. Artist, album and year are cleared; the description comes from the item.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                if ((metadata != null) && (metadata != StreamMetadata.empty())) {

                    String lineBreak = System.getProperty("line.separator");

                    trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                            (audioItem.title + lineBreak + lineBreak + metadata.getSongTitle()) : audioItem.title;

                    String onlineStatusString = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentListenersString = getString(
                            R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                    String peakListenersString = getString(
                            R.string.metadata_peak_listeners, metadata.peakListeners);
                    String maxListenersString = getString(
                            R.string.metadata_max_listeners, metadata.maxListeners);
                    String bitrateString = getString(
                            R.string.metadata_bitrate, metadata.bitrate);

                    trackInfoShoutcast = onlineStatusString + lineBreak +
                            currentListenersString + lineBreak +
                            peakListenersString + lineBreak +
                            maxListenersString + lineBreak +
                            bitrateString;

                } else {

                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);

                // The log label depends on isNewTrackInfo for the item's URI.
                Analytics.logEvent("Audio", "Show Track Info",
                        (isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A themeColor of -1 keeps the current toolbar color; any other value becomes the music
     * controls background. The icon color is passed on, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int themeColor, int indicatorIconColor) {

        // Store the theme color
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(indicatorIconColor);
    }

    /**
     * activeColor comes from the argument or, for -1, from the toolbar theme's primary text color;
     * indicatorColor is the theme's secondary text color computed from activeColor. Play, pause,
     * prev, next and both times use activeColor; shuffle and repeat start in indicatorColor until
     * their update methods recolor them.
     */
    private void applyThemeColors(int indicatorIconColor) {
        if (indicatorIconColor == -1) {
            // Derive the control color from the toolbar theme
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                indicatorIconColor = ThemeUtils.getPrimaryTextColor(themeColor);
                activeColor = indicatorIconColor;
            }
        } else {
            activeColor = indicatorIconColor;
        }

        indicatorColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // The inactive indicator color is based on the theme color
            Context themeColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            indicatorColor = ThemeUtils.getSecondaryTextColor(themeColor, activeColor);
        }

        ImageView controlView;
        controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // A new view is inflated each time the dialog is created and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo,
            // so prepareTrackInfoDialog is not run for a closed dialog.
            case DIALOG_SHOW_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Cancelling the spinner stops the lookup; removeDialog discards the managed instance
            // so it is not restored with the activity.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Cancels a running lookup so its callbacks stop. audioService is cleared here because onStop
     * unbinds without clearing it.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The info view is filled only while showingTrackInfo is set, for example when a
            // managed dialog is shown again after recreation.
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        prepareTrackInfoDialog();
                    }
                }
                break;
            }

            // The lookup starts here, so each showDialog of the progress dialog, including one
            // repeated after recreation, starts a fresh lookup for trackInfoItem.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams fetch stream metadata unless the URI equals lastBadHtml, in
                    // which case the dialog shows at once with empty metadata.
                    if (audioItem.type.isLive()) {
                        // Download the stream metadata
                        if (isNewTrackInfo(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {

                                public void onCanceled(AudioItem item) {
                                }

                                public void onPreExecute(AudioItem item) {
                                }

                                public void onProgressUpdate(AudioItem item, StreamMetadata metadata) {
                                }

                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                        break;
                    }

                    trackInfoItem = audioItem;

                    // For files the result goes to Audio177955TrackInfoListener; cancellation
                    // clears the lookup and closes the spinner on the main thread.
                    TrackInfoListener callbacks = new TrackInfoListener() {

                        public void onPreExecute(AudioItem item) {
                        }

                        public void onProgressUpdate(AudioItem item, String filename) {
                        }

                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            new Audio177955TrackInfoListener(Audio177955.this, audioItem).onTrackInfo(info);
                        }

                        // Reset the task and hide the progress dialog
                        public void onCanceled(AudioItem item) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    };

                    // Assets are opened at the playlist folder joined to the item URI, e.g. folder
                    // a and URI b.mp3 give a/b.mp3; a null or empty folder uses the URI alone. If
                    // opening fails the lookup is cleared and the spinner closed.
                    if (audioItem.isAsset()) {

                        TrackInfoTask assetTask = new TrackInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {

                            String audioFile = audioItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            String assetPath = ((audioFolder != null) && (!"".equals(audioFolder))) ?
                                    audioFolder + "/" + audioFile : audioFile;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }

                    } else {
                        // Items that are not assets pass their URI string to the task.
                        TrackInfoTask fileTask = new TrackInfoTask(callbacks);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio177955.this,
                                        R.string.audio_error_failed_to_display_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code picks the sound kind and pendingSoundType supplies the track index. A
        // denial sets nothing. The pending pair is cleared afterwards for every code, including
        // ones passed to the base class.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST_CODE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, SOUND_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The deferred operation is finished
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    // ********************************************************************************
    // Utility methods
    // ********************************************************************************

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and dims it to indicatorColor; SHUFFLE keeps the current
        // drawable and tints it activeColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon dimmed; ONE_TRACK switches to the repeat-one icon;
        // ALL_TRACKS uses the plain icon. The closing setColorFilter tints both active cases
        // activeColor, so OFF and ALL_TRACKS differ by color only.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list, shuffling it when switched on, and to the service's
     * list, which is shuffled only if its order differs from the activity's list or that list is
     * null. The mode is then shown, stored in the app preferences and announced when text is
     * given; menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the current playlist in the audio service
        Playlist currentPlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {

            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!currentPlaylist.hasSameOrder(playlist))) {
                    currentPlaylist.shuffle();
                }
            }
        }

        // Set indicator of shuffle mode
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(EXTRA_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and the local playlist so either side follows it, then updates
     * the icon, stores the mode in the app preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(EXTRA_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Records the pending pair first, then checks WRITE_EXTERNAL_STORAGE. If missing, a rationale
     * dialog may come before the request, which uses the request code so
     * onRequestPermissionsResult can map it back to a sound kind. If granted, the sound is set at
     * once and the pair cleared. nType here holds the track index from the context menu.
     */
    private void setSoundWithPermission(int requestCode, int nType) {

        pendingRequestCode = requestCode;
        pendingSoundType = nType;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String dialogMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177955.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(dialogMessage, onClickListener, onCancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(nType, SOUND_TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(nType, SOUND_TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsSound(nType, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Displays a toast, reusing the same toast instance.
     */
    private void showToast(String string) {
        // Reusing one Toast means quick repeated taps change its text instead of queuing several
        // toasts.
        if ((string != null) && (string.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Maps a sound kind to its display name for toasts; any value other than the three SOUND_TYPE
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int nType) {
        int stringId;
        switch (nType) {
            case SOUND_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + nType);
        }

        String soundTypeName = getString(stringId);
        return soundTypeName;
    }

    /**
     * Sets the time text in the music controls - the elapsed time.
     */
    private void setCurrentTimeText(String timeString) {
        // Does nothing when the layout has no time_current view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Sets the time text in the music controls - the total time.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the track title text in the music controls and remembers it as the status text.
     */
    private void setTrackTitle(String titleText) {
        // statusText is updated even when the view is missing, so the title is saved and can still
        // be compared with the no_track placeholder.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Stops blinking the elapsed time and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing if currentTimeView was never found, since only setCurrentTimeText assigns
        // it.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar, times, title and buttons from the state of the audio service.
     */
    private void refreshPlaybackControls() {

        // seekBar is looked up on every call because onStop clears it; without a seek bar nothing
        // at all is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean isPlaylistPlaying = isPlaylistPlaying();
            // Not bound, or bound to another list: the controls reset to zero, the placeholder
            // title shows, blinking stops and the list is redrawn.
            if ((audioService == null) || (!isPlaylistPlaying)) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // A bound service without a track only zeroes the seek bar; the listener and buttons
            // are still set below.
            if (!audioService.hasTrack()) {
                seekBar.setProgress(0);
            } else {
                seekBar.setMax(audioService.getDuration());

                // The service text replaces the title only when none is known or it is the
                // placeholder, keeping text set by a broadcast.
                if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // The same value feeds the seek bar and TimeFormat; -1 from the service shows 0:00
                // for both position and duration.
                int seekPosition = audioService.getPosition();
                String totalSeekTime;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    totalSeekTime = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    totalSeekTime = "0:00";
                }
                setCurrentTimeText(totalSeekTime);

                seekPosition = audioService.getDuration();
                totalSeekTime = (seekPosition != -1) ? TimeFormat.format(seekPosition) : "0:00";
                setTotalTimeText(totalSeekTime);

                // Starts the progressUpdater chain, which keeps posting itself while the service
                // plays.
                if (audioService.isPlaying()) {
                    // Keep updating
                    seekBar.postDelayed(progressUpdater, TIME_UPDATE_DELAY);
                }
            }

            // A new listener is set on each refresh. A user drag seeks only when this playlist is
            // in the service, but the elapsed text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        String formattedDuration = TimeFormat.format(progress);
                        setCurrentTimeText(formattedDuration);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause are exclusive: pause shows only when isPlaying is true and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Hide the play button if the player is already playing

        boolean isPlaylistPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);
        }

        // Hide the pause button if the player isn't playing

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // ********************************************************************************
    // State persistence
    // ********************************************************************************

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause resets the flag.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The item is saved only while a lookup runs. The scroll position is read from the live
        // view only while the info dialog shows; otherwise no scroll entry is written and onCreate
        // restores 0.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Saves the list position on every pause so updateTrackList can restore it later.
        super.onPause();

        saveListState();
        retainedConfig = false;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with its START action unless a bind is already done or
        // requested; BIND_AUTO_CREATE creates the service if it is not running.
        if ((!serviceBound) && (!bindRequested)) {

            bindRequested = true;

            // Bind to the audio service
            Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service; the cache sync task starts once it is bound
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
        // app reach them; the null checks keep each to one registration.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls with whatever is known now; onServiceConnected refreshes them again
        // once the bind completes.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving one.
        if ((playlistExpandable) && (!Audio177955_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, since it reads cacheService and
        // audioService while running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {

            // Unbinding also resets bindRequested so the next onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again; stopBlinking leaves the
        // elapsed time visible.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshIndicator();
    }

}
