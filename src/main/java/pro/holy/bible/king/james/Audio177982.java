/*
 * Shows one audio playlist as a list with playback controls that drive a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of tracks. onCreate builds the playlist from
 * resource arrays or asks Audio177982_PlaylistManager to load or expand it, and the manager
 * answers through local broadcasts. onStart binds both services and registers three receivers, and
 * onStop undoes each step, so the two must stay paired. Service broadcasts and a one-second
 * polling runnable keep the seek bar, times, buttons and title in step with playback.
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
import android.content.res.Resources;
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

public class Audio177982 extends AndromoActivity implements
      PlaylistAdapter.ContextMenuListener,
      PlaylistAdapter.ItemClickListener,
      View.OnClickListener {
    /**
     * The trackInfo fields hold the text for dialog 2. showTrackInfo fills them,
     * onSaveInstanceState stores each under its own key, and onCreate reads them back, so an open
     * dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is showing, and reapplied by a posted scrollTo in
     * onPrepareDialog once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it. onCreate also
     * reads it to pick a zero max age for the playlist load, so a cached playlist is not reused
     * while the dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * URI compared by isNewBad7Html when choosing between a stream metadata fetch and an immediate
     * empty result; it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBad7Html;
    /**
     * Item whose info is being fetched for the progress dialog 3. While it is non-null it is saved
     * as GettingTrackInfo, and a restored non-null value makes onCreate treat the track info
     * dialog as active.
     */
    AudioItem pendingItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Several handlers compare it with the no_track string to decide whether a
     * new title may replace it.
     */
    private String statusText;
    /**
     * Background metadata fetch started from onPrepareDialog; cancelled when the progress dialog
     * is cancelled and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by id in onPrepareDialog
     * and onSaveInstanceState; it stays null until the dialog has been created once.
     */
    private View trackInfoView;

    /**
     * One AdHelper shared by every instance of this activity, created once when the class is
     * loaded and consulted by shouldShowAds.
     */
    private static AdHelper adHelper;

    static {
        adHelper = new AdHelper();
    }

    /**
     * Last bar color passed to applyColors other than -1; it becomes the background of the music
     * controls layout.
     */
    private int barColor;

    /**
     * Both service references are taken from the binders in the connection callbacks and stay null
     * until then, so nearly every use is guarded by a null check. audioService is also cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null only between onStart and onStop; onStart registers one only when
     * its field is null, which keeps a second registration from happening.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected swaps this field to the service's object, so both then share one instance
     * and its current index.
     */
    private Playlist playlist;
    /**
     * Reconcile task created when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask cacheTask;
    private CacheRequest pendingPlaylistLoad;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
     * marks a bind in flight so onStart does not call bindService again before the connection
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track resources need expanding by the playlist manager. When true, onStop saves
     * the playlist and onRestart resumes ads; it is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; it is consumed by
     * onServiceConnected or refreshList, whichever sees both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * A pending request to show refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshAction;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private PlayerType playerType;

    private static boolean firstLaunch = true;
    /**
     * Flags that decide which context menu entries appear and which handlers act. The instance
     * initializer leaves ringtone, notification and alarm off and share on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;

    /**
     * Index passed to DisplayNames.getName when building fallback share text; the initializer sets
     * it to -1.
     */
    int currentTrackIndex;
    /**
     * A ringtone request carried across permission dialogs and system screens: type 1 ringtone, 2
     * notification, 3 alarm, plus the track index, with -1 in both meaning nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingRingtoneIndex;
    /**
     * One Toast instance reused by showToast, whose text is replaced on each new message instead
     * of creating a new toast.
     */
    private Toast toast;

    /**
     * Visibility the blink runnable applies next to the current time label; it flips on every run.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkRunnable;
    private Runnable progressRunnable;
    /**
     * Tints for enabled and disabled control states; both start as white with alpha 0xDF and are
     * replaced from the theme in applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Created in the instance initializer, so it posts to the thread that constructs the activity.
     * Dialog work from background callbacks is posted through it.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index from the launch intent extra AutoPlayTrack, or -1. It is read only on a fresh
     * start and consumed once, after which it goes back to -1.
     */
    private int autoPlayTrack;

    /**
     * Background pass that reconciles the cache entry of every playlist item with the files on
     * disk and, while the service plays this playlist, with the service's playback state. It
     * returns whether any entry changed so onPostExecute can redraw the list. The activity field
     * must be set before execute, as cacheConnection does.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio177982 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            // Set by any step that alters a cache entry; it decides whether the list is redrawn
            // afterwards.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without both a playlist and a bound cache service there is nothing to reconcile, so
            // the pass reports no change.
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // Connectivity is read once per pass and gates only the start of queued downloads.
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service holds this same
                    // playlist; otherwise an empty item is used, which makes isCurrent false for
                    // every row.
                    boolean checkCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem info = checkCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i;
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop stops
                    // the loop between items rather than finishing the whole playlist.
                    for (i = 0; i < count; i ++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isCurrent = item.isSameAs(info);
                            // Items without a cache entry skip the file and state checks, but
                            // still reach the playback mirroring below.
                            if (activity.cacheService.hasEntry(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                // A local entry whose file has gone missing is flipped to not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean valid = activity.isCachedFileAvailable(itemPath);
                                    if (!valid) {
                                        activity.cacheService.setItemDownloaded(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = activity.isCachedFileAvailable(itemPath);
                                    if (valid) {
                                        activity.cacheService.setItemDownloaded(itemPath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only while connected, and only
                                // for items that are cacheable and not live streams.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((checkCurrent != true) || (isCurrent != true)) {
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state copies the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry as it is.
                            if ((checkCurrent == true) && (isCurrent == true)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int i;
                    int count = activity.playlist.size();
                    for (i = 0; i < count; i ++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.cacheService.hasEntry(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                if (cacheItem.downloaded) {
                                    boolean valid = activity.isCachedFileAvailable(itemPath);
                                    if (!valid) {
                                        activity.cacheService.setItemDownloaded(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = activity.isCachedFileAvailable(itemPath);
                                    if (valid) {
                                        activity.cacheService.setItemDownloaded(itemPath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed so it can pass through the untyped AsyncTask result.
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // recycler view exists.
            boolean changed = ((Boolean) paramObject).booleanValue();
            if ((isCancelled() != true) && (changed == true) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns the audio service's local broadcasts into UI updates. Every broadcast is dropped
     * unless this activity's playlist is the one the service is playing, so another playlist's
     * playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio177982.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no constant, so the
                // service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        Audio177982.this.updateSeekBar();
                        Audio177982.this.updatePlayPauseButtons(true);
                        Audio177982.this.stopTimeBlink();
                        break;
                    // Paused starts blinking the current time; Playing, Stopped and Preparing all
                    // stop it and make the label visible again.
                    case Paused:
                        Audio177982.this.updatePlayPauseButtons(false);
                        if (Audio177982.this.blinkRunnable != null) {
                            Audio177982.this.blinkRunnable.start();
                        }
                        break;
                    // Stopped clears the title, unless it already shows the no_track placeholder,
                    // which is left as it is.
                    case Stopped:
                        Audio177982.this.resetSeekBar();
                        Audio177982.this.updatePlayPauseButtons(false);
                        Audio177982.this.stopTimeBlink();
                        if (Audio177982.this.statusText != null) {
                            if (!Audio177982.this.statusText.equals(Audio177982.this.getString(R.string.no_track))) {
                                Audio177982.this.setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the pause button before audio starts and resets the progress
                    // and time to zero for the new track.
                    case Preparing:
                        if (Audio177982.this.audioService != null) {
                            Audio177982.this.setTrackTitle(Audio177982.this.audioService.getNowPlayingText());
                        }
                        Audio177982.this.updatePlayPauseButtons(true);
                        Audio177982.this.stopTimeBlink();
                        if (Audio177982.this.seekBar != null) {
                            Audio177982.this.seekBar.setProgress(0);
                        }
                        Audio177982.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so each row's playback
                // indicator follows the new state.
                RecyclerView.Adapter adapter = Audio177982.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio177982.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio177982.this.seekBar.setProgress(seekPosition);
                    Audio177982.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = Audio177982.this.getString(R.string.no_track);
                } else if (Audio177982.this.audioService != null) {
                    if ((Audio177982.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Audio177982.this.statusText != null)
                            && (!Audio177982.this.statusText.equals(Audio177982.this.getString(R.string.no_track)))){
                                statusText = "";
                    }
                }
                Audio177982.this.setTrackTitle(statusText);
            } else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio177982.this.setTrackTitle(msg);
                    }
                }
            }
        }

    }

    /**
     * Applies the playlists published by Audio177982_PlaylistManager through its static
     * getCurrentPlaylist and answers the manager's LOAD, EXPAND and SAVE results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; it is also true when the service has no playlist yet.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService
                                .getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes from preferences override whatever the loaded playlist
                // carried, so the user's last choice persists across reloads.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio177982_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistToService runs after the field holds the new playlist; it
                    // carries the service's current track over before the list is redrawn.
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load saves here; an expand asked the manager to save after expanding,
                    // so this branch does not save again.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If this playlist is paused in the service, the time blink restarts, since
                    // updateSeekBar stops it.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio177982_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden after every expand result, including one where
                // the manager published no playlist.
                hideRefreshAction();
            } else if ("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expand failure changes the UI, by hiding the refresh progress; load and
                // save failures are received and ignored.
                String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the service while keeping the service on the track it was
         * playing. For example, if the service was on an item at index 4 and the reloaded list has
         * that item at index 6, the new list's current index becomes 6.
         */
        private void syncPlaylistToService(Playlist newPlaylist) {
            if ((audioService != null) && (newPlaylist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // At this point the playlist field already holds newPlaylist, so the check
                    // asks whether the service's list already matches it.
                    if (!servicePlaylist.matches(playlist)) {
                        // When the service holds a different playlist, it returns early and the
                        // service keeps that playlist.
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The old index is reused only if it still points at the same item in the
                        // new list. Otherwise the item is searched by identity and then by URI,
                        // leaving -1 when it is not found.
                        if ((currentIndex == -1)
                                || (!AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            currentIndex = -1;
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // An index that is not valid for the new list is ignored, and the new list
                        // keeps its own current index.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The service's playback state is copied so savePlaylistState records it with
                    // the playlist.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the activity is started;
     * neither result changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for one track as listening_to applied to a description. A title with
     * album "A" and year "Y" but no artist gives "T (A, Y)", and a shareable item appends a space
     * and its URI. Without a title the URI alone is used, and a null item gives an empty
     * description inside the same template.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                boolean itemHasInfo = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumHasInfo = (album != null) && (album.length() > 0);
                boolean artistHasInfo = (artist != null) && (artist.length() > 0);
                boolean yearHasInfo = (year != null) && (year.length() > 0);
                if (albumHasInfo || artistHasInfo || yearHasInfo) {
                    String itemDescription = itemTitle + " (";
                    if (albumHasInfo) {
                        itemDescription += album;
                        if (artistHasInfo) {
                            itemDescription += ", " + artist;
                        }
                        if (yearHasInfo) {
                            itemDescription += ", " + year;
                        }
                    } else if (artistHasInfo) {
                        itemDescription += artist;
                        if (yearHasInfo) {
                            itemDescription += ", " + year;
                        }
                    } else if (yearHasInfo) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                    itemTitle = itemDescription;
                }
                itemHasInfo = item.isShareable();
                if (itemHasInfo) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                description = itemTitle;
            } else {
                String itemPath = item.uri;
                if ((itemPath != null) && (itemPath.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, new Object[] {description}));
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; back or
     * outside-touch dismissal reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
              .show();
    }

    /**
     * Returns true only for a non-null value that differs from lastBad7Html; null returns false.
     */
    private boolean isNewBad7Html(String html) {
        if (html != null) {
            if (html.equals(lastBad7Html)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps the item URI to its cache location through the cache service and checks that the file
     * exists; it returns false while the cache service is not bound or for an empty path.
     */
    boolean isCachedFileAvailable(String filePath) {
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Can be called from background task callbacks, so the dialog work is posted to the handler.
     * infoTask and pendingItem are cleared at once, so a state save after this point no longer
     * restarts the fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String shoutcast = "";
                    removeDialog(3);
                    // Without stream metadata the title is the item title alone; otherwise the
                    // stream's song title follows after a blank line when it is not empty.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String line_separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists online status from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line_separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + line_separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + line_separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + line_separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path never fills artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog(3) ran above, so the progress dialog is gone before the info
                    // dialog 2 opens.
                    Audio177982.this.showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    {
        // Instance defaults run before onCreate. Masking -1 (0xFFFFFFFF) with 0xDFFFFFFF gives
        // 0xDFFFFFFF, which is white with alpha 0xDF; this is the tint until applyThemeColors
        // derives theme colors.
        audioService = null;
        cacheService = null;
        playlistReceiver = null;
        audioServiceReceiver = null;
        ringtoneReceiver = null;
        broadcastManager = null;
        playlist = null;
        cacheTask = null;
        pendingPlaylistLoad = null;
        recyclerView = null;
        layoutManager = null;
        seekBar = null;
        currentTimeView = null;
        totalTimeView = null;
        trackTitleView = null;
        playButton = null;
        pauseButton = null;
        refreshMenuItem = null;
        playerType = PlayerType.STREAM;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        currentTrackIndex = -1;
        pendingPermissionType = -1;
        pendingRingtoneIndex = -1;
        toast = null;
        blinkVisible = false;
        activeColor = -1 & 0xDFFFFFFF;
        inactiveColor = -1 & 0xDFFFFFFF;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Toggles the current time text while playback is paused
        blinkRunnable = new BlinkTimer(new Runnable(){

            @Override
            public void run() {
                // Each run applies blinkVisible and then flips it, so the label alternates between
                // visible and invisible on every tick the timer makes.
                if (currentTimeView != null) {
                    int visibility;
                    if (Audio177982.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio177982.this.blinkVisible = (!Audio177982.this.blinkVisible);
                }
            }
        });
        // Polls the service position into the seek bar and time label once a second. It reposts
        // itself only while the service reports playing, so polling stops by itself after a pause
        // or stop; a position of -1 shows 0:00.
        progressRunnable = new Runnable(){

            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }

    /**
     * Takes the service from the binder, syncs the seek bar, and reconciles playlists: an empty
     * service list receives this playlist, while the same playlist makes the activity adopt the
     * service's object so both share one current index. Autoplay requests waiting for the service
     * are consumed here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused session of this playlist restarts the time blink, which updateSeekBar has
            // stopped.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Autoplay is turned off when handing over or adopting the playlist, so
                    // binding alone never starts playback.
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch request for a specific track wins over the generic request for track 0,
                // and both are cleared once used. Without a playlist yet, refreshList handles them
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service and selects its cache files. The reconcile task is created only
     * after switchTo and loadAndMerge, so its pass reads the entries both calls produce.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            cacheBound = true;
            String path = "audio_cache.dat";
            cacheService.switchTo(path);
            path = "Audio177982_cache.dat";
            cacheService.loadAndMerge(path);
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio177982.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending playlist load is dropped, since it cannot be served without the cache
            // service.
            cacheBound = false;
            pendingPlaylistLoad = null;
        }
    };

    /**
     * Derives the control tints. A primaryColor of -1 takes the primary text color of the toolbar
     * theme, and if that theme attribute is missing activeColor keeps its earlier value.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary text color when
     * available. Shuffle and repeat start inactive; their update methods retint them for the
     * current mode.
     */
    private void applyThemeColors(int primaryColor) {
        int themeId;
        if (primaryColor == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Lowercasing "Audio" gives the fixed name "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * playlist built by the expander is published through setCurrentPlaylist before the service
     * starts, so it is in place when EXPAND is handled. The manager is told to save to the
     * playlist file afterwards, and refresh progress stays visible until an expand result hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177982_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177982/playlist_513723_552196_177982";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177982_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177982_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177982_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177982_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177982_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177982_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, scrolls to the listIndex saved by savePlaylistState, and
     * then runs any pending autoplay. Autoplay starts only when the service is stopped, or paused
     * on a different playlist, so a paused session of this playlist stays paused.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // The activity serves as the adapter's context-menu listener and its item-click
                // listener.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177982));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int listIndex = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist != true))) {
                        playTrack(autoPlayTrack);
                    }
                    // autoPlayTrack is cleared even when playback was skipped, so a launch request
                    // fires at most once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist != true))) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay request there is nothing more to do, and autoPlayPending is
                    // left unchanged.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays the track at index by setting the playlist's current index, handing the playlist to
     * the service, and starting the service's play action with that index. The item is fetched
     * through the adapter, so before an adapter exists, or with no bound service, nothing is
     * played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service reference exists but the binding flag is false, it binds again
                // with the same intent; otherwise the seek bar is synced right away.
                if (serviceBound != true) {
                    bindRequested = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The text is stored even when no title view exists, so it can be saved and restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant through the system settings
     * screen; earlier versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return (true);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int mRingtoneTypeName = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                mRingtoneTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mRingtoneTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                mRingtoneTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(mRingtoneTypeName));
    }

    /**
     * Treats the device as having phone service unless it reports PHONE_TYPE_NONE; no
     * TelephonyManager at all also counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has phone service. Each
     * failed check shows its own toast, and only when all pass does SetRingtoneService get the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request and asks the user before opening the system write-settings
     * screen for this package. Request code 50 is the one onActivityResult checks to resume the
     * request; refusing or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingRingtoneIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(Uri.parse("package:pro.holy.bible.king.james"));
                                startActivityForResult(settings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Named preferences holding the repeat and shuffle modes under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return(getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * The stored name falls back to OFF when unset. valueOf throws on a stored name that is no
     * longer a constant, and the playlist or service fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
        return(repeatMode);
    }

    /**
     * The shuffle mode is stored under PLAYLIST_MODE and defaults to SEQUENTIAL; the fallback
     * order matches getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
        return(shuffleMode);
    }

    /**
     * The playlist is published before the SAVE action is started, so the manager saves this
     * activity's current list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio177982.PlaylistManager.action.SAVE", null, this, Audio177982_PlaylistManager.class);
        saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177982_playlist.json");
        Audio177982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row for refreshList to restore, using 0 when no row is fully
     * visible (-1). The player state and current track are added when a playlist exists, and
     * commit writes them synchronously before the activity pauses.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = 0;
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex != -1) {
                listIndex = firstIndex;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service's playlist is this activity's playlist; receivers, buttons and
     * the seek bar all use it as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
     * mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when turned on, and to the service's
     * playlist. The service's list is shuffled only when hasSameOrder reports that its order
     * differs from the activity's, and always when the activity has no playlist. The mode is then
     * persisted and a non-empty message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = servicePlaylist.hasSameOrder(playlist) != true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the active
     * tint; OFF and unknown modes show the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so playback uses the new mode at once, then the activity playlist,
     * the indicator and the stored preference follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both time setters cache their view after the first lookup; a missing view is looked up again
     * on the next call.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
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
     * The seek bar is looked up again on each call, since onStop drops the cached one. When this
     * playlist is not the service's, every control goes to its idle state with the no_track title.
     * Otherwise the bar's maximum becomes the track duration, position and duration labels fall
     * back to 0:00 for -1, and polling starts while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or the placeholder is showing, so a title set by a broadcast is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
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
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each sync. User drags seek the service only
                // while it plays this playlist, but the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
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

    /**
     * Does nothing until the time label has been looked up; otherwise it stops the timer and
     * leaves the label visible, in case a blink tick had hidden it.
     */
    private void stopTimeBlink() {
        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible: pause only when playback is on and the
     * service plays this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playbackState) {
        boolean isPlayingCurrentPlaylist = (playbackState == true) && (isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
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
     * Records the request, then makes sure storage write permission is held. requestType doubles
     * as the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to a
     * ringtone type. With permission already granted, it sets the ringtone at once and clears the
     * pending request.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingRingtoneIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177982.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * When the menu item does not exist yet, refreshAction stays true so onCreateOptionsMenu can
     * replay the request. Once the item is expanded the request is marked done.
     */
    private void showRefreshAction() {
        refreshAction = true;
        MenuItem menuItem = refreshMenuItem;
        if (menuItem == null) {
            refreshAction = true;
        } else {
            MenuItemCompat.expandActionView(menuItem);
            refreshAction = false;
        }
    }

    /**
     * Collapses the refresh item if it exists and drops any deferred request to show it.
     */
    private void hideRefreshAction() {
        MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.collapseActionView(menuItem);
        }
        refreshAction = false;
    }

    /**
     * Views are wired before any state is restored. The controls stub is inflated first, since the
     * buttons found below live inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177982_activity_title);
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Restores the track info dialog's state and the refresh flags. A restored pendingItem
        // counts as showing track info, so the playlist load below uses a zero max age.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = this.showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingItem != null) {
                showTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.refreshAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not repeat the autoplay
        // request.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, expandable tracks are loaded from the saved
        // playlist file, and other tracks are built from resources and shown at once. 86400000 ms
        // is 24 hours, the maximum age allowed when no track info dialog is involved.
        if (!Audio177982_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177982_track_types, R.array.Audio177982_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;
                if ((!this.showingTrackInfo) && (!showTrackInfo)) {
                    maxAge = 86400000;
                }
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177982.PlaylistManager.action.LOAD", null, this, Audio177982_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177982_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177982/playlist_513723_552196_177982";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio177982_track_files, R.array.Audio177982_track_titles,
                        R.array.Audio177982_track_descriptions, R.array.Audio177982_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // While a load is already running, only the expandability flags are recomputed on a
            // fresh start, and refresh progress is shown when the manager is expanding; the
            // playlist itself arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177982_track_types, R.array.Audio177982_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio177982_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service with a START intent and the cache service, and registers the three
     * local receivers. Each step is guarded, so a second onStart without an onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((serviceBound != true) && (bindRequested != true)) {
            bindRequested = true;
            Intent bindIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well; its sync task starts once it is connected.
        if (cacheBound != true) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Until the service connects, this shows the idle state with the no_track title.
        updateSeekBar();
    }

    /**
     * Undoes onStart step by step. The reconcile task is cancelled before the cache service is
     * unbound, so it stops using the service between items. Cached seek bar and title views are
     * dropped, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if ((playlistExpandable) && (!Audio177982_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (serviceBound) {
            unbindService(this.serviceConnection);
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
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopTimeBlink();
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position here means it is stored on every pause, not only at stop.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, so its result no longer reaches this activity's
        // dialogs.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the dialog's view only while it is showing; otherwise the
     * last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAction);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Play hands the playlist to the service and starts the playlist's current index, or index 0
     * when there is no playlist. Prev and next go through the service while it plays this
     * playlist; otherwise they only move the local current index and redraw the list. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    String event = getEventName();
                    String trackTitle = getString(R.string.Audio177982_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177982");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. The track info entry appears only when the item exists, and
     * the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneAllowed) && (hasPhoneService())) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String event = getEventName();
        String trackTitle = getString(R.string.Audio177982_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177982");
    }

    /**
     * Share text comes from the service when it has a track: listening_to with its now-playing
     * text unless that is the placeholder, then the URI when shareable. Otherwise the playlist's
     * current item is described. Empty text falls back to a display name. Repeat items need a
     * playlist, and the shuffle items apply the mode but still return super's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String stringBuilder = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) != true)) {
                        stringBuilder = stringBuilder + getString(R.string.listening_to, new Object[] {trackTitle});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isShareable())) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder = stringBuilder + " ";
                        }
                        stringBuilder = stringBuilder + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    stringBuilder = stringBuilder + describeTrack(playlist.getCurrentItem());
                }
                String shareText = stringBuilder;
                if (stringBuilder.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[] {DisplayNames.getName(this, currentTrackIndex)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String trackTitle = getString(R.string.Audio177982_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177982");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return(true);
        }
        return(super.onOptionsItemSelected(item));
    }

    /**
     * For dialog 2, each section's heading, line and text are shown only when its value is
     * non-empty, and the saved scroll offset is applied by a post after the text is set. For
     * dialog 3 the fetch for pendingItem starts here, so every showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        if (dialogID == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    boolean hasTitle = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0);
                    if (!hasTitle) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio177982.this.trackInfoScrollY);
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
        } else {
            if (dialogID == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams use a stream metadata fetch only when isNewBad7Html accepts the
                    // URI; otherwise the info dialog opens at once with empty metadata.
                    if (item.type.isLive()) {
                        if (isNewBad7Html(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask.ResultListener asyncTaskCallback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }

                                public void failure(Exception exception) {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            infoTask = new StreamInfoTask(asyncTaskCallback);
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Other items use TrackInfoTask, with results shown through
                        // ShowTrackInfoMetadataListener and failures shown as empty stream
                        // metadata.
                        this.pendingItem = item;
                        TrackInfoListener asyncTaskCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                new ShowTrackInfoMetadataListener(Audio177982.this, item).onTrackInfo(result);
                            }

                            public void failure(Exception exception) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // Asset items are opened as a file descriptor, prefixed with the playlist
                        // folder when one is set. An IOException clears the fetch state and
                        // removes the progress dialog on the handler.
                        if (item.isAsset()) {
                            this.infoTask = new TrackInfoTask(asyncTaskCallback);
                            try {
                                String assetFile = item.uri;
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    assetFile = assetFolder + "/" + assetFile;
                                }
                                this.infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Analytics.logEvent("Audio", "Show Track Info", "Error (asset exception)");
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new TrackInfoTask(asyncTaskCallback);
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed right away and the
                    // error is logged.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView; both its OK button
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch and removes the dialog, so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        switch (dialogID) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (progressDialog);
            default:
                break;
        }
        return(super.onCreateDialog(dialogID));
    }

    /**
     * Share is pinned to the action bar when visible, otherwise removed. The refresh item is kept
     * only for expandable playlists, and a deferred refresh request is replayed once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (this.refreshAction) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.createOptionsMenu(menuInflater, menu));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int modeItemID;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = getShuffleMode();
                int shuffleModeItemID = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemID = R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = shuffleSubMenu.findItem(shuffleModeItemID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = getRepeatMode();
                modeItemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(modeItemID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Item id -1 carries no track and goes to super. Otherwise the group id chooses the action and
     * the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        int itemID = contextItem.getItemId();
        switch (itemID) {
            case -1:
                return(super.onContextItemSelected(contextItem));
            default:
                switch (contextItem.getGroupId()) {
                    // Ringtone, notification and alarm requests first make sure system settings
                    // may be written, and only then go to the storage permission step.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemID);
                            } else {
                                requestWriteSettingsPermission(1, itemID);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemID);
                            } else {
                                requestWriteSettingsPermission(2, itemID);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemID);
                            } else {
                                requestWriteSettingsPermission(3, itemID);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            String shareText;
                            String itemDescription = "";
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemID);
                                if (item != null) {
                                    itemDescription = describeTrack(item);
                                    shareText = itemDescription;
                                    if (itemDescription.length() == 0) {
                                        shareText = getString(R.string.listening_to, new Object[] {DisplayNames.getName(this, this.currentTrackIndex)});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Track info stores the item and shows the progress dialog; onPrepareDialog
                    // starts the fetch for it.
                    case 6:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemID);
                            if (item != null) {
                                item.type.isLive();
                                this.pendingItem = item;
                                showDialog(3);
                            }
                        }
                        break;
                    // Download-then-play builds a PendingIntent that plays this index with this
                    // playlist's id and a second PendingIntent that reloads the playlist file, so
                    // the service can start the track once the download finishes. Request codes
                    // come from RequestCodes.next, giving each PendingIntent its own code.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemID);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.type.isLive() != true)) {
                                int playIntentID = RequestCodes.next();
                                PendingIntent autoIntent = null;
                                Playlist pendingPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemID);
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                if (pendingPlaylist != null) {
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", pendingPlaylist.id);
                                }
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177982_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio177982_PlaylistManager.createLoadIntent(this, "Audio177982_playlist.json");
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                autoIntent = PendingIntent.getService(this, playIntentID, playIntent, 0);
                                if (autoIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return(true);
                                } else {
                                    // Without a bound cache service the same request goes out as a
                                    // DOWNLOAD intent carrying the autoplay intent.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, autoIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio177982_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio177982");
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemID);
                            if ((item != null) && item.isCacheable() && (item.type.isLive() != true)) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                } else {
                                    Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if ((this.playlist != null) && (cacheService != null)) {
                            AudioItem item = this.playlist.getItem(itemID);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        int newCurrentIndex = itemID;
                        playTrack(newCurrentIndex);
                        String event = getEventName();
                        String trackTitle = getString(R.string.Audio177982_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177982");
                        break;
                    // Pause and stop apply only when the chosen row is the current item of the
                    // playlist the service is playing.
                    case 16:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    // Restart seeks the service to 0 when the row is the current track and resets
                    // the stored cache progress to 0; for other rows only the stored progress is
                    // reset, which needs the cache service.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemID), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemID), 0);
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
                    // Delete goes through the cache service when it is bound, and otherwise
                    // through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemID);
                            if ((item != null)) {
                                if (cacheService != null) {
                                    cacheService.deleteFile(item.uri);
                                } else {
                                    Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return(super.onContextItemSelected(contextItem));
                }
        }
        return(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to RingtoneManager
     * TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). The pending request is cleared
     * whether the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int type = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 1;
                    setAsRingtone(pendingRingtoneIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 2;
                    setAsRingtone(pendingRingtoneIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 4;
                    setAsRingtone(pendingRingtoneIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    public String[] getActivityClasses() {
        Resources activityResources = getResources();
        return(activityResources.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityType() {
        return("Audio");
    }

    @Override
    protected String getActivityTitle() {
        return(getString(R.string.Audio177982_activity_title));
    }

    /**
     * Ads are shown only when AdHelper enables them for this activity under the "none" key.
     */
    @Override
    protected boolean shouldShowAds() {
        return(adHelper.isEnabled(this, "none"));
    }

    /**
     * A bar color of -1 leaves the controls background unchanged; the theme color goes to
     * applyThemeColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void applyColors(int bar, int theme) {
        if (bar != -1) {
            barColor = bar;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(theme);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is still pending, it continues with the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingRingtoneIndex != -1)) {
                    setRingtoneWithPermission(this.pendingPermissionType, this.pendingRingtoneIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
