/*
 * Shows one audio playlist as a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents through
 * startService. The service reports its state back through local broadcasts, which
 * AudioServiceReceiver turns into title, time, seek bar and button updates. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Audio177940_PlaylistManager
 * service, whose result arrives by broadcast and is fetched through its static getLastPlaylist. A
 * second bound service, AudioCacheService, downloads tracks, and once it is bound, CacheSyncTask
 * reconciles its entries with files on disk and with the current playback state. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so every service
 * reference is null-checked before use.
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
 * Is the click listener for every transport and mode button, and receives row taps and
 * context-menu requests from PlaylistAdapter. Service-backed state such as audioService and
 * cacheService exists only between onStart and onStop, and even then only after the matching
 * ServiceConnection callback has run.
 */
public class Audio177940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one ad helper. shouldShowAds asks it
     * whether ads are enabled for the "none" placement.
     */
    private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();
    /**
     * The trackInfo fields hold the contents of the track-info dialog (id 2). setTrackInfo fills
     * them, onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and
     * onCreate carry them across recreation so an open dialog reappears with the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog (id 3) is up,
     * and it is saved under "GettingTrackInfo". When onCreate finds it in the bundle, it treats
     * track info as pending and asks for a fresh playlist load with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task now running. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result or error is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed. isDifferentFromLastBad compares
     * against it so the same stream is not queried again, and the value survives recreation under
     * "LastBad7Html". volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * Passed to DisplayNames.getName to build the fallback share text when no track text could be
     * produced.
     */
    int trackIndex = -1;
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, even if the title view was not found. Several handlers
     * compare it with the no_track string before overwriting the title, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    private Playlist playlist;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Sound request waiting for a permission answer: the type is 1 for ringtone, 2 for
     * notification or 3 for alarm, and the track is a playlist index. -1 in either field means
     * nothing is pending. Every dialog path that ends without a grant resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors during onCreate whenever the toolbar theme attribute
     * resolves to a non-zero resource. secondaryColor is then derived from it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested stops onStart and
     * playTrack from issuing a second bindService while a bind is still pending. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. As initialised, the ringtone,
     * notification and alarm entries are not added by onCreateItemContextMenu, while sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is needed, and null otherwise.
     * The spinner helpers expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    /**
     * Flipped on each tick of timeBlinker to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread. Dialog
     * changes that follow a track-info lookup are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start, with -1
     * meaning none. It is consumed once, either in onServiceConnected or in refreshPlaylistView,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started as soon as both the service and the playlist are available.
     * onCreate starts it at false.
     */
    private boolean pendingPlayFirst;
    /**
     * playlistExpandable decides whether the playlist comes from the manager service, which needs
     * a refresh action and spinner, or from resources. startProgressWhenReady records a spinner
     * request made before the refresh menu item existed. needRefreshAction keeps or removes the
     * refresh menu entry.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheRequest cacheRequest;
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs when AudioService binds. It adopts or hands over the playlist, starts any deferred
     * auto-play, and refreshes the controls and mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes back through ServiceBinder's serviceRef, and the reference can
            // give null, which is why the steps below check audioService before using it.
            Audio177940.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio177940.this.serviceBound = true;
            // Runs before the playlist handover, so the controls reflect whatever the service is
            // already doing when the activity reconnects.
            Audio177940.this.updatePlaybackUi();

            // If the service already holds this playlist and is paused, the elapsed time starts
            // blinking again, because onStop stopped the blink.
            if (Audio177940.this.audioService != null && Audio177940.this.isPlayingCurrentPlaylist() && Audio177940.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio177940.this.startTimeBlink();
            }

            // Handover rules. If the service holds a non-empty playlist that isSamePlaylist
            // matches, the activity adopts the service's instance and keeps its current index and
            // state. If the service holds nothing or an empty list, it receives the activity's
            // playlist. A different non-empty service playlist is left alone.
            if (Audio177940.this.playlist != null && Audio177940.this.audioService != null) {
                Playlist playlist = Audio177940.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio177940.this.playlist.isSamePlaylist(playlist)) {
                        Audio177940.this.playlist = playlist;
                        // startIndex 0 and auto-play off make the handover itself start nothing;
                        // only the explicit playTrack calls below begin playback.
                        Audio177940.this.audioService.startIndex = 0;
                        Audio177940.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio177940.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio177940.this.audioService.setPlaylist(Audio177940.this.playlist);
                    Audio177940.this.audioService.startIndex = 0;
                    Audio177940.this.audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over pendingPlayFirst. Both are cleared
                // afterwards so a later reconnect does not start playback again.
                if (Audio177940.this.autoPlayTrack >= 0) {
                    Audio177940.this.playTrack(Audio177940.this.autoPlayTrack);
                    Audio177940.this.autoPlayTrack = -1;
                    Audio177940.this.pendingPlayFirst = false;
                } else if (Audio177940.this.pendingPlayFirst) {
                    Audio177940.this.playTrack(0);
                    Audio177940.this.pendingPlayFirst = false;
                }
            }

            Audio177940.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            Audio177940.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, it is switched to the shared cache file and the activity's own
     * cache file is merged into it. CacheSyncTask starts only after both calls and after
     * cacheService is set, because its background loop reads activity.cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio177940.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio177940.this.cacheBound = true;
            Audio177940.this.cacheService.switchTo("audio_cache.dat");
            Audio177940.this.cacheService.loadAndMerge("Audio177940_cache.dat");
            Audio177940.this.cacheSyncTask = new CacheSyncTask();
            Audio177940.this.cacheSyncTask.activity = Audio177940.this;
            Audio177940.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheRequest together with the flag leaves no request tied to a service
            // that is gone.
            Audio177940.this.cacheBound = false;
            Audio177940.this.cacheRequest = null;
        }
    };

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177940_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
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
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. resultCode is ignored and canWriteSettings is asked directly. If the
     * grant now exists, the pending sound request continues into the storage-permission check;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    checkPermissionAndSetSound(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The repeat and shuffle buttons cycle modes, next and previous move within the service's
     * playlist or within the local one, and play, pause and stop become service action intents.
     * Actions that need the service do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        Playlist.RepeatMode mode;
        if (view != null) {
            switch (view.getId()) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step persists
                // the mode and shows a toast.
                case R.id.indicator_repeat:
                    mode = getRepeatMode();
                    switch (mode) {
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
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // While the service holds this playlist, "next" is sent to the service. Otherwise
                // only the local playlist advances, with reason MANUAL, and the list is redrawn so
                // the highlighted row moves. Without any playlist the user gets a toast.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // The activity's playlist is always handed to the service first, so a play press
                // takes over from any other playlist. Playback starts at the playlist's current
                // index, or 0 when there is no playlist, with player type 0.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventPrefix();
                        getString(R.string.Audio177940_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177940");
                        return;
                    }
                    return;
                // Mirrors the "next" branch, using the service's previous action or
                // Playlist.previous().
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the track index, as added in
     * onCreateItemContextMenu. An item id of -1 goes to the superclass. Groups 1 to 19 that are
     * handled here end by returning true even when their preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. If
            // WRITE_SETTINGS is already granted, the flow goes straight to the storage-permission
            // check; otherwise an explanation dialog leads to the system settings screen and
            // resumes in onActivityResult.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Builds a plain-text SEND intent with the "listening to" line for the chosen track.
            // When the built text is empty, it uses the display-name fallback. A missing playlist
            // or item shows a toast and starts no activity.
            case 4:
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            String string;
                            if (text.length() == 0) {
                                string = getString(R.string.listening_to, DisplayNames.getName(this, this.trackIndex));
                            } else {
                                string = text;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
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
            // trackInfoItem must be set before showDialog(3), because onPrepareDialog for the
            // progress dialog reads it to decide which lookup to start.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for a cacheable, non-live track. The service play intent, with
            // track index, playlist id, manager prefix, optional title and a pending reload of the
            // playlist file, is wrapped in a PendingIntent and handed to the cache download. If
            // the cache service is not bound, the same request goes as a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String description = audioItem.title;
                        intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177940_PlaylistManager.getActionPrefix());
                        if (description != null && !description.isEmpty()) {
                            intent.putExtra("pro.holy.bible.king.james.extra.TITLE", description);
                        }
                        Intent loadIntent = Audio177940_PlaylistManager.createLoadIntent(this, "Audio177940_playlist.json");
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntent matching ignores extras, and with flags 0 an existing
                        // match is returned unchanged, so a shared code could reuse an earlier
                        // track's extras.
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio177940_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio177940");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only. The bound cache service is used when present; otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent. Live or non-cacheable items are ignored.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getString(R.string.Audio177940_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177940");
                return true;
            // Pause and stop (group 17 below) act only when the service holds this same playlist
            // and the chosen row is its current index, so a menu on another row cannot pause the
            // playing track.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart. If the row is the service's current track, playback seeks to 0 and the
            // cached progress resets. For any other row, only the stored progress resets, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updateList = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        updateList = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters. The controls are inflated and wired first, the RecyclerView needs its layout
     * manager before refreshPlaylistView can scroll it, saved state must be read before the
     * playlist load decides its max age, and the playlist is then built or requested.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177940_activity_title);
        // setInflatedId(View.NO_ID) makes the inflated controls keep the id given in their own
        // layout. If inflate returns null, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often. Every control forwards clicks to onClick.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // trackInfoPending is true if the info dialog was open or a lookup was running when the
        // state was saved. The restored status text is pushed to the title view at once.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity, for
        // example on rotation, does not restart playback.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlayFirst = false;
        // When the manager is already loading, no second load is started and the result arrives
        // later as a broadcast. Expandability is computed only on a fresh create, since the bundle
        // already holds it otherwise, and the spinner shows while an expansion runs.
        if (Audio177940_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177940_track_types, R.array.Audio177940_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio177940_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is requested from the manager's saved JSON file. A fixed
            // playlist is built synchronously from the resource arrays with the stored shuffle and
            // repeat modes and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177940_track_types, R.array.Audio177940_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.needRefreshAction = true;
                // Max age is given in milliseconds: 86400000 ms is 24 hours, so a saved file up to
                // a day old is accepted. When track info is open or pending, 0 is passed instead.
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                Intent load = new Intent("pro.holy.bible.king.james.Audio177940.PlaylistManager.action.LOAD", null, this, Audio177940_PlaylistManager.class);
                load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177940_playlist.json");
                load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177940/playlist_513723_552196_177940";
                expander = expander.fromResources(this, R.array.Audio177940_track_files, R.array.Audio177940_track_titles, R.array.Audio177940_track_descriptions, R.array.Audio177940_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme's primary text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate "getting track info"
     * progress. Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int id) {
                        Audio177940.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio177940.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and forgets the item.
                        // removeDialog(3) discards the managed dialog instead of only hiding it.
                        if (Audio177940.this.trackInfoTask != null) {
                            Audio177940.this.trackInfoTask.cancel(true);
                            Audio177940.this.trackInfoTask = null;
                            Audio177940.this.trackInfoItem = null;
                            Audio177940.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share entry is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (this.shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If a spinner was requested before this menu existed, it is started now that
        // refreshMenuItem is available.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so it does not call back into a destroyed activity.
        // audioService is released here rather than in onServiceDisconnected.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Items left with success false, including the two shuffle entries
     * after they have changed the mode, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean success;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // The list position is saved before expanding so the refreshed list can scroll back to
            // the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio177940_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177940");
                Analytics.logEvent("Audio", "Refresh", null);
                success = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            // Share text prefers the service's now-playing text unless it is the no_track
            // placeholder, then appends the current item's uri when it is shareable. With no
            // service track it falls back to the playlist's current item, and to the display name
            // when everything is empty.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DisplayNames.getName(this, this.trackIndex));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(share);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                success = true;
                break;
            default:
                success = false;
                break;
        }
        if (!success) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so refreshPlaylistView
     * can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 gets its views filled from the trackInfo fields. Dialog 3 starts the metadata
     * lookup for trackInfoItem, or posts an error toast when no item is set.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // The artist, album, year, stream and description sections follow one rule: an empty
            // or null value hides its heading, divider and text, and a value shows all three. A
            // missing title shows the track_has_no_title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post so it runs after the
                        // dialog has been laid out; scrolling earlier would have no content height
                        // to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio177940.this.trackInfoScrollY);
                                }
                            });
                        }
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
        } else if (dialogId == 3) {
            // Live streams are queried with StreamInfoTask, unless the uri equals lastBadHtml, in
            // which case the dialog opens at once with empty metadata. Other items go through
            // TrackInfoTask, using an asset file descriptor for assets and the uri otherwise.
            final AudioItem trackItem = this.trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        this.trackInfoItem = trackItem;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamMetadata streamMetadata) {
                                Audio177940.this.showTrackInfo(trackItem, streamMetadata);
                            }

                            public final void onTrackInfoError(String error) {
                                // Remember the failing stream so it is not queried again
                                Audio177940.this.lastBadHtml = trackItem.uri;
                                Audio177940.this.showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = trackItem;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackMetadata streamMetadata) {
                        // Audio177940TrackInfoListener receives the metadata and handles it from
                        // there.
                        trackInfoItem = null;
                        new Audio177940TrackInfoListener(Audio177940.this, trackItem).onTrackInfo(streamMetadata);
                    }

                    // Errors clear the task and item, then close the progress dialog and show a
                    // toast through the handler.
                    public final void onTrackInfoError(String error) {
                        Audio177940.this.trackInfoTask = null;
                        Audio177940.this.trackInfoItem = null;
                        if (Audio177940.this.handler != null) {
                            Audio177940.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio177940.this.removeDialog(3);
                                    Toast.makeText(Audio177940.this, R.string.error_unable_to_get_audio_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // An asset path is prefixed with the playlist folder when one is set. For example,
                // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (trackItem.isAsset()) {
                    TrackInfoTask assetInfoTask = new TrackInfoTask(fileListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // AssetManager.openFd throws an IOException when the asset is missing or
                        // stored compressed, which leads to the error path below.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio177940.this.removeDialog(3);
                                    Toast.makeText(Audio177940.this, R.string.error_unable_to_get_audio_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoTask streamInfoTask = new TrackInfoTask(fileListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{trackItem.uri});
                return;
            }
            // No item to look up, so the progress dialog is removed and an error is shown and
            // logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio177940.this.removeDialog(3);
                        Toast.makeText(Audio177940.this, R.string.error_audio_track_info_item_null, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens. Repeat defaults to the "off" entry for any unmatched mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem checkableItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = repeatModeSubMenu.findItem(itemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types 1 to 3 that checkPermissionAndSetSound passed to
     * requestPermissions. They map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. The pending fields are cleared afterwards whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only when the playlist is expandable.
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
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
     * Binds the cache service and the audio service (with a START intent, player type 0) and
     * registers the three local receivers. Each step is guarded so it runs only if onStop has
     * undone it, which stops double binds and double registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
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
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Tears down in this order: unbind the cache service, save an expandable playlist unless a
     * save is already running, cancel the sync task, unbind the audio service, unregister all
     * receivers, and stop the blink and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind the cache service
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playlistExpandable && !Audio177940_PlaylistManager.isSaving(this)) {
            savePlaylist();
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
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these cached views makes the next updatePlaybackUi look them up again and
        // refresh the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopTimeBlink();
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes, such as a row without a valid position, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getString(R.string.Audio177940_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177940");
    }

    /**
     * Menu entries use group ids 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and 4
     * (share), with the track index as item id, which onContextItemSelected decodes. The ringtone
     * entry also needs a phone service. Invalid indexes get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        // A primary color of -1 leaves the controls background unchanged; the secondary color is
        // always passed on to applyThemeColors.
        if (primaryColor != -1) {
            this.controlsColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * WRITE_SETTINGS is a special grant from API 23 (M) on. Older versions need no runtime grant,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, the action view expands at once and the pending flag clears. If
     * it does not exist yet, startProgressWhenReady is set and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        boolean refreshActionReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshActionReady = false;
        } else {
            refreshActionReady = true;
        }
        this.startProgressWhenReady = refreshActionReady;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * When the service is missing or holds another playlist, the controls reset to "0:00" and the
     * no_track title and the list is redrawn. Otherwise the seek bar is sized to the duration,
     * positions of -1 are shown as "0:00", and progress polling starts while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when none is shown or it is the
                // no_track placeholder, so an error message or other status text set earlier
                // stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentTime = this.audioService.getPosition();
                if (currentTime != -1) {
                    this.seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormat.format(currentTime));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = this.audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormat.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Dragging the seek bar seeks only while the service holds this playlist, but the
            // elapsed-time text follows the thumb in any case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio177940.this.audioService != null) {
                        if (Audio177940.this.isPlayingCurrentPlaylist()) {
                            Audio177940.this.audioService.seekTo(progress);
                        }
                        Audio177940.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The playlist is passed through Audio177940_PlaylistManager.setLastPlaylist, not through the
     * intent. The SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177940.PlaylistManager.action.SAVE", null, this, Audio177940_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177940_playlist.json");
        Audio177940_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Runs once per second while the service reports it is playing, and reschedules itself only
     * then. A pause, or a null seekBar after onStop, ends the chain until updatePlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(Audio177940.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Makes the elapsed time blink while playback is paused
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * The view is made visible again so a blink stopped in its invisible phase does not leave the
     * time hidden. Nothing happens before the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies the current blink phase and then flips it, so the elapsed time alternates
     * between visible and invisible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * -1 means resolve the accent from the toolbar theme's primary text color. The secondary color
     * is derived from the accent through the same theme. Transport buttons and time texts use the
     * accent, while the shuffle and repeat indicators start with the secondary color until a mode
     * update recolors them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int menuThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (menuThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, menuThemeId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.secondaryColor = this.accentColor;
        int menuThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (menuThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, menuThemeId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A null url counts as not different, so a live item without a uri is never queried and goes
     * straight to empty metadata.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A file counts as cached only when the cache service is bound, the key is non-empty, and the
     * file path the service maps it to exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Seeds the manager with an empty playlist that carries the key and the stored modes, then
     * asks it to expand from the resource arrays and save to the JSON file. The result comes back
     * as a PLAYLIST_EXPANDED broadcast, which also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177940_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177940/playlist_513723_552196_177940";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177940_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177940_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177940_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177940_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177940_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177940_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the song title, and
     * the stream block lists status, current and unique listeners, peak, maximum and bitrate on
     * five lines. The empty-metadata sentinel, compared by identity, leaves just the title and an
     * empty block. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;
            // A non-zero metadata status is shown as online and 0 as offline.
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineBreak
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineBreak
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineBreak
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts to the handler so the dialog work runs on the
     * activity's thread: remove the progress dialog, fill the fields, reset the scroll offset, and
     * show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio177940.this.removeDialog(3);
                    Audio177940.this.setTrackInfo(item, metadata);
                    Audio177940.this.trackInfoScrollY = 0;
                    Audio177940.this.showingTrackInfo = true;
                    Audio177940.this.showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", Audio177940.this.isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Each of these three setters finds its view once and caches it. The title setter records
     * statusText before the view lookup so the text survives even when the view is absent.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's player state and current index in this activity's private preferences. commit
     * writes synchronously, which matters because it runs from onPause.
     */
    private void saveListPosition() {
        int index;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A named preferences file, separate from the activity-private getPreferences store, that
     * holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode name, or OFF when none is stored. The playlist and service fallbacks
     * are reached only if getPrefs returns null. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException. getShuffleMode follows the same rules with
     * SEQUENTIAL as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, and to the service's
     * playlist. The service's list is shuffled only when there is no local playlist or
     * hasSameOrder says the two orders differ, so a list already matching the fresh local order is
     * not shuffled twice. The mode is then persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon and tints it with the secondary color. SHUFFLE keeps
     * the current icon and tints it with the accent, so an active mode stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the stored
     * preference. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the repeat icon in the accent, since the tint set at the end replaces
     * the earlier filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = this.accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A playing state shows the pause button only when the service holds this playlist, so
     * playback of another playlist leaves "play" visible here. Exactly one of the two buttons is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the uri if
     * the item is shareable. For example, title "Psalm 1", artist "Reader", album "Vol 1" and no
     * year give "Psalm 1 (Reader, Vol 1)". An empty title uses the uri alone. The result is always
     * wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                listeningTo = title;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Records the pending request, then asks for confirmation. "Yes" opens the system
     * write-settings screen for this package with request code 50; "no" or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio177940.this.pendingPermissionType = -1;
                        Audio177940.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        Audio177940.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio177940.this.pendingPermissionType = -1;
                        Audio177940.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio177940.this.pendingPermissionType = -1;
                Audio177940.this.pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * If storage permission is already granted, the sound is set at once and the pending request
     * cleared. Otherwise the permission is requested with the sound type (1 to 3) as request code,
     * after an explanation dialog when the platform asks for one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void checkPermissionAndSetSound(int soundType, int trackIndex) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (soundType) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio177940.this.pendingPermissionType = -1;
                            Audio177940.this.pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio177940.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177940.this.pendingPermissionType);
                            break;
                        default:
                            Audio177940.this.pendingPermissionType = -1;
                            Audio177940.this.pendingPermissionTrack = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio177940.this.pendingPermissionType = -1;
                    Audio177940.this.pendingPermissionTrack = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * a ringtone also needs phone service. The item, the playlist folder and the RingtoneManager
     * type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4);
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * A single Toast is reused and its text replaced, so quick mode changes update one message
     * instead of queueing several.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and later just swaps the playlist, then scrolls to the
     * saved list index. A pending auto-play starts only if the service is stopped, or paused on a
     * different playlist; a paused service holding this same playlist stays paused, yet the
     * request is still consumed.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177940));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.pendingPlayFirst) {
                // Nothing pending, so the method ends here with pendingPlayFirst still false.
                return;
            } else {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            this.pendingPlayFirst = false;
        }
    }

    /**
     * The local index is set even when nothing can play. The item is taken through the adapter,
     * and playback needs both that item and the service. Nulling trackTitleView makes the next
     * refresh take the title from the service. If the service is not yet bound, the same play
     * intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            trackItem = playlistAdapter.getItem(trackIndex);
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio177940.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; null or an unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // While a track is preparing, the pause button shows and the position resets
                    // to zero, so the controls react before audio starts.
                    case Preparing:
                        if (Audio177940.this.audioService != null) {
                            Audio177940.this.setTrackTitle(Audio177940.this.audioService.getNowPlayingText());
                        }
                        Audio177940.this.updatePlayPauseButtons(true);
                        Audio177940.this.stopTimeBlink();
                        if (Audio177940.this.seekBar != null) {
                            Audio177940.this.seekBar.setProgress(0);
                        }
                        Audio177940.this.setCurrentTimeText("0:00");
                        break;
                    // On stop, the seek bar is looked up again if needed and reset, and the title
                    // is blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        if (Audio177940.this.seekBar == null) {
                            Audio177940.this.seekBar = (SeekBar) Audio177940.this.findViewById(R.id.seekbar);
                        }
                        if (Audio177940.this.seekBar != null) {
                            Audio177940.this.seekBar.setProgress(0);
                        }
                        Audio177940.this.setCurrentTimeText("0:00");
                        Audio177940.this.updatePlayPauseButtons(false);
                        Audio177940.this.stopTimeBlink();
                        if (Audio177940.this.statusText != null && !Audio177940.this.statusText.equals(Audio177940.this.getString(R.string.no_track))) {
                            Audio177940.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second progress polling that stopped
                    // while paused.
                    case Playing:
                        Audio177940.this.updatePlaybackUi();
                        Audio177940.this.updatePlayPauseButtons(true);
                        Audio177940.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio177940.this.updatePlayPauseButtons(false);
                        Audio177940.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play indicators stay
                // current.
                RecyclerView.Adapter adapter = Audio177940.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio177940.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio177940.this.seekBar.setProgress(seekPos);
                    Audio177940.this.setCurrentTimeText(TimeFormat.format(seekPos));
                }
                return;
            }
            // Empty text becomes the no_track placeholder. Text arriving while the service is
            // stopped blanks the title instead, unless the placeholder is showing.
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio177940.this.getString(R.string.no_track);
                } else if (Audio177940.this.audioService != null && Audio177940.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio177940.this.statusText != null && !Audio177940.this.statusText.equals(Audio177940.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio177940.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no work here. An ERROR broadcast shows its message in the title
            // area when it carries one.
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio177940.this.setTrackTitle(errorMessage);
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
     * Handles the manager's results: a loaded or expanded playlist replaces the activity's, a
     * failed load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // The service gets the new playlist only if it is bound and holds none or the same
            // one. The stored modes are reapplied because the loaded file may carry other ones.
            // syncPlaylist keeps the playing position, and the playlist is saved again.
            if ("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio177940.this.audioService == null
                        || Audio177940.this.audioService.getPlaylist() != null && !Audio177940.this.audioService.getPlaylist().isSamePlaylist(Audio177940.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio177940.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio177940.this.getShuffleMode();
                Playlist loadedPlaylist = Audio177940_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio177940.this.playlist = loadedPlaylist;
                    Audio177940.this.playlist.repeatMode = repeatMode;
                    Audio177940.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio177940.this.playlist);
                    Audio177940.this.refreshPlaylistView();
                    Audio177940.this.updateModeIndicators();
                    Audio177940.this.savePlaylist();
                    if (updateService) {
                        Audio177940.this.audioService.setPlaylist(Audio177940.this.playlist);
                        Audio177940.this.audioService.startIndex = 0;
                    }
                    Audio177940.this.updatePlaybackUi();
                    if (Audio177940.this.audioService != null && Audio177940.this.isPlayingCurrentPlaylist()
                            && Audio177940.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio177940.this.startTimeBlink();
                    }
                }
                return;
            }
            // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
            if ("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio177940.this.expandPlaylist();
                return;
            }
            // Same steps as a load, except saving, since expandPlaylist asked the manager to save
            // after expanding. The spinner stops even when no playlist came back.
            if ("pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio177940.this.audioService == null
                        || Audio177940.this.audioService.getPlaylist() != null && !Audio177940.this.audioService.getPlaylist().isSamePlaylist(Audio177940.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio177940.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio177940.this.getShuffleMode();
                Playlist expandedPlaylist = Audio177940_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audio177940.this.playlist = expandedPlaylist;
                    Audio177940.this.playlist.repeatMode = repeatMode;
                    Audio177940.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio177940.this.playlist);
                    Audio177940.this.refreshPlaylistView();
                    Audio177940.this.updateModeIndicators();
                    if (updateService) {
                        Audio177940.this.audioService.setPlaylist(Audio177940.this.playlist);
                        Audio177940.this.audioService.startIndex = 0;
                    }
                }
                Audio177940.this.stopRefreshSpinner();
                return;
            }
            // The status extra must name a PlaylistStatus constant or valueOf throws. Only
            // ERROR_EXPANDING has a visible effect, which is stopping the spinner.
            if (!"pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio177940.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        // Keeps the playback position of the service playlist when the activity playlist replaces it
        private void syncPlaylist(Playlist playlist) {
            // When the service's playlist is the same playlist but does not match, the current
            // index is carried over: its index is kept if the new list has the same item there, or
            // else the current item is looked up by identity and then by uri. For example, if the
            // playing item moved from 3 to 5 it ends at 5. The player state is then copied, and
            // the service gets the new playlist.
            if (Audio177940.this.audioService != null && playlist != null) {
                Playlist servicePlaylist = Audio177940.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(Audio177940.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int newIndex = servicePlaylist.getCurrentIndex();
                        if (newIndex == -1 || !AudioItem.areSame(playlist.getItem(newIndex), Audio177940.this.audioService.getCurrentItem())) {
                            AudioItem currentItem = Audio177940.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                newIndex = playlist.indexOf(currentItem);
                                if (newIndex == -1) {
                                    newIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(newIndex)) {
                            playlist.setCurrentIndex(newIndex);
                        }
                    }
                    playlist.playerState = Audio177940.this.audioService.getState();
                }
                Audio177940.this.audioService.setPlaylist(playlist);
                Audio177940.this.audioService.startIndex = 0;
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services directly, so the
     * activity field must be set before execute. onStop cancels it, and the loops stop as soon as
     * isCancelled is true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177940 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean hasCacheChanged = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Wi-Fi state is read once per run, so a queued download starts only if Wi-Fi was
                // connected when the task began.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty sentinel is used so no
                    // row is treated as the current track.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Local entries whose file is missing are marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!this.activity.isCachedFileAvailable(url)) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        hasCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFileAvailable(url)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasCacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only on Wi-Fi and for
                                // cacheable, non-live items.
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    hasCacheChanged = true;
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and left unchanged when
                            // neither.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(url, newState);
                                hasCacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are reconciled with
                    // the files on disk; playback states are not touched.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (this.activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(url)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasCacheChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // Boxed so onPostExecute can tell whether any entry changed.
            return new Boolean(hasCacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasCacheBeenChanged = (Boolean) result;
            // The list is redrawn only if the run finished uncancelled and changed something.
            if (!isCancelled() && hasCacheBeenChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
