/*
 * Runs an Android audio playlist screen. It builds the playlist from resource arrays, or loads it
 * through Audio177966_PlaylistManager, binds AudioService for playback and AudioCacheService for
 * per-track cache records, and mirrors playback into a seek bar, time labels, play/pause buttons
 * and shuffle/repeat indicators. Local broadcasts from the playback service and the playlist
 * manager drive most UI updates. The receivers and both bindings are set up in onStart and removed
 * in onStop. Shuffle and repeat modes live in a named preferences file and are copied onto both
 * the activity's playlist and the service's playlist. Context menu rows open track info dialogs,
 * share text, set ringtones behind permission prompts, and drive cache downloads.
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
 * Implements the list callbacks itself. onCreateItemContextMenu builds a row's menu with the
 * action as group id and the row position as item id, and onContextItemSelected dispatches on
 * those two values.
 */
public class Audio177966 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the activity. shouldShowAds asks it whether ads are enabled,
     * passing this activity and the key "none".
     */
    private static AndromoActivity.AdHelper adLoader = new AndromoActivity.AdHelper();
    /**
     * Background color of the music controls strip. It is set only by applyColors, and only when
     * that method receives a color other than -1.
     */
    private int musicControlsColor;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. It ignores every broadcast unless the
     * bound service holds this activity's playlist, so state from another screen's playback never
     * reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction();
            if (!Audio177966.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(what)) {
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a string that is not a PlaybackState
                // name, and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared. The title comes from the service, the pause
                    // button is shown and any paused-state blinking stops. The position display is
                    // rewound to 0:00 before position broadcasts arrive.
                    case Preparing:
                        if (Audio177966.this.audioService != null) {
                            Audio177966.this.setTrackTitle(Audio177966.this.audioService.getNowPlayingText());
                        }
                        Audio177966.this.updatePlayPauseButtons(true);
                        Audio177966.this.stopTimeBlink();
                        if (Audio177966.this.seekBar != null) {
                            Audio177966.this.seekBar.setProgress(0);
                        }
                        Audio177966.this.setCurrentTime("0:00");
                        break;
                    // After a stop, the title is cleared only when it is not already the no-track
                    // string, so that string stays visible.
                    case Stopped:
                        Audio177966.this.resetProgress();
                        Audio177966.this.updatePlayPauseButtons(false);
                        Audio177966.this.stopTimeBlink();
                        if (Audio177966.this.statusText != null && !Audio177966.this.statusText.equals(Audio177966.this.getString(R.string.no_track))) {
                            Audio177966.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi re-reads duration and position from the service and
                    // schedules the one-second progress loop while playing.
                    case Playing:
                        Audio177966.this.updatePlaybackUi();
                        Audio177966.this.updatePlayPauseButtons(true);
                        Audio177966.this.stopTimeBlink();
                        break;
                    // While paused, the current-time label blinks through timeBlinker until
                    // another state arrives.
                    case Paused:
                        Audio177966.this.updatePlayPauseButtons(false);
                        Audio177966.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so that rows reflect the new playback state.
                RecyclerView.Adapter adapter = Audio177966.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(what)) {
                if (Audio177966.this.seekBar != null) {
                    // The position is applied both to the bar and to the label, in the same units
                    // the bar's max was given from getDuration.
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio177966.this.seekBar.setProgress(position);
                    Audio177966.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(what)) {
                // A missing or empty text becomes the no-track string. When the service is
                // stopped, a real title replaces the label only while the label still shows the
                // no-track string or nothing. Otherwise the label is blanked, which matches the
                // Stopped branch above.
                String nowPlaying = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio177966.this.getString(R.string.no_track);
                } else if (Audio177966.this.audioService != null && Audio177966.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String shownTitle = Audio177966.this.statusText;
                    if (shownTitle != null && !shownTitle.equals(Audio177966.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Audio177966.this.setTrackTitle(nowPlaying);
            } else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(what) && "pro.holy.bible.king.james.broadcast.ERROR".equals(what)) {
                String errorDescription = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorDescription != null) {
                    Audio177966.this.setTrackTitle(errorDescription);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist, a load that found nothing starts an expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either holds no playlist or holds the same
                // playlist as the one about to be replaced. It is computed before the swap, so it
                // compares against the old playlist. Example: if the service is playing a
                // different screen's playlist, the value is false and that playback is left alone.
                boolean handToService = !(Audio177966.this.audioService == null || Audio177966.this.audioService.getPlaylist() != null && !Audio177966.this.audioService.getPlaylist().isSamePlaylist(Audio177966.this.playlist));
                // The current modes are captured before the swap and written onto the new
                // playlist. A loaded playlist therefore keeps the user's shuffle and repeat
                // settings instead of the ones it arrived with.
                Playlist.RepeatMode oldRepeatMode = Audio177966.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio177966.this.getShuffleMode();
                Playlist newPlaylist = Audio177966_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio177966.this.playlist = newPlaylist;
                    Audio177966.this.playlist.repeatMode = oldRepeatMode;
                    Audio177966.this.playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist runs after this.playlist already points at the new
                    // object. Its match check therefore compares the service's playlist with the
                    // new one and carries over the service's current index and player state.
                    Audio177966.this.syncServicePlaylist(Audio177966.this.playlist);
                    Audio177966.this.updatePlaylistView();
                    Audio177966.this.updateModeIndicators();
                    // Only a loaded playlist is saved from here. The expansion path saves on its
                    // own through SAVE_AFTER_EXPANDING in expandPlaylist.
                    Audio177966.this.savePlaylistToFile();
                    if (handToService) {
                        Audio177966.this.audioService.setPlaylist(Audio177966.this.playlist);
                        Audio177966.this.audioService.startIndex = 0;
                    }
                    Audio177966.this.updatePlaybackUi();
                    // Reconnecting to a paused session restarts the blinking time label that a
                    // fresh updatePlaybackUi would otherwise leave steady.
                    if (Audio177966.this.audioService != null && Audio177966.this.isPlayingThisPlaylist() && Audio177966.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio177966.this.startTimeBlink();
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved playlist, so one is rebuilt by expansion, and
                // the refresh spinner starts.
                Audio177966.this.expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = !(Audio177966.this.audioService == null || Audio177966.this.audioService.getPlaylist() != null && !Audio177966.this.audioService.getPlaylist().isSamePlaylist(Audio177966.this.playlist));
                Playlist.RepeatMode oldRepeatMode = Audio177966.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio177966.this.getShuffleMode();
                Playlist newPlaylist = Audio177966_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio177966.this.playlist = newPlaylist;
                    Audio177966.this.playlist.repeatMode = oldRepeatMode;
                    Audio177966.this.playlist.shuffleMode = oldShuffleMode;
                    Audio177966.this.syncServicePlaylist(Audio177966.this.playlist);
                    Audio177966.this.updatePlaylistView();
                    Audio177966.this.updateModeIndicators();
                    if (handToService) {
                        Audio177966.this.audioService.setPlaylist(Audio177966.this.playlist);
                        Audio177966.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so it never
                // keeps running after an expansion result.
                Audio177966.this.stopRefreshSpin();
            } else if (!"pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // ERROR_SAVING and ERROR_LOADING are ignored. ERROR_EXPANDING stops the
                    // spinner started by expandPlaylist. A status string that is not a
                    // PlaylistStatus name makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio177966.this.stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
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

    /**
     * Background pass started each time the cache service connects. It walks every playlist item,
     * reconciles cache records with the files on disk and with what the playback service is doing,
     * and returns Boolean true when any record changed so that onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177966 owner;

        CacheSyncTask(Audio177966 audioActivity) {
            this.owner = audioActivity;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds. The redraw is skipped
            // when the task was cancelled (onStop cancels it), when nothing changed, or when the
            // list view is gone.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                // Queued downloads are started only when NetworkUtils reports a Wi-Fi connection.
                // The check is made once per pass.
                boolean canDownload = NetworkUtils.isWifiConnected();
                if (this.owner.audioService != null) {
                    // When the service holds another playlist, the current track is taken as
                    // AudioItem.empty(), so isCurrentTrack is decided against that empty item.
                    boolean playingThisPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    // The loop also checks isCancelled, so a cancel from onStop ends the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (this.owner.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                // A record marked local stays local only while its file is still
                                // present; otherwise it is downgraded to non-local.
                                if (cacheItem.downloaded) {
                                    if (!this.owner.cachedFileExists(url)) {
                                        this.owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.owner.cachedFileExists(url)) {
                                        this.owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are handed to downloadFile only on Wi-Fi, and only
                                // when cacheable and not live. A PLAYING or STREAMING mark on any
                                // track that is not the service's current track of this playlist
                                // is reset to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while audio
                            // runs, and PAUSED while paused. This runs whether or not the item had
                            // a cache record.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the downloaded-flag reconciliation
                    // runs. No downloads start and no playback marks change.
                    int count2 = this.owner.playlist.size();
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem audioItem2 = this.owner.playlist.getItem(i2);
                        if (audioItem2 != null) {
                            String url2 = audioItem2.uri;
                            if (this.owner.audioCacheService.hasEntry(url2)) {
                                CacheItem cacheItem2 = this.owner.audioCacheService.getItem(url2);
                                if (cacheItem2.downloaded) {
                                    if (this.owner.cachedFileExists(url2)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemDownloaded(url2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.owner.cachedFileExists(url2)) {
                                        this.owner.audioCacheService.setItemDownloaded(url2, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    /**
     * File name given to the playlist manager for every load and save request in this class.
     */
    private static final String AUDIO_FILES_FILENAME = "Audio177966_playlist.json";
    /**
     * Key placed on each PlaylistExpander this activity builds.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio177966/playlist_513723_552196_177966";
    /**
     * The activity's playlist. After onServiceConnected it may be the same object the service
     * holds, so changes to one are then seen by the other.
     */
    private Playlist playlist;
    /**
     * When true, the next chance to play, either onServiceConnected or updatePlaylistView with a
     * bound service, starts track 0 and clears it. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the track resources describe an expandable playlist. It decides in onCreate between
     * a manager load and a direct build, gates saving in onStop and AdManager.resume in onRestart,
     * and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. Without it, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a spin requested before the menu existed. onCreateOptionsMenu starts the spin once
     * refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Last text passed to setTrackTitle. Several branches compare it with the no-track string to
     * decide whether a title may be overwritten, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so rapid mode changes replace the text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * True while the track info dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed once by onServiceConnected or updatePlaylistView, whichever can play first.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * Starting value used until applyThemeColors finds a toolbar theme or is given an explicit
     * color. indicatorColor follows the same rule.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177966_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adLoader.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A normalColor of -1 leaves the controls background unchanged. pressedColor always goes to
     * applyThemeColors, where -1 means derive the control color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int normalColor, int pressedColor) {
        if (normalColor != -1) {
            this.musicControlsColor = normalColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyThemeColors(pressedColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Forces the label visible after stopping, because the blinker may have stopped on a tick that
     * left it invisible.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is active and the
     * service holds this playlist, so a different playlist playing still shows play here. The
     * buttons are looked up lazily if the fields are empty.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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
     * Request codes for requestPermissions, also stored as pendingRequestType.
     * WRITE_SETTINGS_REQUEST_CODE identifies the system settings screen result in
     * onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Gate the context menu entries and their handlers. With the ringtone, notification and alarm
     * flags false, those entries are never added and their handlers do nothing; share is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAction = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean currentTimeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so the runnables posted
     * to it can remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private PlayerType streamMode = PlayerType.STREAM;

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows,
     * reapplied in onPrepareDialog and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Texts for the info dialog sections. onPrepareDialog hides a section whose text is null or
     * empty, and every field is saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Item whose info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown and
     * read by onPrepareDialog to start the fetch. It is saved in the instance state, and onCreate
     * counts a restored value as track info being active.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Compared by isNewLastBadHtml. It is restored from and saved to the instance state under
     * LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;

    /**
     * True when the string is non-null and differs from lastBadHtml. While lastBadHtml is null,
     * any non-null string counts as new.
     */
    private boolean isNewLastBadHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(this.lastBadHtml);
    }

    /**
     * Called from the fetch callbacks. It clears the pending fetch at once. Then, on the handler,
     * it closes the progress dialog, fills the info fields, scrolls to the top, marks the dialog
     * as showing, shows it and logs whether the item's uri differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio177966.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    Audio177966.this.setTrackInfo(audioItem, metadata);
                    Audio177966.this.trackInfoScrollY = 0;
                    Audio177966.this.showingTrackInfo = true;
                    Audio177966.this.showDialog(TRACK_INFO_DIALOG);
                    Analytics.logEvent("Audio", "Show Track Info", Audio177966.this.isNewLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio177966.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio177966.this.showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch. The task is cancelled with
                // interruption, the pending item is cleared and the dialog is removed so the next
                // request builds it fresh. Nothing happens when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio177966.this.trackInfoTask != null) {
                            Audio177966.this.trackInfoTask.cancel(true);
                            Audio177966.this.trackInfoTask = null;
                            Audio177966.this.pendingTrackItem = null;
                            Audio177966.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled when the dialog is not marked as showing or its view was never
            // inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the no-title string instead of hiding the
                    // row, unlike the optional sections below.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                // Each optional section follows the same rule. A null or empty text hides its
                // heading, line and text view; otherwise all three are shown with the text. The
                // later sections repeat this pattern.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is reapplied only when a description is shown.
                        // It is posted so that it runs after layout has measured the new text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio177966.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
            return;
        }
        if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live items query the stream with StreamInfoTask, unless their uri equals
                // lastBadHtml. In that case the info dialog opens at once with empty stream
                // metadata.
                if (audioItem.type.isLive()) {
                    if (isNewLastBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamMetadata metadata) {
                                Audio177966.this.showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // The file-based callback hands the metadata to Audio177966TrackInfoListener,
                // built with this activity and the item.
                TrackInfoListener fileCallback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackMetadata metadata) {
                        new Audio177966TrackInfoListener(Audio177966.this, audioItem).onTrackInfo(metadata);
                    }
                };
                // Asset items are opened from the app's assets, under the playlist folder when it
                // is non-empty. Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with
                // a null or empty folder the uri is used as it is.
                if (audioItem.isAsset()) {
                    TrackInfoTask assetTask = new TrackInfoTask(fileCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folderPath = this.playlist != null ? this.playlist.folder : null;
                        String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio177966.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every item that is neither live nor an asset is fetched by its uri.
                TrackInfoTask urlTask = new TrackInfoTask(fileCallback);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the progress dialog is removed and the case is logged to
            // Analytics.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio177966.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as the title, then the non-empty album, artist and year in parentheses,
     * comma-separated, then the uri when shareable, all wrapped in listening_to. Example: title
     * "Intro", no album, artist "Reader", year "2001" gives "Intro (Reader, 2001)". Without a
     * title the uri alone is used, and a null item passes an empty string.
     */
    private String getTrackDescription(AudioItem item) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                trackDescription = title;
                if (item.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * LIST_INDEX and the player state and current track keys are written by savePlaylistState into
     * the activity's own preferences. The two mode keys live in the named file returned by
     * getSettingsPrefs.
     */
    private static final String LIST_INDEX_PREFS_NAME = "listIndex";
    private static final String PLAYER_STATE_PREFS_NAME = "playerState";
    private static final String CURRENT_TRACK_PREFS_NAME = "currentTrack";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Modes are kept in this named file, not in getPreferences, so any code opening the same name
     * reads the same modes.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF when the key is absent. valueOf never returns null,
     * so the playlist, service and OFF fallbacks are reached only when no preferences object is
     * returned. A stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences p = getSettingsPrefs();
        if (p != null) {
            result = Playlist.RepeatMode.valueOf(p.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences p = getSettingsPrefs();
        if (p != null) {
            result = Playlist.ShuffleMode.valueOf(p.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. Turning shuffle
     * on reshuffles the local one, and the service's one only when its order differs from the
     * local order or there is no local playlist. When both fields point at one object, the orders
     * already match after the first shuffle, so it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored with commit, a synchronous write, so later reads of getShuffleMode in
        // this activity see the new value.
        SharedPreferences p = getSettingsPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode instead of an edit of the
     * service's playlist object. It is then stored and shown like shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences p = getSettingsPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_PREF, repeatMode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both indicators are read back from preferences, so they show the stored modes even before a
     * playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and save it to AUDIO_FILES_FILENAME afterwards. An expander with the cache key,
     * current modes and owner class is set as the manager's current playlist before the request is
     * sent. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177966_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_CACHE_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177966_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177966_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177966_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177966_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177966_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", AUDIO_FILES_FILENAME);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding again while a bind is in flight. It is cleared in onStop after
     * unbinding, and playTrack sets it when it binds.
     */
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio177966.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio177966.this.serviceBound = true;
            Audio177966.this.updatePlaybackUi();
            if (Audio177966.this.audioService != null && Audio177966.this.isPlayingThisPlaylist() && Audio177966.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio177966.this.startTimeBlink();
            }
            if (Audio177966.this.playlist != null && Audio177966.this.audioService != null) {
                Playlist servicePlaylist = Audio177966.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio177966.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio177966.this.playlist = servicePlaylist;
                        Audio177966.this.audioService.startIndex = 0;
                        Audio177966.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio177966.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio177966.this.audioService.setPlaylist(Audio177966.this.playlist);
                    Audio177966.this.audioService.startIndex = 0;
                    Audio177966.this.audioService.setAutoPlay(false);
                }
                // A pending auto-play track takes priority over refreshPending. Both are cleared
                // so the play happens once per launch.
                if (Audio177966.this.autoPlayTrack >= 0) {
                    Audio177966.this.playTrack(Audio177966.this.autoPlayTrack);
                    Audio177966.this.autoPlayTrack = -1;
                    Audio177966.this.refreshPending = false;
                } else if (Audio177966.this.refreshPending) {
                    Audio177966.this.playTrack(0);
                    Audio177966.this.refreshPending = false;
                }
            }
            Audio177966.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio177966.this.serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private CacheRequest pendingAction;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio177966.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio177966.this.cacheBound = true;
            Audio177966.this.audioCacheService.switchTo("audio_cache.dat");
            Audio177966.this.audioCacheService.loadAndMerge("Audio177966_cache.dat");
            Audio177966.this.cacheTask = new CacheSyncTask(Audio177966.this);
            Audio177966.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio177966.this.cacheBound = false;
            Audio177966.this.pendingAction = null;
        }
    };

    /**
     * False without a cache service or for a null or empty path. Otherwise it checks the file at
     * the path the cache service maps the url to.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * The label is looked up lazily because onStop does not keep views alive across restarts for
     * all fields.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Rewinds the bar and the label to zero without touching the service.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the local current index first. If the adapter has an item at that index and the service
     * reference exists, the service gets this playlist and its play action with the index. A
     * service that is no longer bound is bound again so onServiceConnected refreshes the UI;
     * otherwise the UI refreshes now. trackTitleView is dropped so setTrackTitle looks it up
     * afresh.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(play);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(play, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go through
     * the service only while it holds this playlist. Otherwise they move the local index and
     * redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    play.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getEventName();
                    getString(R.string.Audio177966_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177966");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * Means the service holds this playlist, not that audio is playing. A paused or stopped
     * service that holds it still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the text is kept for saving and for
     * later comparisons.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Re-reads the seek bar each call because onStop nulls it. With no service, or another
     * playlist in it, everything resets to zero and the no-track title, and the list redraws.
     * Otherwise the bar range becomes the duration, position and total come from the service with
     * -1 shown as 0:00, and the progress loop is scheduled while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // A title already shown, such as an error message set by the ERROR broadcast, is
                // kept. The service text replaces only a missing or no-track title.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);
                int length = this.audioService.getDuration();
                setTotalTime(length != -1 ? TimeFormat.format(length) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek the service. The setProgress calls from broadcasts and
                    // from the progress loop report fromUser false, so they never feed back into
                    // seekTo.
                    if (fromUser && Audio177966.this.audioService != null) {
                        if (Audio177966.this.isPlayingThisPlaylist()) {
                            Audio177966.this.audioService.seekTo(progress);
                        }
                        Audio177966.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio177966.this.currentTimeView != null) {
                // currentTimeVisible starts false, so the first tick hides the label and the next
                // shows it, flipping after every tick.
                if (Audio177966.this.currentTimeVisible) {
                    Audio177966.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio177966.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio177966.this.currentTimeVisible = !Audio177966.this.currentTimeVisible;
            }
        }
    });
    /**
     * Polls the service about once a second. It reschedules itself only while isPlaying is true,
     * so a pause or stop ends the loop, and a null seekBar after onStop ends it as well. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio177966.this.audioService != null) {
                if (Audio177966.this.seekBar != null) {
                    int position = Audio177966.this.audioService.getPosition();
                    if (position != -1) {
                        Audio177966.this.seekBar.setProgress(position);
                        Audio177966.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio177966.this.seekBar.setProgress(position);
                        Audio177966.this.setCurrentTime("0:00");
                    }
                    if (Audio177966.this.audioService.isPlaying()) {
                        Audio177966.this.seekBar.postDelayed(Audio177966.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Index passed to DisplayNames.getName when share text ends up empty.
     */
    int playingIndex = -1;
    /**
     * Remember which sound type and row a permission prompt belongs to while the settings screen
     * or permission dialog is open. -1 means nothing is pending, and every outcome path resets
     * both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoActive;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177966_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's root with its own declared id, so later lookups
            // by id find it under that id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that row changes do not resize the RecyclerView, which lets it skip a layout
        // pass when notifyDataSetChanged runs.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A restored pending item means the progress dialog was open, so it counts as track
            // info being active for the maxAge choice below.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed to the view at once, so a recreated screen does not
            // flash the no-track string.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is honoured only on a fresh start. A recreation after rotation passes
            // a saved state and does not replay the track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (!Audio177966_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177966_track_types, R.array.Audio177966_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // maxAge is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, normally, and 0 when a
                // track info dialog was open or being fetched.
                long maxAge = !this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177966.PlaylistManager.action.LOAD", null, this, Audio177966_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", AUDIO_FILES_FILENAME);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_CACHE_KEY;
                // A non-expandable playlist is built directly from the resource arrays, with the
                // stored modes, and shown without any manager round trip.
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio177966_track_files, R.array.Audio177966_track_titles, R.array.Audio177966_track_descriptions, R.array.Audio177966_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed. After
            // recreation the saved value is kept, and the spinner resumes if an expansion is in
            // progress.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177966_track_types, R.array.Audio177966_track_files);
            }
            if (Audio177966_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * An actionBarColor of -1 takes the toolbar theme's primary text color as the control color,
     * and any other value is used directly. Indicators then get the theme's secondary text color
     * derived from that control color. Without a toolbar theme attribute, the fields keep their
     * previous values.
     */
    private void applyThemeColors(int actionBarColor) {
        if (actionBarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actionBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = actionBarColor;
            }
        } else {
            this.controlColor = actionBarColor;
        }
        this.indicatorColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.controlColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.controlColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist, not through the intent,
     * which carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177966.PlaylistManager.action.SAVE", null, this, Audio177966_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", AUDIO_FILES_FILENAME);
        Audio177966_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service, keeping the service's place in it. If the service's
     * playlist neither matches this.playlist nor is the same playlist, the service is left
     * untouched. Example: the service index is 4 but newPlaylist's item 4 is not the service's
     * current item, so the item is found by identity, then by uri, at 5, and setCurrentIndex(5)
     * runs.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so its rows match what is
                // actually playing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards swaps the playlist into it, then scrolls to the row
     * saved by savePlaylistState. With a bound service, it then plays autoPlayTrack, or track 0
     * when refreshPending is set.
     */
    private void updatePlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177966));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int first = p.getInt(LIST_INDEX_PREFS_NAME, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(first);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // Paused on this playlist, nothing is played, and autoPlayTrack is consumed either
                // way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.refreshPending) {
                    return;
                }
                boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then offers the system write-settings screen for this package. The
     * result returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        goToSettings.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        Audio177966.this.startActivityForResult(goToSettings, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio177966.this.pendingRequestType = -1;
                        Audio177966.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio177966.this.pendingRequestType = -1;
                Audio177966.this.pendingPosition = -1;
            }
        });
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the sound is set at once. Otherwise a rationale
     * dialog is shown when the platform asks for one, or the permission is requested directly. The
     * request code is the pending type, so onRequestPermissionsResult knows which sound type to
     * set.
     */
    private void requestRingtonePermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177966.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177966.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio177966.this.pendingRequestType = -1;
                                Audio177966.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio177966.this.pendingRequestType = -1;
                        Audio177966.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        switch (requestType) {
            case RINGTONE_REQUEST_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Before API 23 no separate grant exists for system settings, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
     * without a cellular radio, counts as none.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingPosition != -1) {
                    requestRingtonePermission(this.pendingRequestType, this.pendingPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, item not live, and a
     * phone radio for TYPE_RINGTONE. The first check that fails shows a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        AudioItem selectedItem;
        Intent intent;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                selectedItem = null;
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    id = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    id = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            id = R.string.alarm_sound;
        }
        return getString(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
        } else if (itemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio177966_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio177966");
            Analytics.logEvent("Audio", "Refresh", null);
            success = true;
        } else if (itemId == R.id.share) {
            // Share text comes first from the service's now-playing text plus a shareable uri.
            // Without a service track it describes the playlist's current item. If both yield
            // nothing, it uses the display name for playingIndex.
            String desc = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String playerText = this.audioService.getNowPlayingText();
                if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, playerText);
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + audioItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                desc = getTrackDescription(this.playlist.getCurrentItem());
            }
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, DisplayNames.getName(this, this.playingIndex));
            }
            Intent share = new Intent("android.intent.action.SEND");
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TEXT", desc);
            startActivity(share);
            success = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            success = true;
        }
        if (success) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and, with a playlist,
     * its player state and current index. updatePlaylistView reads the row back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFS_NAME, first);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE_PREFS_NAME, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFS_NAME, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAction) {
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleModeId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    repeatModeId = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    repeatModeId = R.id.repeat_mode_all;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
        }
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

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its sync task starts once it is connected.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177966.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio177966_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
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
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopTimeBlink();
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With the menu built, expands the refresh item's action view. Otherwise it records the
     * request in refreshSpinning, and onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getString(R.string.Audio177966_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177966");
    }

    /**
     * With real stream metadata, the song title is added two line breaks below the item title. The
     * shoutcast section then lists online or offline (nonzero status means online), current and
     * unique, peak and max listeners, and bitrate. Artist, album and year are always cleared here,
     * so those sections stay hidden; the description comes from the item.
     */
    private void setTrackInfo(AudioItem trackItem, StreamMetadata streamMetadata) {
        String shoutcastString;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackItem.title + newLine + newLine + streamMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = trackItem.title;
            }
            shoutcastString = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.bitrate)});
        } else {
            this.trackInfoTitle = trackItem.title;
            shoutcastString = "";
        }
        this.trackInfoShoutcast = shoutcastString;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    private void logPlayEvent() {
        getEventName();
        getString(R.string.Audio177966_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177966");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Sound actions first make sure system settings can be written, then go through the
            // storage permission step. The row is remembered across both prompts.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String desc = getTrackDescription(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, new Object[]{DisplayNames.getName(this, this.playingIndex)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", desc);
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
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The fetch itself starts in onPrepareDialog, which reads pendingTrackItem
                        // when the progress dialog is shown.
                        this.pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Downloads the track and plays it when finished. The cache service gets a
            // PendingIntent for AudioService with the track index, playlist id, manager prefix and
            // title, plus a nested PendingIntent that reloads the playlist from
            // AUDIO_FILES_FILENAME. Fresh codes from RequestCodes.next keep each PendingIntent
            // separate, since intents that differ only in extras share a PendingIntent when the
            // code matches.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177966_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177966_PlaylistManager.createLoadIntent(this, AUDIO_FILES_FILENAME);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise an
                            // equivalent DOWNLOAD intent with autoplay set starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logPlayEvent();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only, no playback afterwards. It goes straight to a bound cache service, or
            // through a DOWNLOAD intent with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service. Without one, the tap is consumed with no
                // effect.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                logPlayEvent();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so a long-press on another row never interrupts playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets progress to zero. The service seeks to 0 only when the row is the loaded
            // track, and the cached progress record is cleared whenever the cache service is
            // bound. The list redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when the cache service is not bound.
                if (this.playlist != null) {
                    AudioItem itemToDelete = this.playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(itemToDelete.uri);
                            return true;
                        }
                        intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", itemToDelete.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A null or empty message shows nothing. Otherwise the single shared toast gets the new text
     * and is shown again.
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
     * SEQUENTIAL draws the shuffle icon in indicatorColor and SHUFFLE in controlColor. The image
     * is replaced only for SEQUENTIAL and for any other mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in controlColor, the filter applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
