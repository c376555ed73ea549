/*
 * Runs an audio playlist screen. It binds to an AudioService for playback and to an
 * AudioCacheService for downloaded files, and shows a Playlist in a RecyclerView with play, pause,
 * skip and seek controls plus shuffle and repeat indicators. The Playlist is either built directly
 * from resource arrays or loaded and expanded by Audio177931_PlaylistManager, which reports back
 * through local broadcasts. Playback commands go out as service intents, and playback state comes
 * back through the inner receivers, which refresh the controls. Binding, receiver registration and
 * the CacheSyncTask begin in onStart and are undone in onStop, while shuffle and repeat choices
 * persist in SharedPreferences across launches.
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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so every user action on rows or buttons is routed back into this
 * activity.
 */
public class Audio177931 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Refreshed from PodcastPreferences in onStart; the service intents built in this class put a
     * literal 0 in the PLAYER_TYPE extra rather than reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack uses
     * it to choose between binding and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set before any bindService call on the audio service, so a second onStart while a bind is
     * still pending does not issue another bind; cleared in onStop together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainedConfig;

    /**
     * Passed to DisplayNames.getName to build the fallback share text when no track text can be
     * built; starts at -1.
     */
    int lastTrackIndex = -1;

    /**
     * Action code (1 ringtone, 2 notification sound, 3 alarm) waiting on a permission step, or -1
     * when nothing is pending; it travels through the WRITE_SETTINGS screen and the storage
     * permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending action applies to, -1 when none; cleared together with
     * pendingRequestCode after a permission result, a refusal or a cancelled dialog.
     */
    private int pendingTrackIndex = -1;

    /**
     * Each of these flags gates both the entry added in onCreateItemContextMenu and its handling
     * in onContextItemSelected, so turning one off hides the menu item and also ignores stale
     * selections of it.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareTrackEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * True when the track resource arrays describe a playlist that has to go through the playlist
     * manager; it decides whether onStop saves the playlist and whether onRestart resumes ads, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * The view references below are looked up lazily and set back to null in onStop (and
     * trackTitleView in playTrack), so the next access runs findViewById again on the current
     * layout.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even if the view was missing; compared against the
     * no_track string to decide whether a real title is showing, and saved as StatusText.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRequest cacheRequest;
    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Started when the service reports Paused; resetTitleBlink stops it and forces the view
     * visible again, so a stop never leaves the time hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view may not be found yet, in which case the tick changes nothing, including the
            // toggle state.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((titleBlinkVisible)
                        ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks in
     * showTrackInfo and onPrepareDialog run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Both are set up in onCreate before any playlist is loaded; refreshList and savePlaylistState
     * read them for the adapter and the saved scroll position.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; replaced when the manager broadcasts a loaded or expanded
     * playlist, and replaced by the service's own instance on connect when both describe the same
     * playlist.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    private static boolean sAutoStart = true;

    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created each time the cache service connects and cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Row to start automatically, read from the AutoPlayTrack intent extra on a fresh start; -1
     * means none. Whichever of refreshList and onServiceConnected first finds both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When true and no autoPlayTrack is set, the first row is played once playlist and service are
     * both available; onCreate sets it false.
     */
    private boolean autoPlayPending;

    private int controlsColor;

    /**
     * The refresh action item, or null when the menu is not built yet or the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Means the refresh animation should be running; it stays true while the menu item does not
     * exist yet, so onCreateOptionsMenu can start the animation later, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast so quick repeated messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads are enabled for this screen.
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();

    /**
     * Both start at 0xDFFFFFFF until applyThemeColors replaces them with colours from the toolbar
     * theme; activeColor tints controls that are on, inactiveColor those that are off.
     */
    private int activeColor = -1 & 0xdfffffff;
    private int inactiveColor = -1 & 0xdfffffff;

    /**
     * A value of -1 for either colour means none was supplied; the background is only changed when
     * one was, while the foreground path falls back to the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarBackgroundColor, int toolbarForegroundColor) {
        if (toolbarBackgroundColor != -1) {
            controlsColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    /**
     * Derives the two tint colours and applies them to every control. With -1 the primary text
     * colour of the toolbar theme becomes the active colour; when the theme attribute is missing
     * the active colour keeps its previous value. The inactive colour is then the theme's
     * secondary text colour based on the active one, or the active colour itself when there is no
     * theme. Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
     * later switch them by mode.
     */
    private void applyThemeColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int toolbarTheme = ThemeUtils
                    .getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarForegroundColor =
                        ThemeUtils.getPrimaryTextColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = toolbarForegroundColor;
            }
        } else {
            activeColor = toolbarForegroundColor;
        }
        // Starts equal to the active colour so it still has a usable value when the theme lookup
        // below finds nothing.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils
                .getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.getThemedContext(this, toolbarTheme),
                            activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Records the text in statusText before touching the view, so onSaveInstanceState and the
     * no_track comparisons see the latest title even if the view is not inflated.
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
     * Looks the view up only on first use or after onStop cleared it; a missing view makes the
     * call a no-op.
     */
    private void setCurrentTimeText(String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as the current-time text, for the total duration label.
     */
    private void setTotalTimeText(String timeText) {

        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    // Task to update cache service with the current playlist state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * both services from the worker thread through this reference.
         */
        Audio177931 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Reconciles every playlist item's cache entry with the file system and, when the service
         * is playing this same playlist, writes the current item's playback state into the cache.
         * It returns a Boolean telling onPostExecute whether any entry changed. For example, an
         * entry marked downloaded whose file was deleted is reset with setItemDownloaded(false),
         * changed becomes true, and the list is redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return new Boolean(changed);
            }

            // Checked once per run; queued downloads below are started only while on Wi-Fi.
            boolean isConnectedWifi = NetworkUtils.isWifiConnected();

            if (activity.audioService != null) {

                // When the service holds a different playlist, currentItem becomes the empty item,
                // so no row is treated as the current one.
                boolean isEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem currentItem = isEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {

                    // Checked on every item so the cancel(true) issued in onStop ends the loop
                    // early.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String uri = audioItem.uri;
                    final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                    // Only items that already have a cache entry are reconciled; items without one
                    // only get the playback state update further down.
                    if (activity.cacheService.hasEntry(uri)) {
                        boolean valid;
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // A cached entry stays valid only while its file is still present;
                            // otherwise the cached flag is cleared.
                            valid = activity.cacheFileExists(uri);
                            if (!valid) {
                                // Cached file no longer available; reset the status.
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        } else {
                            // The flag says not downloaded but the state says DOWNLOADED: an
                            // existing file sets the flag, a missing one resets the state to NONE.
                            // Either way the row display changes.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                valid = activity.cacheFileExists(uri);
                                if (valid) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState downloadState = cacheItem.state;

                        // A queued item is downloaded only on Wi-Fi and only when it is cacheable
                        // and not a live stream.
                        if (isConnectedWifi && downloadState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                activity.cacheService.downloadFile(audioItem.uri);
                            }
                        } else if (downloadState == CacheItem.CacheState.PLAYING
                                || downloadState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on an item that is not the service's
                            // current track in this playlist is replaced by STOPPED.
                            if (!isEqual || !isCurrentItem) {
                                // Playlist changed or currently playing item no
                                // longer in playlist, so stop.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Applies even when the item had no cache entry. Playing sets STREAMING or
                    // PLAYING depending on isStreaming; paused sets PAUSED; any other state leaves
                    // the entry unchanged.
                    if (isEqual && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service bound only the file reconciliation runs; no playback
                // states are written.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {

                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String uri = audioItem.uri;
                    if (activity.cacheService.hasEntry(uri)) {
                        boolean valid;
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            valid = activity.cacheFileExists(uri);
                            if (!valid) {
                                // Cached file no longer available; reset the status.
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                valid = activity.cacheFileExists(uri);
                                if (valid) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the adapter is redrawn only when the run was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changedResult = (Boolean) result;
            if (isCancelled() || !changedResult) {
                return;
            }
            if (activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks whether the file
     * at the cache service's path for that URI exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative positions are ignored; a valid row is played and a Play analytics event is logged.
     */
    @Override
    public final void onItemClick(int trackIndex) {

        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getString(R.string.Audio177931_activity_title);
        Analytics.logEvent(getActivityType(), "Play", "Audio177931");
    }

    /**
     * The menu item id carries the row position and the group id carries the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. Nothing is added for an invalid position, and the ringtone entry also requires
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled
                    && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177931_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared AdHelper with the fixed key "none".
        return adGate.isEnabled(this, "none");
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, which keeps the list scroll position and player state for this activity.
     */
    private SharedPreferences getAppPrefs() {

        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the playlist, then the service, then SEQUENTIAL. Because the
     * preference read has a default, the fallbacks are only reached when no preferences object is
     * returned; valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup order as getShuffleMode, with OFF as both the preference default and the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * persists the choice and optionally shows a toast. Turning shuffle on reshuffles the
     * activity's list; the service's list is reshuffled only when there is no activity playlist or
     * its order differs from the activity's list after that shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    audioPlaylist.shuffle();
                } else {
                    boolean isEqual = audioPlaylist.hasSameOrder(playlist);
                    if (!isEqual) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode can
                // read it again in onPrepareOptionsMenu.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores it in REPEAT_MODE
     * and shows the toast when one is given; unlike shuffle, no reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and dims it, SHUFFLE keeps the drawable and uses the active
     * tint, and any other value is dimmed and returns before the shared tint step below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }

        int color = inactiveColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                color = inactiveColor;
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable in the active
     * tint, and ALL_TRACKS the plain drawable, which ends in the active tint after the final
     * setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        int color = inactiveColor;
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils
                        .resolveColor(this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(color);
                color = activeColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The pause button is shown only when playback is running and the service is working on this
     * screen's playlist; in every other case the play button is shown. Both references are looked
     * up lazily like the text views.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = false;

        if (isPlaying && isPlaylistPlaying()) {
            showPlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service is bound and holds the same playlist as this screen; it says
     * nothing about whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {

        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the playlist cursor, looks the item up through the list adapter and stops if the row
     * has no item. With a bound service it hands over the playlist, sends the play action with the
     * row index through startService, and then either binds or refreshes the controls. Without a
     * service nothing is sent.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running independently of this binding, so playback
            // can continue after onStop unbinds.
            startService(serviceIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isTrackInfoChanged(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onButtonClickListener)
                .setNegativeButton(android.R.string.no, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Ads are resumed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. Autoplay is handled here only when both a playlist and a service
     * exist. A requested row plays only if the service is stopped, or paused on another playlist;
     * for example with autoPlayTrack 3 and the service paused on this same playlist, nothing
     * starts and the request is still cleared.
     */
    private void refreshList() {

        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio177931));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Position saved by savePlaylistState under listIndex; 0 when nothing was saved.
            final int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() == true) && (isEqual == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() == true) && (isEqual == false))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the
     * service starts, because the intent itself only carries the action and the file name
     * Audio177931_playlist.json.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent
                ("pro.holy.bible.king.james.Audio177931.PlaylistManager.action.SAVE", null,
                        this, Audio177931_PlaylistManager.class);
        serviceIntent.putExtra
                ("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177931_playlist.json");
        Audio177931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index when a playlist exists. Nothing is written without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int saveIndex =
                    (index != RecyclerView.NO_POSITION) ?
                            index : 0;

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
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
     * Binds the cache service (its connection starts the CacheSyncTask), reads the player type,
     * binds the audio service unless bound or already requested, and registers the three local
     * receivers. Each receiver is created only when its field is null, so a repeated onStart does
     * not register it twice. updatePlayerUi then shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent
                    ("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction
                    ("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction
                    ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction
                    ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction
                    ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction
                    ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * The list position is saved on every pause, so it survives even if the process is killed
     * while the screen is in the background.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainedConfig = false;
    }

    /**
     * Undoes onStart in reverse: unbinds the cache service, saves an expandable playlist unless
     * the manager is already saving or expanding, cancels the sync task, unbinds the audio
     * service, unregisters receivers and drops cached views. Clearing bindRequested lets the next
     * onStart bind again.
     */
    @Override
    protected void onStop() {

        super.onStop();
        // Unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable) {
            if (!Audio177931_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // The views are dropped so the next start looks them up on the current layout; stopping
        // the blink and the refresh animation leaves the controls in a steady state.
        trackTitleView = null;
        seekBar = null;
        resetTitleBlink();
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item so no dialog update runs after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The keys written here are read back in onCreate. The info dialog's scroll offset is captured
     * only while the dialog is showing and its view exists; otherwise the last recorded offset is
     * not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {

        return "Audio";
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
     * Request code 50 is the one requestWriteSettingsPermission passes to startActivityForResult.
     * If WRITE_SETTINGS is now allowed and an action is pending, it moves on to the storage
     * permission step; otherwise the pending action is dropped. The superclass always sees the
     * result as well.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Decodes the actions added by the adapter and onCreateItemContextMenu: the item id is the row
     * index and the group id is the action. An item id of -1 is passed to the superclass. Disabled
     * actions break out of the switch and still report the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int trackIndex = menuItemId;
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // On Android 6.0 and later, changing system sounds needs WRITE_SETTINGS first; the
                // storage permission is only asked after that is granted, and older versions go
                // straight to it.
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            case 4:
                if (!shareTrackEnabled) {
                    break;
                }
                // Builds share text from the row's title, album, artist, year and shareable URI; a
                // missing playlist or item shows an error toast and nothing is shared.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    DisplayNames.getName(this, lastTrackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            // Stores the row as pendingTrackItem and shows the progress dialog; onPrepareDialog
            // for id 3 then starts the metadata fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play: a PLAY intent for the service is wrapped in a PendingIntent that
            // the cache service fires when the download finishes. It carries the row index,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the
            // playlist from its file. Each PendingIntent gets its own code from
            // RequestCodes.next() so the two are not treated as the same intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if ((audioItem.isCacheable() == true) && (audioItem.type.isLive() == false)) {
                            int reqCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent
                                    ("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio177931_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent =
                                    Audio177931_PlaylistManager.createLoadIntent(this, "Audio177931_playlist.json");
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent
                                            ("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio177931_activity_title);
                            Analytics.logEvent(getActivityType(), "Play", "Audio177931");
                        }
                    }
                }
                return true;
            // Download only, with AUTOPLAY false; live or non-cacheable items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if ((audioItem.isCacheable() == true) && (audioItem.type.isLive() == false)) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                }
                return true;
            // Cancelling a download needs both a playlist and a bound cache service; otherwise the
            // selection is still reported as handled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups start playback of the row, like a row click.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getString(R.string.Audio177931_activity_title);
                Analytics.logEvent(getActivityType(), "Play", "Audio177931");
                return true;
            // Pause is sent only when the row is the service's current track in this same
            // playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            // Stop follows the same rule as pause: only for the service's current track in this
            // playlist.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            // Restarts a track from the beginning. For the current track the service seeks to 0
            // and the cached progress is zeroed; for another row only the cached progress is
            // zeroed, which needs the cache service. The rows are redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "pro.holy.bible.king.james.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh action
     * stays only when needRefreshAction is set, and a pending refreshSpinning request starts the
     * animation now that the item exists. The superclass createOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The shuffle entries leave handled false, so after changing the mode the item is also passed
     * to the superclass. Repeat entries only apply with a playlist loaded; otherwise they also go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Saves the list position before expanding, so refreshList can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio177931_activity_title);
                Analytics.logEvent(getActivityType(), "Refresh", "Audio177931");
                Analytics.logEvent(getActivityType(), "Refresh", null);
                handled = true;
                break;
            // With a track in the service: the now-playing text (unless it is the no_track text)
            // plus the current item's URI when shareable. Without one: the playlist's current row.
            // Empty text falls back to the DisplayNames name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            DisplayNames.getName(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemID = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(menuItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemID = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(menuItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the action codes used as request codes in requestStoragePermissionThenSet;
     * a grant applies the matching sound type to pendingTrackIndex. Other codes go to the
     * superclass. The pending action is cleared in every case, so a denial simply drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always true below Android 6.0, where no runtime check exists.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Records the pending action, then asks for storage permission: with a rationale dialog when
     * the system says one should be shown, otherwise directly. The answer arrives in
     * onRequestPermissionsResult under the same code. When the permission is already held, the
     * code is mapped straight to a sound type and applied; for example code 2 becomes
     * TYPE_NOTIFICATION.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission,
                // which makes the result available in callback
                // onRequestPermissionsResult.
                final DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as it is when the button is
                                        // pressed, so the result comes back under the action code
                                        // recorded above.
                                        ActivityCompat.requestPermissions(Audio177931.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface it) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            final int type;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog and, on yes, opens the system WRITE_SETTINGS screen for this
     * package; the return lands in onActivityResult with code 50. No or cancel clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        Audio177931.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface it) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, onCancelListener);
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones, telephony; each failure shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio177931.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio177931.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent
                            (Audio177931.this,
                                    SetRingtoneService.class);
                    serviceIntent.putExtra
                            ("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    serviceIntent.putExtra
                            ("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.
                            putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Audio177931.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio177931.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio177931.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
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
     * Expands the refresh action view when the menu item exists. When it does not, refreshSpinning
     * is set so onCreateOptionsMenu starts the animation once the item is created; after a
     * successful start the flag is false.
     */
    private void startRefreshAnimation() {
        boolean started;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            started = false;
        } else {
            started = true;
        }
        refreshSpinning = started;
    }

    /**
     * Collapses the action view if present and clears the request, so a later menu rebuild does
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Needs both the blinker and the time view; it stops the timer and forces the view visible,
     * since a tick may have left it hidden.
     */
    private void resetTitleBlink() {

        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match this screen's current one but is the same
        // playlist as the new one, the service's current track is located in the new list: by its
        // old index if the item there is the same, otherwise by item, then by URI. For example, if
        // the service is at index 4 on item X and the new list holds X at 6, the new list's cursor
        // moves to 6. A service playlist unrelated to both returns early and keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text: the title followed by album, artist and year in parentheses, then the
     * URI when the item is shareable, all wrapped in the listening_to string. For example title T,
     * album A, no artist and year Y give "T (A, Y)". Without a title the URI alone is used; a null
     * item wraps empty text.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        String trackTitle;
        if (item != null && (trackTitle = item.title) != null &&
                trackTitle.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            String analysis = trackTitle;
            if (hasAlbum || hasArtist || hasYear) {
                analysis = trackTitle + " (";
                if (hasAlbum) {
                    analysis += album;
                    if (hasArtist) {
                        analysis += ", " + artist;
                    }
                    if (hasYear) {
                        analysis += ", " + year;
                    }
                } else if (hasArtist) {
                    analysis += artist;
                    if (hasYear) {
                        analysis += ", " + year;
                    }
                } else if (hasYear) {
                    analysis += year;
                }
                analysis += ")";
            }
            if (item.isShareable()) {
                if (analysis.length() > 0) {
                    analysis += " ";
                }
                analysis += item.uri;
            }
            text = analysis;
        } else if (item != null) {
            trackTitle = item.uri;
            if (trackTitle != null) {
                if (trackTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Re-reads the seek bar every call. When the service holds this playlist it enables the bar,
     * sets the duration as its range, fills the title if unknown, shows position and length (0:00
     * for -1), and starts the one-second progress updates while playing. Otherwise it disables and
     * zeroes everything, shows the no_track title and redraws the rows.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null &&
                    isPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no view is cached or no real
                    // title is showing, so an error message or stream text written by a broadcast
                    // is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String timeText;
                    int millisecs = audioService.getPosition();
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        timeText = TimeFormat.format(millisecs);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    millisecs = audioService.getDuration();
                    if (millisecs != -1) {
                        timeText = TimeFormat.format(millisecs);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener
                        (new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged
                                    (SeekBar seekBar,
                                     int progress, boolean fromUser) {

                                // Only user drags seek, and only while the service holds this
                                // playlist; the time label follows the thumb in either case.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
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
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Update the current position of the SeekBar as well as the time indicator
    // in the UI.
    private Runnable progressUpdater = new Runnable() {
        // Reads the position every second and reschedules itself only while the service is
        // playing, so pausing or stopping ends the loop. onStop nulls the seek bar, which also
        // stops it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPos = audioService.getPosition();
                    String timeText;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeText = TimeFormat.format(currentPos);
                    } else {
                        seekBar.setProgress(currentPos);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Play hands this playlist to the service and starts at its current row, or row 0 without a
     * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
     * just move the list cursor and redraw the rows. Shuffle toggles and repeat cycles through its
     * modes.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent
                        (audioService.getPlayAction(), null,
                                this, audioService.getClass());
                startIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                        (playlist != null) ?
                                playlist.getCurrentIndex() : 0);
                startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEvent();
                getString(R.string.Audio177931_activity_title);
                Analytics.logEvent(getActivityType(), "Play", "Audio177931");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent
                        (audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent
                        (audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent skipBackIntent = new Intent
                        (audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(skipBackIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent skipNextIntent = new Intent
                        (audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(skipNextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, reading the stored value so the result matches what
            // the menu shows.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastText = null;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, toastText);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, toastText);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, toastText);
                    break;
            }
        }
    }

    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared in isTrackInfoChanged and saved as LastBad7Html so it survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Called from task callbacks, so it clears the pending state immediately and does all UI work
     * in a runnable posted to the handler: it removes the progress dialog, fills the info fields
     * and shows the info dialog. Stream metadata adds the song title under the track title and a
     * block of listener and bitrate lines.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata streamInfo) {

        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);
                    String shoutCast = "";
                    if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator
                                    + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        shoutCast = getString(
                                streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    // Artist, album and year are cleared here; only the title, stream block and
                    // description are shown by this path.
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(BEGIN_TRACK_INFO_DIALOG);

                    String uri = trackItem.uri;
                    String label = "Valid 7.html";
                    // The logged label reflects isTrackInfoChanged for the item's URI.
                    if (isTrackInfoChanged(uri) == false) {
                        label = "Invalid 7.html";
                    }
                    Analytics.logEvent(getActivityType(),
                            "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Row whose info is being fetched; saved as GettingTrackInfo, and its presence on recreation
     * sets the recreated flag in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * Publishes a playlist built from the key and current modes through setCurrentPlaylist, then
     * asks the manager service to expand it from the resource arrays and save the result under
     * Audio177931_playlist.json. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and the refresh animation runs until then.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent
                ("pro.holy.bible.king.james.Audio177931.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio177931_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio177931/playlist_513723_552196_177931";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio177931_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.
                putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio177931_track_files);
        serviceIntent.
                putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio177931_track_titles);
        serviceIntent.
                putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio177931_track_descriptions);
        serviceIntent.
                putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio177931_track_types);
        serviceIntent.putExtra
                ("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177931_playlist.json");
        serviceIntent.putExtra
                ("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Inflated in onCreateDialog and read in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Id of the info dialog; id 3 is the progress dialog shown while metadata is fetched.
     */
    private static final int BEGIN_TRACK_INFO_DIALOG = 2;
    /**
     * True while the info dialog is open; cleared by its button or cancel. The fields below hold
     * its contents and are saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Creates each managed dialog once until removeDialog drops it. The info dialog clears
     * showingTrackInfo however it is closed; cancelling the progress dialog cancels a running task
     * and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        switch (id) {
            case BEGIN_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.
                        setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                        (new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides its heading,
     * divider and text when the value is empty. For the progress dialog it starts the metadata
     * fetch for pendingTrackItem, so showing dialog 3 is what launches the background work.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        switch (id) {
            case BEGIN_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    titleTextView = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText =
                                (trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }
                    View artistHeading = trackInfoView.
                            findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.
                            findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.
                                    findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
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

                    View albumHeading = trackInfoView.
                            findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.
                            findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.
                                    findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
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

                    View yearHeading = trackInfoView.
                            findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.
                            findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.
                                    findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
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

                    View shoutcastHeading = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.
                            findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.
                                    findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.
                            findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.
                            findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.
                                    findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would be clamped to the old content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                break;
            // Live items fetch stream metadata only when isTrackInfoChanged is true, otherwise the
            // dialog opens at once with empty metadata. Other items read tags with a
            // TrackInfoTask, from an asset descriptor or from the URI, and the result goes through
            // TrackInfoMetadataListener.
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        if (isTrackInfoChanged(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamMetadata streamInfo) {
                                    showTrackInfo(trackItem, streamInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        final AudioItem item = trackItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata info) {
                                pendingTrackItem = null;
                                new TrackInfoMetadataListener(Audio177931.this, item).onTrackInfo(info);
                            }
                        };
                        if (item.isAsset()) {
                            TrackInfoTask assetTask = new TrackInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                // An empty or missing folder leaves the URI as is; otherwise it is
                                // prefixed, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (path == null || "".equals(path)) {
                                } else {
                                    uri = path + "/" + uri;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoTask remoteTask = new TrackInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed on the next loop pass and the
                    // failure is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent(getActivityType(),
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback started
     * elsewhere does not move these controls. STATE_CHANGED updates buttons, blink and seek bar
     * for each state and then redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.
                        getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being zeroed.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A real title is blanked on stop, while the no_track text is left in
                        // place.
                        if ((statusText != null) && statusText.equals(getString
                                (R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra
                            ("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra
                        ("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text while the service is stopped and a
                // real title is showing becomes blank, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra
                        ("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * LOADED and EXPANDED replace the playlist with the manager's, apply the stored modes,
     * reconcile it with the service and refresh list and icons; NOT_LOADED falls back to
     * expanding; ERROR stops the refresh animation only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tests whether the service had no
                // playlist or held the old one; only then is the new playlist handed to the
                // service below.
                boolean selectPlaylistForService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177931_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again; the expanded path skips this because the
                    // expand request already asks the manager to save afterwards.
                    savePlaylist();
                    if (selectPlaylistForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        switch (playbackState) {
                            case Paused:
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean selectPlaylistForService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177931_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (selectPlaylistForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra
                        ("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the service from the binder's reference, refreshes the controls and resumes the blink
     * when paused. When the service holds a non-empty playlist equal to this one, the activity
     * adopts the service's instance so both share one cursor and state; an empty service gets this
     * playlist. Pending autoplay then runs without the stopped-or-paused test that refreshList
     * applies.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            updatePlayerUi();
            if (audioService != null &&
                    isPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                switch (playbackState) {
                    case Paused:
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
            }
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    boolean isEqual = playlist.isSamePlaylist(servicePlaylist);
                    if (isEqual) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the shared cache file and merges this screen's own
     * file into it, then a new CacheSyncTask reconciles the playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177931_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177931.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {

            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Sets up the controls and list, restores saved state, reads autoplay on a fresh start and
     * obtains the playlist. Unless the manager is busy, an expandable playlist is loaded through
     * the manager and a fixed one is built from resources at once. While the manager is loading or
     * expanding, only the refresh flags are set and the spinner resumes if it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177931_activity_title);
        // Swaps the controls layout into the stub; a failed inflation hides the stub so no empty
        // space remains.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the RecyclerView can skip measuring itself again
        // on data changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean recreated = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A saved pending item means a track-info fetch was in progress, which counts as a
                // recreation for the playlist age below.
                recreated = true;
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
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only on a fresh start, so a rotation does not start the same autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (Audio177931_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio177931_track_types,
                    R.array.Audio177931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAgeMs;
                // Passes 0 as MAX_AGE_MILLISECS when recreating or showing track info, and
                // 86,400,000 ms (one day) otherwise.
                if (showingTrackInfo || recreated) {
                    maxPlaylistAgeMs = 0;
                } else {
                    maxPlaylistAgeMs = 86400000L;
                }
                Intent serviceIntent = new Intent
                        ("pro.holy.bible.king.james.Audio177931.PlaylistManager.action.LOAD", null, this,
                                Audio177931_PlaylistManager.class);
                serviceIntent.putExtra
                        ("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177931_playlist.json");
                serviceIntent.putExtra
                        ("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxPlaylistAgeMs);
                startService(serviceIntent);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // stored modes, and shown immediately through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio177931/playlist_513723_552196_177931";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio177931_track_files,
                        R.array.Audio177931_track_titles,
                        R.array.Audio177931_track_descriptions,
                        R.array.Audio177931_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177931_track_types,
                        R.array.Audio177931_track_files);
                // Set only on a fresh start; on recreation the saved values read above are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio177931_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.load();

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme, tinting the freshly
        // inflated controls.
        applyThemeColors(-1);
    }
}
