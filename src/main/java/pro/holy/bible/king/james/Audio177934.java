/*
 * Runs an audio player screen that lists a playlist, plays it through a bound AudioService and
 * tracks downloaded copies through a bound AudioCacheService. The playlist is built straight from
 * resource arrays, or it is requested from Audio177934_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new local playlist and hands to the
 * service. Player state, position and now-playing text arrive through AudioServiceReceiver, and
 * the one-second progressUpdater and the seek bar listener keep the controls in step. onStart
 * binds both services and registers the receivers, and onStop undoes all of it and drops the
 * cached view references so they are looked up again. Shuffle and repeat modes live in shared
 * preferences and are copied onto the local playlist, the service playlist and the indicator
 * icons.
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
 * The activity passes itself to PlaylistAdapter as its click listener, row click listener and
 * context menu listener, so row taps reach onItemClick and row menus reach onCreateItemContextMenu
 * and onContextItemSelected.
 */
public class Audio177934 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Handles the AudioService broadcasts registered in onStart. Every update is dropped while the
     * service holds a playlist other than this screen's, so playback started from another screen
     * does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistPlaying is also false while the service is not bound yet, so broadcasts
            // that arrive before onServiceConnected are ignored as well.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as the enum constant's name. PlaybackState.valueOf throws
                // NullPointerException on a missing extra and IllegalArgumentException on a name
                // it does not know.
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: the title is read from the service, the pause
                    // button is shown, blinking stops, and the position is reset to 0:00 before
                    // any POSITION_CHANGED arrives.
                    case Preparing:
                        if (Audio177934.this.audioService != null) {
                            Audio177934.this.setTrackTitle(Audio177934.this.audioService.getNowPlayingText());
                        }
                        Audio177934.this.updatePlayPauseVisibility(true);
                        Audio177934.this.stopTitleBlink();
                        if (Audio177934.this.seekBar != null) {
                            Audio177934.this.seekBar.setProgress(0);
                        }
                        Audio177934.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before the
                        // progress is reset.
                        if (Audio177934.this.seekBar == null) {
                            Audio177934.this.seekBar = (SeekBar) Audio177934.this.findViewById(R.id.seekbar);
                        }
                        if (Audio177934.this.seekBar != null) {
                            Audio177934.this.seekBar.setProgress(0);
                        }
                        Audio177934.this.setCurrentTimeText("0:00");
                        Audio177934.this.updatePlayPauseVisibility(false);
                        Audio177934.this.stopTitleBlink();
                        // The title is cleared after a stop unless it already shows the no_track
                        // placeholder, which is left in place.
                        if (Audio177934.this.statusText != null && !Audio177934.this.statusText.equals(Audio177934.this.getString(R.string.no_track))) {
                            Audio177934.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the duration and, while the service is playing,
                        // posts progressUpdater, which then ticks once a second.
                        Audio177934.this.updateSeekBar();
                        Audio177934.this.updatePlayPauseVisibility(true);
                        Audio177934.this.stopTitleBlink();
                        break;
                    case Paused:
                        // Shows the play button while paused and starts blinking the current time
                        // label. A later Preparing, Stopped or Playing state stops the blink.
                        Audio177934.this.updatePlayPauseVisibility(false);
                        if (Audio177934.this.titleBlinker != null) {
                            Audio177934.this.titleBlinker.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row, because row appearance depends on the
                // player state. recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = Audio177934.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio177934.this.seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration, and TimeFormat turns it into the label
                    // text.
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio177934.this.seekBar.setProgress(position);
                    Audio177934.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A non-empty text is
                // replaced by an empty title while the service is stopped and the current title is
                // not the placeholder, which matches what the Stopped case does.
                if (statusText == null || statusText.length() == 0) {
                    statusText = Audio177934.this.getString(R.string.no_track);
                } else if (!(Audio177934.this.audioService == null || Audio177934.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio177934.this.statusText == null || Audio177934.this.statusText.equals(Audio177934.this.getString(R.string.no_track)))) {
                    statusText = "";
                }
                Audio177934.this.setTrackTitle(statusText);
            } else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action) && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio177934.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, as cacheConnection does. doInBackground reads the
         * activity's playlist, audioService and cacheService fields from the background thread.
         */
        Audio177934 activity;

        PlaylistCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Only the null check uses this local copy. The loops below read activity.playlist
            // again on each access.
            Playlist playlist = this.activity.playlist;
            boolean somethingChanged = false;
            // Without a playlist or a bound cache service nothing is checked and the task returns
            // false, so the rows are not redrawn.
            if (playlist != null && this.activity.cacheService != null) {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                // With the audio service bound, the loop also copies the live playback state onto
                // the current row. Without it, the else branch only checks that cached files still
                // exist.
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so isSameAs is false for every row and no row is marked as
                    // playing.
                    boolean playlistMatches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    somethingChanged = false;
                    // isCancelled is checked on every pass, so the cancel(true) call in onStop
                    // ends the loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameAs = item.isSameAs(currentItem);
                            // Items without a cache entry skip the file checks, but the current
                            // one can still get a playback status at the block below.
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean someAvailable;
                                if (cacheItem.downloaded) {
                                    // A pinned entry stays marked downloaded only while its cached
                                    // file exists on disk. Otherwise the downloaded flag is cleared.
                                    someAvailable = this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(url)).exists();
                                    if (!someAvailable) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    someAvailable = this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(url)).exists();
                                    if (someAvailable) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only on Wi-Fi. Live streams and items that
                                // cannot be downloaded are never started.
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isSameAs)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state the continue leaves its
                            // cache status unchanged.
                            if (playlistMatches && isSameAs) {
                                CacheItem.CacheState cacheState;
                                AudioCacheService audioCacheService2;
                                if (this.activity.audioService.isPlaying()) {
                                    cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService2 = this.activity.cacheService;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    audioCacheService2 = this.activity.cacheService;
                                }
                                audioCacheService2.setItemStatus(url, cacheState);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the file-existence rules run, with the same outcomes
                    // as the first branch, and no playback status is touched.
                    int count = this.activity.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean someAvailable;
                                if (cacheItem.downloaded) {
                                    someAvailable = this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(url)).exists();
                                    // A downloaded entry whose file still exists needs no change
                                    // and is skipped without setting somethingChanged.
                                    if (someAvailable) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    // Entries that are neither flagged downloaded nor in
                                    // DOWNLOADED state have nothing to reconcile.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    someAvailable = this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(url)).exists();
                                    if (someAvailable) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // The result is boxed because AsyncTask is used without type parameters here.
            // onPostExecute casts it back.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean somethingChanged = (Boolean) obj;
            // Runs on the UI thread. The adapter is redrawn only when some entry changed and the
            // task was not cancelled in the meantime.
            if (!isCancelled() && somethingChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio177934_PlaylistManager. A new playlist is read from the manager's static
     * current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceMatches;
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. It is true when the service has no
                // playlist yet or holds the same playlist as the old local one, which is when the
                // service may be handed the new one.
                serviceMatches = Audio177934.this.audioService != null && (Audio177934.this.audioService.getPlaylist() == null || Audio177934.this.audioService.getPlaylist().isSamePlaylist(Audio177934.this.playlist));
                // The saved preference modes override whatever modes the loaded playlist carried,
                // so the user's last choice wins.
                repeatMode = Audio177934.this.savedRepeatMode();
                shuffleMode = Audio177934.this.savedShuffleMode();
                newPlaylist = Audio177934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio177934.this.playlist = newPlaylist;
                    Audio177934.this.playlist.repeatMode = repeatMode;
                    Audio177934.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state over to the new
                    // playlist before the list is redrawn, so the playing row stays highlighted.
                    Audio177934.this.updateLocalFromServicePlaylist(Audio177934.this.playlist);
                    Audio177934.this.refreshPlaylistView();
                    Audio177934.this.updateShuffleIcon(Audio177934.this.savedShuffleMode());
                    Audio177934.this.updateRepeatIcon(Audio177934.this.savedRepeatMode());
                    // Only a loaded playlist is written back to file here. An expanded one is
                    // saved by the manager itself, because startPlaylistExpand sets
                    // SAVE_AFTER_EXPANDING.
                    Audio177934.this.savePlaylistToFile();
                    if (serviceMatches) {
                        Audio177934.this.audioService.setPlaylist(Audio177934.this.playlist);
                        Audio177934.this.audioService.startIndex = 0;
                    }
                    Audio177934.this.updateSeekBar();
                    // Blinking resumes if the service is still paused on this playlist after the
                    // swap.
                    if (Audio177934.this.audioService != null && Audio177934.this.isPlaylistPlaying() && Audio177934.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio177934.this.titleBlinker != null) {
                        Audio177934.this.titleBlinker.start();
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays
                // through an expand request.
                Audio177934.this.startPlaylistExpand();
            } else if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceMatches = Audio177934.this.audioService != null && (Audio177934.this.audioService.getPlaylist() == null || Audio177934.this.audioService.getPlaylist().isSamePlaylist(Audio177934.this.playlist));
                repeatMode = Audio177934.this.savedRepeatMode();
                shuffleMode = Audio177934.this.savedShuffleMode();
                newPlaylist = Audio177934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio177934.this.playlist = newPlaylist;
                    Audio177934.this.playlist.repeatMode = repeatMode;
                    Audio177934.this.playlist.shuffleMode = shuffleMode;
                    Audio177934.this.updateLocalFromServicePlaylist(Audio177934.this.playlist);
                    Audio177934.this.refreshPlaylistView();
                    Audio177934.this.updateShuffleIcon(Audio177934.this.savedShuffleMode());
                    Audio177934.this.updateRepeatIcon(Audio177934.this.savedRepeatMode());
                    if (serviceMatches) {
                        Audio177934.this.audioService.setPlaylist(Audio177934.this.playlist);
                        Audio177934.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so it does not
                // keep spinning after an empty result.
                Audio177934.this.stopRefreshSpinner();
            } else if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status is an enum name. Only ERROR_EXPANDING has a visible effect,
                    // stopping the spinner that startPlaylistExpand started. Load and save errors
                    // are ignored.
                    String statusName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                Audio177934.this.stopRefreshSpinner();
                                return;
                            default:
                                return;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean showStartupHint = true;
    /**
     * Null until onServiceConnected runs and set back to null in onDestroy. Callers check it
     * before use.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. The null check below allows for
            // get() returning null.
            Audio177934.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio177934.this.serviceBound = true;
            // Runs before the playlists are synced, so the seek bar may first show the placeholder
            // and then be corrected by a later state broadcast or call.
            Audio177934.this.updateSeekBar();
            if (Audio177934.this.audioService != null) {
                if (Audio177934.this.isPlaylistPlaying() && Audio177934.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio177934.this.titleBlinker != null) {
                    Audio177934.this.titleBlinker.start();
                }
            }
            // Playlist hand-off on bind. If the service has no playlist or an empty one, it is
            // given this screen's without autoplay. If it already holds the same playlist, the
            // service's instance is adopted so the current index and player state come from the
            // service.
            if (!(Audio177934.this.playlist == null || Audio177934.this.audioService == null)) {
                Playlist servicePlaylist = Audio177934.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio177934.this.audioService.setPlaylist(Audio177934.this.playlist);
                    Audio177934.this.audioService.startIndex = 0;
                    Audio177934.this.audioService.setAutoPlay(false);
                } else if (Audio177934.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio177934.this.playlist = servicePlaylist;
                    Audio177934.this.audioService.startIndex = 0;
                    Audio177934.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio177934.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launch intent wins over a pending refresh. Both flags
                // are cleared so the track starts only once.
                if (Audio177934.this.autoPlayTrack >= 0) {
                    Audio177934.this.playTrack(Audio177934.this.autoPlayTrack);
                    Audio177934.this.autoPlayTrack = -1;
                    Audio177934.this.refreshPending = false;
                } else if (Audio177934.this.refreshPending) {
                    Audio177934.this.playTrack(0);
                    Audio177934.this.refreshPending = false;
                }
            }
            Audio177934.this.updateShuffleIcon(Audio177934.this.savedShuffleMode());
            Audio177934.this.updateRepeatIcon(Audio177934.this.savedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset. The audioService field keeps its last value until onDestroy.
            Audio177934.this.serviceBound = false;
        }
    };
    /**
     * Set in cacheConnection and used by the sync task and the download, cancel and delete menu
     * actions. Those actions fall back to startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio177934.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio177934.this.cacheBound = true;
            // Both cache files are named here, the shared one first and then this screen's own.
            // The sync task starts only after both calls.
            Audio177934.this.cacheService.switchTo("audio_cache.dat");
            Audio177934.this.cacheService.loadAndMerge("Audio177934_cache.dat");
            // The sync task is created only here, after binding, because doInBackground does
            // nothing while cacheService is null.
            Audio177934.this.playlistCacheTask = new PlaylistCacheTask();
            Audio177934.this.playlistCacheTask.activity = Audio177934.this;
            Audio177934.this.playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cacheHelper are cleared. The cacheService reference stays
            // set.
            Audio177934.this.cacheBound = false;
            Audio177934.this.cacheHelper = null;
        }
    };
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Toggles the current time label while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio177934.this.timeCurrentView != null) {
                if (Audio177934.this.titleBlinkVisible) {
                    Audio177934.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio177934.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied. Because it starts false, the first tick
                // hides the label, the second shows it, and so on until stopTitleBlink makes it
                // visible again.
                Audio177934.this.titleBlinkVisible = !Audio177934.this.titleBlinkVisible;
            }
        }
    });
    // Updates the seek bar once a second while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio177934.this.audioService != null) {
                if (Audio177934.this.seekBar != null) {
                    int currentPosition = Audio177934.this.audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows 0:00 while
                    // -1 is still passed to the seek bar.
                    if (currentPosition != -1) {
                        Audio177934.this.seekBar.setProgress(currentPosition);
                        Audio177934.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        Audio177934.this.seekBar.setProgress(currentPosition);
                        Audio177934.this.setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself only while the service is playing. After a
                    // pause or stop the loop ends, and updateSeekBar starts it again on the next
                    // Playing state.
                    if (Audio177934.this.audioService.isPlaying()) {
                        Audio177934.this.seekBar.postDelayed(Audio177934.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private boolean titleBlinkVisible = false;
    private boolean serviceBound;
    /**
     * Set when a bind to the audio service has been requested, so onStart does not bind a second
     * time before the connection arrives. onStop clears it together with serviceBound.
     */
    private boolean bindRequested;
    private CacheRequest cacheHelper;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view was missing. It is
     * saved in instance state and compared with the no_track placeholder to decide whether to
     * overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Content of the track info dialog (id 2). These fields are written by postTrackInfo and the
     * track info listener, saved in onSaveInstanceState, and read back in onCreate so the dialog
     * can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to DisplayNames.getName to build the share text when no other text is available. It
     * is only read in this class.
     */
    int lastTrackIndex = -1;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and list index of a ringtone request
     * waiting on a permission. The group id also serves as the permission request code, and -1 in
     * either means nothing is pending.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder values. applyThemeColors in onCreate replaces both before any icon is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsColor;
    /**
     * When true, track 0 starts once both the playlist view and the audio service are ready. It is
     * cleared after use and reset to false in onCreate.
     */
    private boolean refreshPending;
    private boolean retainedInstance;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Switches for the context menu entries. Ringtone, notification and alarm entries are off and
     * share is on, and onContextItemSelected checks the same switches again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item uri by isNewBadHtml. It is saved and restored with instance state
     * and is volatile because it may be read off the UI thread.
     */
    volatile String lastBadHtml;
    private PlaylistCacheTask playlistCacheTask;
    private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();
    /**
     * Created during construction on the main thread, so runnables posted from background
     * callbacks such as postTrackInfo run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by
     * refreshPlaylistView or onServiceConnected, whichever first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. With title "T", album "Al", artist "Ar" and year "Y" it
     * gives "T (Al, Ar, Y)". With only an artist it gives "T (Ar)", and a shareable item adds a
     * space and its uri. Without a title the uri stands in and no details are added. A null item
     * still yields the listening_to text with an empty title.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String details;
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            } else {
                title = itemTitle;
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";
                    if (hasAlbum) {
                        details = details + albumText;
                        if (hasArtist) {
                            details = details + ", " + artistText;
                        }
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(yearText).toString();
                        }
                    } else if (hasArtist) {
                        details = details + artistText;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(yearText).toString();
                        }
                    } else if (hasYear) {
                        details = new StringBuilder().append(details).append(yearText).toString();
                    }
                    title = details + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell yes from no by the which
        // argument. Back or an outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * May be called from a background task's callback. The task and pending item are cleared at
     * once, and all view and dialog work is posted to the UI thread.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    Audio177934.this.removeDialog(3);
                    // Uses reference comparison with StreamMetadata.empty(). For the empty case
                    // only the item title is shown and the stream statistics section stays hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Audio177934.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A song title reported by the stream is added below the item title after
                        // a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio177934.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Audio177934.this.trackInfoTitle = item.title;
                        }
                        StringBuilder statusBuilder = new StringBuilder();
                        // The statistics text has five lines: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        String queryString = statusBuilder.append(Audio177934.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine).toString();
                        queryString = new StringBuilder().append(queryString).append(Audio177934.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})).toString();
                        queryString = new StringBuilder().append(new StringBuilder().append(queryString).append(newLine).toString()).append(Audio177934.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})).toString();
                        queryString = new StringBuilder().append(new StringBuilder().append(queryString).append(newLine).toString()).append(Audio177934.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})).toString();
                        queryString = new StringBuilder().append(new StringBuilder().append(queryString).append(newLine).toString()).append(Audio177934.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)})).toString();
                        shoutcastText = queryString;
                    }
                    Audio177934.this.trackInfoShoutcast = shoutcastText;
                    // Stream info has no artist, album or year, so those dialog sections are
                    // hidden by onPrepareDialog.
                    Audio177934.this.trackInfoArtist = "";
                    Audio177934.this.trackInfoAlbum = "";
                    Audio177934.this.trackInfoYear = "";
                    Audio177934.this.trackInfoDescription = item.description;
                    Audio177934.this.trackInfoScrollY = 0;
                    Audio177934.this.showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog. Every show then
                    // runs onPrepareDialog, which copies the fields set above into the views.
                    Audio177934.this.showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", Audio177934.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator with the active color for SHUFFLE and the inactive color
     * otherwise. Only the non-shuffle branches reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen. The service
     * playlist is shuffled only when its order does not already match the local one, so a shared
     * or identically ordered playlist is not shuffled twice into a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasSameTracks = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
                if (!hasSameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE, which savedShuffleMode reads. commit writes synchronously,
        // so later reads see the new mode.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The indicator buttons pass a message, while the options menu passes null and so shows no
        // toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and ONE_TRACK get the active tint, and
     * OFF gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the local playlist gets it directly,
     * and it is stored under REPEAT_MODE for savedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service holds this screen's playlist, so playback from another screen still shows play here.
     */
    private void updatePlayPauseVisibility(boolean updatePausePlay) {
        boolean isPlayingPlaylist = updatePausePlay && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(this.lastBadHtml);
    }

    /**
     * The pending ids are stored first because the rationale dialog and permission callbacks
     * return later. With the permission already granted, the ringtone is set at once and the
     * pending ids are cleared.
     */
    private void requestStoragePermission(int groupId, int itemId) {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request runs only after the user confirms. Declining or
            // cancelling clears the pending ids.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177934.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177934.this.pendingGroupId);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio177934.this.pendingGroupId = -1;
                                Audio177934.this.pendingItemId = -1;
                                return;
                            default:
                                Audio177934.this.pendingGroupId = -1;
                                Audio177934.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio177934.this.pendingGroupId = -1;
                        Audio177934.this.pendingItemId = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingGroupId);
                return;
            }
        }
        // Group ids 1 to 3 map to ringtone, notification and alarm types. Any other group does
        // nothing apart from clearing the pending ids.
        switch (groupId) {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    /**
     * A single Toast is reused, so quick successive messages replace the shown text instead of
     * queuing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the user to allow system settings changes. Yes opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there using the
     * stored pending ids.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageIntent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        Audio177934.this.startActivityForResult(manageIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio177934.this.pendingGroupId = -1;
                        Audio177934.this.pendingItemId = -1;
                        return;
                    default:
                        Audio177934.this.pendingGroupId = -1;
                        Audio177934.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio177934.this.pendingGroupId = -1;
                Audio177934.this.pendingItemId = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached. onStop does not clear this field.
     */
    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * An argument of -1 means the controls take the toolbar theme's primary text color. Any other
     * value is used as the active color directly. The inactive color is the theme's secondary text
     * color, falling back to the active color.
     */
    private void applyThemeColors(int controlsBackgroundColor) {
        int themeStyleId;
        if (controlsBackgroundColor == -1) {
            themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeStyleId));
            }
        } else {
            this.activeColor = controlsBackgroundColor;
        }
        this.inactiveColor = this.activeColor;
        themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeStyleId), this.activeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // later recolor them for the current modes.
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and a phone radio present for the TYPE_RINGTONE case only. Passing all of them
     * starts SetRingtoneService with the item, the playlist folder and the type. Each failure
     * shows its own toast.
     */
    private void setAsRingtone(int listIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(listIndex)) {
                    item = this.playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also creates timeCurrentView, which the blink runnable and stopTitleBlink need before they
     * have any effect.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the local cursor even when nothing can play. The item is taken from the adapter, so
     * playing needs an adapter and a bound service. The service is given this playlist and a play
     * action carrying TRACK_INDEX.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(listIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and
            // onServiceConnected then updates the controls.
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so it survives into instance state.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Any type other than these three throws. The callers here only pass the three RingtoneManager
     * constants.
     */
    private String ringtoneTypeName(int type) {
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

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the saved modes and stores it in the manager's static slot
     * before the service starts. The manager then expands it from the four resource arrays, saves
     * it to the json file, and answers with PLAYLIST_EXPANDED or an ERROR carrying
     * ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177934_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio177934/playlist_513723_552196_177934";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = savedShuffleMode();
        builder.repeatMode = savedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio177934_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177934_track_files);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177934_track_titles);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177934_track_descriptions);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177934_track_types);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177934_playlist.json");
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PlaylistManagerReceiver sees the expanded or error broadcast.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist. The list
     * then scrolls to the row saved under listIndex by savePlaylistPosition.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177934));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int lastPosition = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastPosition);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean matchingPlaylist;
                // A pending track starts only if the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not replaced. The request is
                // dropped either way.
                if (this.autoPlayTrack >= 0) {
                    matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.refreshPending) {
                    // Without a pending autoplay or refresh, the view update ends here.
                    return;
                } else {
                    // A pending refresh starts track 0 under the same stopped-or-paused-elsewhere
                    // rule.
                    matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist)) {
                        playTrack(0);
                    }
                }
                this.refreshPending = false;
            }
        }
    }

    // Keeps the current track and player state of the service's playlist when the given one replaces it.
    private void updateLocalFromServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is the same list as the new one but does not match the
        // current local one, the service's current index is checked against its current item. If
        // it is -1 or points at a different item, the new playlist is searched by item and then by
        // uri. For example, a service at index 4 whose item now sits at 7 moves the new cursor to
        // 7.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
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
                    // An index that stayed -1 or is out of range leaves the new playlist's cursor
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when the
                // list identity differs.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The new playlist is installed in the service whenever both are non-null, replacing
            // whatever it held.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, and valueOf throws on a name it does not know.
     * The playlist, service and OFF fallbacks are reached only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        String modeName;
        SharedPreferences settings = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            if (modeName != null) {
                repeatMode = Playlist.RepeatMode.valueOf(modeName);
            }
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rules as savedRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        String modeName;
        SharedPreferences settings = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list, and that is
            // stored as row 0.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            // getPreferences is private to this activity, unlike the player preferences file.
            // refreshPlaylistView reads listIndex from it.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this screen's playlist in any state, paused and stopped
     * included, and not only while audio plays.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23 on. Older versions return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again on each call. When this screen's playlist is not in the service,
     * everything resets to the idle look: disabled bar, 0:00 labels, no_track title and no blink.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // With a track loaded, the maximum is the service duration. The title is replaced only
            // when it is still the placeholder or has no view yet, so a newer now-playing text is
            // kept.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second progress loop, which keeps running only while the service
                // is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on every call. Only user drags seek, and only while
            // this playlist is in the service, but the time label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio177934.this.audioService != null) {
                        if (Audio177934.this.isPlaylistPlaying()) {
                            Audio177934.this.audioService.seekTo(progress);
                        }
                        Audio177934.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play and pause visibility follows the service's playing flag.
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request, because the
     * request only names the json file. The PLAYLIST_SAVED reply takes no action here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.SAVE", null, this, Audio177934_PlaylistManager.class);
        saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177934_playlist.json");
        Audio177934_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Leaves the time label visible. Before timeCurrentView has been looked up, the blinker is not
     * stopped.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177934_activity_title);
    }

    /**
     * A background color of -1 keeps the layout's own controls background. The controls color is
     * handled by applyThemeColors, where -1 means the theme default.
     */
    @Override
    protected final void applyColors(int backgroundColor, int controlsBackgroundColor) {
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(controlsBackgroundColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown when the shared AdHelper reports them enabled for the "none" key.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177934_activity_title);
        // The music controls layout is inflated from a ViewStub, so every button lookup below has
        // to come after this step. NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            // A pending track info fetch also counts as showing track info, which makes the
            // playlist load below request a maximum age of 0.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreating the activity, such as on
        // rotation, does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // The manager is already busy, perhaps for an earlier instance, so only the flags and
        // spinner are set. Its result arrives through the receiver registered in onStart.
        if (Audio177934_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio177934_track_types, R.array.Audio177934_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio177934_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is requested from the manager as a LOAD, answered with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the playlist is built from
            // resources right here and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177934_track_types, R.array.Audio177934_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 0 when the track info dialog was showing or being fetched, otherwise 86400000
                // ms, which is one day.
                long maxAgeMs = this.showingTrackInfo ? 0 : wasShowingTrackInfo ? 0 : 86400000;
                Intent launchIntent = new Intent("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.LOAD", null, this, Audio177934_PlaylistManager.class);
                launchIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177934_playlist.json");
                launchIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(launchIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio177934/playlist_513723_552196_177934";
                builder = builder.fromResources(this, R.array.Audio177934_track_files, R.array.Audio177934_track_titles, R.array.Audio177934_track_descriptions, R.array.Audio177934_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = savedShuffleMode();
                builder.repeatMode = savedRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the theme colors for the controls before any indicator icon is tinted.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        int pendingScrollY;
        super.onSaveInstanceState(saveState);
        if (this.pendingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        saveState.putString("LastBad7Html", this.lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is saved only while the dialog is showing. onPrepareDialog
        // restores it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrolledView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrolledView != null) {
                pendingScrollY = scrolledView.getScrollY();
                this.trackInfoScrollY = pendingScrollY;
                saveState.putInt("TrackInfoScrollY", pendingScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveState.putString("TrackInfoYear", this.trackInfoYear);
        saveState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", this.trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        saveState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveState.putString("StatusText", this.statusText);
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
    protected void onPause() {
        super.onPause();
        // Stores the visible row, player state and current track index each time the screen goes
        // to the background.
        savePlaylistPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind the cache service
        if (this.cacheBound) {
            // The cache service is unbound first. The sync task is then cancelled, because it
            // reads the cache service from its background thread.
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // An expandable playlist is written to file unless the manager is already saving it.
        if (this.playlistExpandable && !Audio177934_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        if (this.serviceBound) {
            // bindRequested is reset together with serviceBound so onStart binds again.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again on next use. stopTitleBlink runs after this and still
        // uses timeCurrentView, which is kept.
        this.trackTitleView = null;
        this.seekBar = null;
        stopTitleBlink();
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here when the activity is being recreated. onPause sets it back to false.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // Ads resume on restart only for an expandable playlist.
            AdManager.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!this.cacheBound) {
            // Binding is asynchronous. The cache sync task starts in cacheConnection once the
            // connection arrives.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The START action is used only for binding. Actual playback is started later by play
        // intents sent through startService.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            // Adds the DEFAULT category so broadcasts that carry it still match. A broadcast
            // without categories matches either way.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Brings the controls up to date with whatever the service was doing while the screen was
        // stopped.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task keeps its callback from opening a dialog on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item always shows as a toolbar action with its own icon when enabled.
        // Otherwise it is removed from the menu.
        if (this.showShareAction) {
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
        // Keeps the refresh item for onCreateOptionsMenu's spinner replay, or removes it and
        // forgets it when the playlist cannot be refreshed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The list index becomes the menu item id and the action becomes the group id: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem item = this.playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Repeat falls back to the off entry
     * for OFF and any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int subItemId;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                subItemId = R.id.shuffle_mode_on;
                shuffleMode = savedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleTypeItem = shuffleSubMenu.findItem(subItemId);
                if (shuffleTypeItem != null) {
                    shuffleTypeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                subItemId = R.id.repeat_mode_off;
                repeatMode = savedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatTypeItem = repeatSubMenu.findItem(subItemId);
                if (repeatTypeItem != null) {
                    repeatTypeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        boolean handled = false;
        Intent intent;
        String message;
        switch (option.getItemId()) {
            // Only shows the no_current_track toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                startPlaylistExpand();
                analyticsEventName();
                getString(R.string.Audio177934_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177934");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text when it has a track,
                // skipping the placeholder and adding the uri for shareable items. Otherwise it
                // comes from formatNowPlaying of the local current item, and lastly from
                // DisplayNames.
                message = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        message = formatNowPlaying(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[]{DisplayNames.getName(this, this.lastTrackIndex)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class also gets the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(option);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio177934.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio177934.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // cached instance is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio177934.this.trackInfoTask != null) {
                            Audio177934.this.trackInfoTask.cancel(true);
                            Audio177934.this.trackInfoTask = null;
                            Audio177934.this.pendingTrackItem = null;
                            Audio177934.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView artistText;
        View artistHeading;
        View artistLine;
        TextView albumText;
        View albumHeading;
        View albumLine;
        TextView yearText;
        View yearHeading;
        View yearLine;
        TextView shoutcastText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView descriptionText;
        View descriptionHeading;
        View descriptionLine;
        if (id == 2) {
            // Nothing is filled unless the info dialog is flagged as showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, statistics, description) follows the
            // same rule: heading, divider line and text are hidden when the text is empty and
            // shown with the text otherwise.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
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
            }
            albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            albumLine = this.trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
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
            }
            yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            yearLine = this.trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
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
            }
            shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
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
            }
            descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    // The scroll is posted so it runs after the new description has been laid out,
                    // restoring the offset saved before recreation.
                    scroller.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroller.scrollTo(0, Audio177934.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id != 3) {
        } else {
            // Preparing the progress dialog (id 3) starts the fetch for pendingTrackItem. Without
            // an item, the dialog is removed in a posted runnable, which runs after the current
            // show call returns.
            final AudioItem item = this.pendingTrackItem;
            if (item == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio177934.this.removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.type.isLive()) {
                // A live stream's status is fetched only when its uri differs from lastBadHtml.
                // Otherwise the dialog opens right away with empty metadata.
                if (isNewBadHtml(item.uri)) {
                    StreamInfoTask statusTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                        @Override
                        public void onResult(StreamMetadata metadata) {
                            Audio177934.this.postTrackInfo(item, metadata);
                        }
                    });
                    this.pendingTrackItem = item;
                    this.trackInfoTask = statusTask;
                    statusTask.execute(new String[]{item.uri});
                    return;
                }
                postTrackInfo(item, StreamMetadata.empty());
            } else {
                // A non-live item's tags are read by TrackInfoTask. The result goes to
                // Audio177934TrackInfoListener, which gets the activity and the item.
                this.pendingTrackItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        pendingTrackItem = null;
                        new Audio177934TrackInfoListener(Audio177934.this, item).onTrackInfo(metadata);
                    }
                };
                if (item.isAsset()) {
                    TrackInfoTask assetInfoTask = new TrackInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder is prefixed when it is set. For example, folder
                        // "audio" and uri "t1.mp3" open "audio/t1.mp3" from the assets.
                        if (!(folder == null || "".equals(folder))) {
                            url = folder + "/" + url;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio177934.this.postTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Non-asset items are read from their uri.
                TrackInfoTask streamInfoTask = new TrackInfoTask(callback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list index, as set in onCreateItemContextMenu. Groups with no
        // case go to the base class, while handled groups return true even when their checks made
        // them do nothing.
        int listIndex = menuItem.getItemId();
        if (listIndex != -1) {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case 1:
                    // A ringtone-type request first needs system write-settings permission, then
                    // storage permission, then setAsRingtone. Group ids 2 and 3 take the same
                    // path.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(listIndex);
                            if (item != null) {
                                String nowPlaying = formatNowPlaying(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, new Object[]{DisplayNames.getName(this, this.lastTrackIndex)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent == null) {
                            break;
                        }
                        startActivity(shareIntent);
                    }
                    break;
                case 6:
                    // Opening the progress dialog triggers the fetch in onPrepareDialog for the
                    // stored item.
                    if (this.playlist != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null) {
                            item.type.isLive();
                            this.pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // Each pending intent gets a fresh request code from
                            // RequestCodes.next, so two of them with matching intents are not
                            // merged into one by the system.
                            int notificationId = RequestCodes.next();
                            Playlist playlistSnapshot = this.playlist;
                            String trackTitle = item.title;
                            Intent autoplayIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", listIndex);
                            autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (playlistSnapshot != null) {
                                autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlistSnapshot.id);
                            }
                            autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177934_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoplayIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);
                            }
                            // The play intent carries the playlist id, the manager's action
                            // prefix, the title and a pending intent that loads this screen's json
                            // playlist.
                            Intent loadIntent = Audio177934_PlaylistManager.createLoadIntent(this, "Audio177934_playlist.json");
                            autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayAction = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
                            if (autoplayAction != null) {
                                // Through the bound cache service the download starts with
                                // autoplay. Without it, a DOWNLOAD intent carries the same
                                // autoplay pending intent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, autoplayAction);
                                } else {
                                    Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoplayAction);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getString(R.string.Audio177934_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio177934");
                                break;
                            }
                            // Shows a toast when no pending intent was created.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(listIndex);
                        // Only cacheable, non-live items are downloaded, through the bound service
                        // when there is one and otherwise with a DOWNLOAD intent with autoplay
                        // off.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.uri);
                                break;
                            }
                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both start playing the chosen row.
                case 15:
                    playTrack(listIndex);
                    analyticsEventName();
                    getString(R.string.Audio177934_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177934");
                    break;
                case 16:
                    // Pause, and stop below, act only when the chosen row is the current track of
                    // the playlist the service is playing.
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(listIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(listIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean changed = false;
                        // For the current track the service also seeks to 0. For any other row
                        // only the stored progress is reset, and that needs the cache service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(listIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(item.uri);
                                break;
                            }
                            // Without a bound cache service the delete is sent as an intent to
                            // AudioCacheService.
                            Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onItemClick(int listIndex) {
        // Negative indices are ignored, such as RecyclerView's -1 for a row with no adapter
        // position.
        if (listIndex >= 0) {
            playTrack(listIndex);
            analyticsEventName();
            getString(R.string.Audio177934_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio177934");
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getString(R.string.Audio177934_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177934");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are delegated to it.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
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
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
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
                Playlist.ShuffleMode newMode;
                // Toggles between sequential and shuffle based on the saved mode, not on the local
                // playlist.
                if (savedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (savedRepeatMode()) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] allPermissions, int[] grantResults) {
        // The request code is the menu group id stored by requestStoragePermission. A grant
        // continues with the stored item index, and the pending ids are cleared afterwards in
        // every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, allPermissions, grantResults);
                break;
        }
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If the permission is now
        // granted and a request is pending, it moves on to the storage permission step. Otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingGroupId == -1 || this.pendingItemId == -1)) {
                    requestStoragePermission(this.pendingGroupId, this.pendingItemId);
                }
            } else {
                this.pendingGroupId = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
