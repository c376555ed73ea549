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
 * The activity is the click listener for the transport buttons and also the adapter's item-click
 * and context-menu callback, so every list tap, long-press and button press is handled by a method
 * of this class.
 */
public class Audio178001 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog by
     * switching on them, so the two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Maximum age in milliseconds sent with the LOAD request for the saved playlist file: 1000 *
     * 60 * 60 * 24 = 86,400,000 ms. onCreate sends 0 instead when a track-info dialog was showing
     * or being fetched before recreation.
     */
    private static final int MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24; // one day

    // Context menu group ids
    private static final int ID_RINGTONE = 1;
    /**
     * Each id is the menu group of a row context-menu entry; the entry's item id holds the track
     * index, and onContextItemSelected switches on the group.
     */
    private static final int ID_NOTIFICATION_SOUND = 2;
    private static final int ID_ALARM_SOUND = 3;
    private static final int ID_SHARE = 4;
    private static final int ID_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles groups 11 to 19, while onCreateItemContextMenu in this class
     * adds entries only for groups 1 to 4 and 6.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PLAY = 14;
    private static final int ID_PLAY_NOW = 15;
    private static final int ID_PAUSE_PLAYBACK = 16;
    private static final int ID_STOP_PLAYBACK = 17;
    private static final int ID_RESET_PLAYBACK = 18;
    private static final int ID_DELETE_CACHED_FILE = 19;

    /**
     * Sound-type codes used both as pendingPermissionType and as the request code of the storage
     * permission request, so onRequestPermissionsResult can map each back to a RingtoneManager
     * type.
     */
    private static final int PERM_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERM_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the private preferences file that holds PLAYLIST_MODE and REPEAT_MODE; list position
     * and player state go to getPreferences instead.
     */
    private static final String PRIVATE_PREF_NAME = "pro.holy.bible.king.james.AudioActivity";

    /**
     * Prefix of the playlist key set on the builder in onCreate and loadPlaylist.
     */
    private static final String EXTERNAL_ROOT = "Audio178001/";

    private static boolean firstRun = true;

    /**
     * Static, so one helper serves every instance of this activity; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    private int backgroundColor;
    /**
     * Replaced by applyThemeColors, which onCreate calls with -1 so the toolbar theme supplies the
     * accent.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
     * a newer title may replace it, and it is saved across recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Assigned in onCreate and used by many handlers without a null check, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog should show its content; onPrepareDialog fills the dialog
     * only when it is set, and closing or cancelling the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched; fetch callbacks compare against it so a result for a
     * replaced or cancelled request is dropped, and it is saved as a Parcelable when the activity
     * is recreated mid-fetch.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch; cancelled when its progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewTrackInfo; a live stream whose uri equals it skips the metadata query.
     * Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info content, read from the live dialog in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending keeps onStart from issuing a
     * second bind while one is outstanding. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop, so onStart binds
     * it again only when needed.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * With these three flags false, the ringtone, notification and alarm entries are not added to
     * the row menu and their handlers fall through to the final return.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShareTrack gates the share entry in the row menu; showShareOption decides whether the
     * toolbar share item is kept or removed.
     */
    private boolean canShareTrack = true;
    private boolean showShareOption = true;

    /**
     * Set when the activity is retained for a configuration change and reset in onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on the UI thread where dialogs and views can be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Request to start the first track once playlist and service are both ready; onCreate sets it
     * false, and it is cleared after use.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the playlist is built by the playlist manager service (expandable) rather than
     * straight from resource arrays; drives the refresh item, playlist saving and ad resume.
     */
    private boolean playlistExpandable;
    /**
     * True when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item, or null when it was removed or the menu is not built yet; the
     * animation methods check for null.
     */
    private MenuItem refreshItem;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Passed to DisplayNames.getName to build the fallback share text when no track description is
     * available.
     */
    int savedTrackIndex = -1;
    /**
     * Sound type and track index kept across the settings screen and permission dialogs; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background cache reconciliation started when the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * A single Toast reused by showToast; each call changes its text and shows it again.
     */
    private Toast toast = null;

    private boolean blinkOn = false;
    // Blinks the current time while playback is paused
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so with blinkOn starting false the first tick hides the
            // time and the next shows it; showStatusView stops the timer and forces the time
            // visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public final String[] getActivityClasses() {
        // The class names come from the resource array activity_000_classes.
        String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown when the shared helper enables them for the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178001_activity_title);
    }

    /**
     * Body is empty, so leaving the app through the home key runs no base-class handling from this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries for every playlist track with files on disk and with the service's
     * current track, off the UI thread. The activity field must be set before execute, as
     * cacheConnection does; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Set by the caller before execute; doInBackground reads playlist, cacheService and
         * audioService through it.
         */
        Audio178001 activity;

        @Override
        protected Boolean doInBackground(Void ... voids) {
            // Becomes true when any cache entry is changed, so onPostExecute knows whether the
            // list needs redrawing.
            boolean modified = false;

            // Both a playlist and a connected cache service are needed; otherwise the task reports
            // no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Queued downloads are started only while Wi-Fi is connected.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                int nTracks = activity.playlist.size();
                // With the audio service bound, the loop also reconciles play states; without it
                // only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this activity's playlist is not the one the service holds, an empty
                    // item is compared, so no track counts as playing.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // isCancelled is checked on each pass so the cancel issued in onStop ends the
                    // loop early.
                    for (int i = 0; (i < nTracks) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        // Null items are skipped rather than ending the pass.
                        if (item == null) {
                            continue;
                        }

                        final String filename = item.uri;
                        final boolean isCurrentlyPlaying = item.isSameAs(playingItem);

                        // Tracks without a cache entry skip these file checks but can still
                        // receive a play state further down.
                        if (activity.cacheService.hasEntry(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if (cacheItem.downloaded) {
                                // A cached entry stays cached only with a non-empty local name
                                // whose file exists; otherwise it is marked
                                // uncached.
                                boolean fileExists = (
                                        (activity.cacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(filename)).exists()));
                                // A downloaded entry whose file is gone, or whose stored path is
                                // null or empty, loses its downloaded flag.
                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(filename, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag clear but state DOWNLOADED: the flag is set again when the
                                // file exists, otherwise the state drops to NONE; either way the
                                // entry counts as changed.
                                boolean fileExists = (
                                        (activity.cacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(filename)).exists()));
                                if (fileExists) {
                                    activity.cacheService.setItemDownloaded(filename, true);
                                } else {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are started only on Wi-Fi and only for cacheable,
                            // non-live items.
                            if (wifiConnected && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                       (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is marked STOPPED, so a leftover play state from an
                                // earlier session does not stay in the list.
                                if (!isCurrentPlaylist || !isCurrentlyPlaying) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The service's current track gets a state mirroring the player: STREAMING
                        // or PLAYING while playing, PAUSED when paused; in any other player state
                        // continue leaves its entry as it is.
                        if (isCurrentPlaylist && isCurrentlyPlaying) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemStatus(filename, newState);
                            modified = true;
                        }
                    }
                } else {
                    // Without the audio service, the same two file-existence checks run, and no
                    // play states are touched.
                    for (int i = 0; (i < nTracks) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String filename = item.uri;

                        if (activity.cacheService.hasEntry(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if (cacheItem.downloaded) {
                                boolean fileExists = (
                                        (activity.cacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(filename)).exists()));
                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(filename, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (
                                        (activity.cacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(filename)).exists()));
                                if (fileExists) {
                                    activity.cacheService.setItemDownloaded(filename, true);
                                } else {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // A cancelled task leaves the views alone.
            if (isCancelled()) {
                return;
            }

            // The whole list is redrawn, since the pass does not record which rows changed.
            if (modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        // -1 means keep the current background; the accent goes to applyThemeColors, where -1
        // means take the colour from the toolbar theme.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int accentColor) {
        // With -1, the primary text colour of the toolbar theme becomes the accent; if the toolbar
        // theme attribute does not resolve, the previously stored accent stays in use.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Secondary colour, used for inactive shuffle and repeat indicators, starts as the accent
        // and is derived from the toolbar theme when one exists.
        secondaryColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Each control may be missing from the layout, so every lookup is null-checked before
        // tinting; play, pause, prev, next, title and times take the accent, the two indicators
        // the secondary colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        // Runs the base class's ad loading, then AdManager.load.
        AdManager.load();
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a time through TimeFormat; callers pass service positions and durations and seek-bar
     * progress values.
     */
    private static String getTimeText(int timeInSeconds) {
        return TimeFormat.format(timeInSeconds);
    }

    /**
     * Caches the view on first lookup and does nothing when the layout lacks it; onStop does not
     * clear this cache.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later no_track comparisons and the
     * saved instance state still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows pause while playing and play otherwise, but only when this playlist is the service's;
     * for any other playlist play is shown whatever the flag says. Example: playing = true while
     * the service holds another playlist gives play visible, pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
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

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL and any other mode
     * set the plain shuffle drawable and the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tintColor;
            switch (mode) {
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the accent, OFF and any other mode with the
     * secondary colour; ONE_TRACK gets the repeat-one drawable, the others the plain repeat
     * drawable. The setColorFilter after the switch decides the final tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Installs the adapter on first call and afterwards swaps in the current playlist, then
     * scrolls to the saved listIndex. After that it may start playback: a pending autoPlayTrack,
     * else track 0 when autoPlayFirst is set, but only when the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as context, item-click listener and context-menu
        // listener, and the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio178001));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The stored first visible row from savePreferences, 0 when none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service; without the service the flags stay
        // set for onServiceConnected to use.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // A service that is playing, or paused on this same playlist, is left alone so the
                // user's current session is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback was not started, so it acts at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay, so return without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; otherwise the tapped track plays and a Play event is
        // logged.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getString(
                R.string.Audio178001_activity_title);

        Analytics.logEvent("Audio", "Play",
                "Audio178001");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The index must be valid for the playlist, or no menu entries are added at all.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                // A resolvable track puts its title in the header and gets a track-info entry;
                // otherwise a generic header is used.
                menu.setHeaderTitle(trackItem.title);
                menu.add(ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; hasPhoneService treats a missing
            // TelephonyManager as having one.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id carries the track index; -1 marks an item that did not come from the row
        // menu, which the base class handles.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Storing pendingItem and showing the progress dialog is enough: onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO_ID starts the fetch for it.
            case ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        boolean getDetails = selectedItem.type.isLive();

                        pendingItem = selectedItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case ID_RINGTONE:
                // Setting a system sound first needs write-settings access, which only API 23 and
                // later can lack; requestWriteSettings leads back through onActivityResult to
                // checkPermissionAndSet, which then asks for storage permission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERM_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERM_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case ID_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            case ID_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERM_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(PERM_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;
            case ID_SHARE:
                // Shares a plain-text description of the row's track through the system chooser;
                // when the description is empty, a generic listening_to text is built from
                // DisplayNames.
                if (canShareTrack) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String trackTitle = buildTrackDescription(selectedItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        DisplayNames.getName(this, savedTrackIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Error paths leave intent null, so the case falls through to the final
                        // return true without starting an activity.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Builds a PLAY intent for AudioService, wraps it in a PendingIntent and asks the
            // cache to download the file and fire it afterwards. The intent carries the track
            // index, playlist id, manager prefix, title when present, and a second PendingIntent
            // that loads the playlist from the JSON file.
            case ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isCacheable() &&
                            !selectedItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next;
                        // with flags 0, PendingIntents differing only in extras would otherwise
                        // resolve to one shared instance.
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String audioItemTitle = selectedItem.title;
                        Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio178001_PlaylistManager.getPrefix());
                        if ((audioItemTitle != null) && !audioItemTitle.isEmpty()) {
                            serviceIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", audioItemTitle);
                        }
                        Intent playlistLoadIntent =
                                Audio178001_PlaylistManager.createLoadIntent(this, "Audio178001_playlist.json");
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        // With the cache service bound the request is a direct call; otherwise the
                        // same request is sent as a started-service DOWNLOAD intent carrying the
                        // autoplay PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // A PendingIntent could not be created, so nothing is queued and the
                            // event is consumed.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        String eventName = getEventName();
                        String activityTitle = getString(
                                R.string.Audio178001_activity_title);

                        Analytics.logEvent("Audio", "Play", "Audio178001");
                    }
                }
                break;
            }
            case ID_DOWNLOAD:
                // Plain download without playback; live and non-cacheable items are skipped, and
                // an unbound cache service gets a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isCacheable() &&
                            !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; no intent fallback is used here.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case ID_PLAY:
            case ID_PLAY_NOW: {
                // ID_PLAY and ID_PLAY_NOW share one path: play the row and log a Play event.
                playTrack(index);

                String eventName = getEventName();
                String activityTitle = getString(
                        R.string.Audio178001_activity_title);

                Analytics.logEvent("Audio", "Play",
                        "Audio178001");
                break;
            }
            case ID_PAUSE_PLAYBACK:
                // Pause acts only on the row that is the current track of the playlist the service
                // is playing; autoplay is turned off before the pause action is sent.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ID_STOP_PLAYBACK:
                // Stop follows the same rule as pause: only the service's current track of this
                // same playlist is stopped.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ID_RESET_PLAYBACK:
                // On the current track this rewinds the service and zeroes its stored progress;
                // for any other row only the stored progress is zeroed, which needs the cache
                // service. The list is redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean updateView = false;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case ID_DELETE_CACHED_FILE:
                // Deletes the row's cached file, directly through the bound cache service or else
                // with a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent deleteFileIntent =
                                    new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
                            startService(deleteFileIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, including cases whose conditions were not met.
        return true;
    }

    /**
     * Forms "title (album, artist, year)" from whichever parts are non-empty, appends the uri when
     * the item is shareable, and wraps the result in the listening_to string. Example: title
     * "Track 1", artist "Choir", no album or year gives "Track 1 (Choir)". Without a title the uri
     * alone is used; with neither, an empty string goes into listening_to.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Without album, artist or year there are no parentheses, just the title.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = audioItem.title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText += audioItem.title;
                }
                // The uri is separated from the title part by a space.
                if (audioItem.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                trackText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Called from fetch callbacks; it clears the pending state at once and posts the dialog work
     * to the main thread. With stream statistics the title gains the stream's song title two line
     * breaks below, and the statistics text lists status, listeners, peak, maximum and bitrate;
     * artist, album and year are cleared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    String newShoutcast = "";
                    // StreamMetadata.empty() is compared by identity and treated like null: only
                    // the playlist title is shown.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        String nl = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        newShoutcast = getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // Logs whether the stream uri differed from lastBadHtml.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewTrackInfo(item.uri) ?
                                    "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; null is never new.
     */
    private boolean isNewTrackInfo(String fileURL) {
        return ((fileURL != null) && !fileURL.equals(lastBadHtml));
    }

    /**
     * Marks the index current in the playlist, hands the playlist to the service and sends a PLAY
     * intent for that index. If the service is not bound yet the same intent also binds it;
     * otherwise the seek bar is refreshed at once. The item is read from the adapter, so nothing
     * is sent before refreshPlaylistView has installed one, and without a bound service only the
     * current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes updateSeekBar treat the title as stale and show
            // the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The private file named by PRIVATE_PREF_NAME, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PRIVATE_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (the layout manager
     * reports -1), and with a playlist also the player state name and current index; called from
     * onPause and before a refresh.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Yields "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity; most UI
     * updates and receivers are limited to this case.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes the control strip from the service. When this activity's playlist is not the
     * service's, everything resets to 0:00 and no_track. Otherwise the bar's maximum is the
     * duration, position and total time are shown with -1 shown as 0:00, and progressUpdater is
     * posted while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        String totalTimeText = null;
        String currentTimeText = null;

        if ((audioService == null) || !isCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusView();
            // The list is redrawn so rows drop any playing highlight taken from the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (!audioService.hasTrack()) {
                seekBar.setProgress(0);
            } else {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was not cached yet or the text is
                // missing or still no_track, so an error or newer broadcast text stays.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentProgress = audioService.getPosition();
                if (currentProgress != -1) {
                    seekBar.setProgress(currentProgress);
                    currentTimeText = getTimeText(currentProgress);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    totalTimeText = getTimeText(totalTime);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);

                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself each second while playing; every
                    // updateSeekBar call while playing posts another run.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            // The listener is set on each call; only user drags seek, and only on the service's
            // own playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || (audioService == null)) {
                        return;
                    }
                    if (isCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String timeText = getTimeText(progress);
                    setCurrentTime(timeText);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the bar and time label to the service position and reposts itself after 1000 ms while
     * playing; it stops when the service is gone, when onStop cleared seekBar, or when playback is
     * no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String currentTimeText = "";
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentTimeText = getTimeText(progress);
                } else {
                    // A -1 position is passed to the bar as is, while the label shows 0:00.
                    seekBar.setProgress(progress);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                return;
            }
        }
    };

    /**
     * Stops the pause blink and leaves the time visible; needs both the timer and the cached time
     * view.
     */
    private void showStatusView() {
        if ((progressTicker != null) && (currentTimeView != null)) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays and save
     * it to the JSON file. A builder playlist carrying the stored shuffle and repeat modes is
     * placed in the manager first; the result arrives as a PLAYLIST_EXPANDED broadcast, which
     * stops the refresh animation started here.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio178001.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178001_PlaylistManager.class);

        Playlist.PlaylistExpander builder;
        builder = new Playlist.PlaylistExpander(this);
        builder.key = EXTERNAL_ROOT + "playlist_513723_552196_178001";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio178001_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178001_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178001_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178001_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178001_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178001_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist; the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio178001.PlaylistManager.action.SAVE", null,
                this, Audio178001_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178001_playlist.json");
        Audio178001_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that matches this one keeps its index; one that is a different
        // playlist leaves the service untouched. For the same playlist the new list takes the
        // service's current track: by stored index if that item still matches, else by item
        // search, then by uri. Example: the service is at index 4 but the reloaded list moved that
        // track to 6, so indexOf finds 6 and it becomes current.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if ((activeIndex == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = newPlaylist.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // An index not found stays -1 and fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The player state is copied so the new list reflects whether the service is
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False only when a TelephonyManager exists and reports no phone type; a missing manager
     * counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL; the playlist and service fallbacks
     * apply only when the preferences object is null. valueOf throws if the stored name is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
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
     * Applies the mode to this playlist and to the service's, reshuffling the service list only
     * when it is not already in this playlist's order, then updates the icon, stores the mode and
     * shows the optional message. Switching to SEQUENTIAL only sets the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update currently playing playlist, if there is one.
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF; the playlist and service fallbacks apply
     * only when the preferences object is null, and an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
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
     * Sets the mode on the service and on this playlist, updates the indicator, stores the mode
     * and shows the optional message; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty text is ignored; otherwise the shared toast is created once and reused for every
     * message.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The refresh item's expanded action view serves as the progress indicator; before the menu
     * exists only the refreshing flag is set.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            // Start once the refresh item is available
            refreshing = true;
        }
    }

    /**
     * refreshing is cleared even when there is no item, so a later menu build does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Before API 23 (M) write-settings access is granted at install, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * cancel goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request and asks the user; yes opens the system write-settings screen for this
     * package and keeps the pending values for onActivityResult, while no or cancel clears them.
     */
    private void requestWriteSettings(final int permType, int index) {
        pendingPermissionType = permType;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        break;
                }
                pendingPermissionType = -1;
                pendingIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Stores the pending request, then: storage permission missing means asking for it, with an
     * explanation dialog first when the system says a rationale is due, and
     * onRequestPermissionsResult finishes the job; permission held means the sound is set now and
     * the pending values are cleared.
     */
    private void checkPermissionAndSet(int permType, int index) {
        pendingPermissionType = permType;
        pendingIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, so the sound type
                                // comes back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio178001.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                        pendingPermissionType = -1;
                        pendingIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permType);
            }
            return;
        }

        // permType values 1 to 3 map to the ringtone, notification and alarm types; any other
        // value sets nothing.
        switch (permType) {
            case PERM_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERM_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType= -1;
        pendingIndex = -1;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live item, and
     * ringtones also need a phone; each failure shows a toast. The work goes to SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type, and its broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int mediaType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (mediaType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", mediaType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mediaType) {
        int soundTypeID = R.string.ringtone;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeID =R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return getString(soundTypeID);
    }

    /**
     * Inflates the control strip, wires the buttons, sets up the list, restores dialog and refresh
     * state, then gets the playlist one of three ways: the manager already loading it, a LOAD from
     * the saved JSON file when expandable, or a direct build from resource arrays. Theme colours
     * are applied last so they reach the views inflated here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178001_activity_title);

        // The stub is swapped for music_controls; NO_ID leaves the inflated root with the id from
        // its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and the two indicators all route to onClick.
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        // Restores the track-info dialog contents, title text and refresh flags; a saved
        // pendingItem means a fetch was in progress, which sets gettingTrackInfo for the max-age
        // choice below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // isLoading true means the manager already has this playlist in progress; expandability is
        // then recomputed only on a fresh start, and the spinner resumes if the manager is
        // expanding.
        boolean managerHasPlaylist = Audio178001_PlaylistManager.isLoading(this);
        if (managerHasPlaylist) {
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.isExpandable(this,
                        R.array.Audio178001_track_types,
                        R.array.Audio178001_track_files));
                needRefresh = playlistExpandable;
            }
            if (Audio178001_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = (Playlist.isExpandable(this,
                    R.array.Audio178001_track_types,
                    R.array.Audio178001_track_files));
            if (playlistExpandable) {
                needRefresh = true;
                // With a restored info dialog or fetch the max age is 0; otherwise a saved
                // playlist up to one day old is accepted.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ?
                        MAX_PLAYLIST_AGE : 0);
                Intent playlistLoadIntent =
                        new Intent("pro.holy.bible.king.james.Audio178001.PlaylistManager.action.LOAD", null,
                        this, Audio178001_PlaylistManager.class);
                playlistLoadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio178001_playlist.json");
                playlistLoadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(playlistLoadIntent);
            } else {
                // Non-expandable playlist: built synchronously from the resource arrays and shown
                // at once.
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.key = EXTERNAL_ROOT + "playlist_513723_552196_178001";
                builder = builder.fromResources(this,
                        R.array.Audio178001_track_files,
                        R.array.Audio178001_track_titles,
                        R.array.Audio178001_track_descriptions,
                        R.array.Audio178001_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once here and filled in onPrepareDialog on each showDialog. The
     * info dialog's view is kept in trackInfoView for that; closing or cancelling it clears
     * showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next request builds a new one; with no fetch running it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the stored fields, or starts the fetch when the progress dialog
     * is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Content comes only from stored fields, so the dialog can be rebuilt after
                // recreation; a section with empty text hides its heading, rule and text together.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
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
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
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
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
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
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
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
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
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
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;
            }
            // Preparing the progress dialog starts the fetch for pendingItem; results arrive on
            // callbacks and are applied through mainHandler.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final AudioItem item = pendingItem;
                // No item to fetch: show an error toast and log the failure.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio178001.this,
                                        R.string.error_could_not_get_track_details,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info",
                            "Error (AudioItem null)");
                    return;
                }
                // Live streams query stream metadata; other tracks read tags from the asset file
                // or the uri.
                if (item.type.isLive()) {
                    final String filename = item.uri;
                    // A uri equal to lastBadHtml skips the query and shows the dialog with empty
                    // metadata.
                    if (isNewTrackInfo(filename)) {
                        pendingItem = item;
                        final StreamInfoTask.ResultListener handler = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata info) {
                                // A result for an item that is no longer pending, or arriving
                                // while the activity is finishing or destroyed, is dropped.
                                if ((item == pendingItem) && !isFinishing() && !isDestroyed()) {
                                    if ((info != null) && (info != StreamMetadata.empty())) {
                                        showTrackInfo(item, info);
                                    } else {
                                        if (item != null) {
                                            showTrackInfo(item, null);
                                        } else {
                                            if (mainHandler != null) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(Audio178001.this,
                                                                R.string.error_could_not_get_track_details,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            Analytics.logEvent("Audio", "Show Track Info",
                                                    "Error (HtmlInfo null)");
                                        }
                                    }
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(handler);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        break;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                } else {
                    pendingItem = item;
                    final TrackInfoListener handler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata info) {
                            // Only the item still pending may update the dialog; clearing the
                            // pending state first makes a second result for it a no-op.
                            if (item == pendingItem) {
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                            String newTitle;
                                            String newArtist;
                                            String newAlbum;
                                            String newYear;
                                            // Tag values replace the playlist title only when
                                            // non-empty; album and artist default to empty, and
                                            // year is always empty here.
                                            if (info != null) {
                                                newTitle = ((info.title != null) && (info.title.length() > 0) ?
                                                        info.title : item.title);
                                                newAlbum = ((info.album != null) && (info.album.length() > 0) ?
                                                        info.album : "");
                                                newArtist = ((info.artist != null) && (info.artist.length() > 0) ?
                                                        info.artist : "");
                                                newYear = "";
                                            } else {
                                                newTitle = item.title;
                                                newAlbum = "";
                                                newArtist = "";
                                                newYear = "";
                                            }

                                            trackInfoTitle = newTitle;
                                            trackInfoAlbum = newAlbum;
                                            trackInfoArtist = newArtist;
                                            trackInfoYear = newYear;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);

                                            Analytics.logEvent("Audio", "Show Track Info",
                                                    info != null ? "Valid" : "Invalid");
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asset tracks are opened through AssetManager, under the playlist folder when
                    // one is set: folder "audio" and uri "a.mp3" give "audio/a.mp3". A failed open
                    // clears the pending state and shows an error toast.
                    if (item.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(handler);
                        infoTask = task;
                        try {
                            final String filename = item.uri;
                            final String audioFolder = (playlist != null) ? playlist.folder : null;
                            final String fileURL = ((audioFolder != null) && !"".equals(audioFolder)) ?
                                    audioFolder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileURL)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio178001.this,
                                                R.string.error_could_not_get_track_details,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask task = new TrackInfoTask(handler);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Binds the audio service with a START intent unless already bound or binding, binds the cache
     * service, registers the three local receivers once each and refreshes the seek bar; onStop
     * undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * On connect: take the service from the binder, refresh the UI, start the pause blink if this
     * playlist is paused, then reconcile playlists and run any pending autoplay. Disconnect only
     * clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The null checks below cover a null reference from serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if ((audioService != null) && isCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as the service having none, in which
                // case it is given this activity's playlist.
                boolean isCurrentPlaylist = (servicePlaylist != null) && (servicePlaylist.size() != 0);
                if (isCurrentPlaylist) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means both sides share one current index
                        // and state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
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
     * On connect, switches the cache to the shared file, merges this screen's own cache file into
     * it, then starts CacheSyncTask; onStop cancels the task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio178001_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178001.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Flags a retained-instance configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * AdManager.resume runs only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; the other fields
     * are saved as they stand so onCreate and onPrepareDialog can rebuild the dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds both services, unregisters the receivers and drops the cached title and seek bar so
     * later callbacks find nothing to update.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio178001_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        showStatusView();
        stopRefreshAnimation();
    }

    /**
     * Cancels any details fetch and drops pendingItem so a late callback fails its item ==
     * pendingItem check.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Back from the write-settings screen: continue with the pending sound if access is now
     * granted, otherwise forget it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingIndex != -1)) {
                    checkPermissionAndSet(pendingPermissionType, pendingIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode is the sound type from checkPermissionAndSet; a grant sets that sound for
     * pendingIndex, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERM_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERM_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType= -1;
        pendingIndex = -1;
    }

    /**
     * Keeps share as an always-shown action unless showShareOption is false, and keeps refresh
     * only when needRefresh is set; a refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves list state and expands the playlist again. Shuffle items fall through to
        // the base class after applying the mode; repeat items return true only with a playlist.
        // Share prefers the service's now-playing text plus a shareable uri, then this playlist's
        // current track, then a generic text.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                savePreferences();
                loadPlaylist();

                String eventName = getEventName();
                String activityTitle = getString(
                        R.string.Audio178001_activity_title);

                Analytics.logEvent("Audio", "Refresh",
                        "Audio178001");
                Analytics.logEvent("Audio", "Refresh", null);

                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    return true;
                }
                break;
            case R.id.share:
                String songTitle = "";

                // The service's text is used only when it has a track and the text is not
                // no_track; a shareable current item adds its uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        songTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    songTitle = buildTrackDescription(playlist.getCurrentItem());
                }

                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to,
                            DisplayNames.getName(this, savedTrackIndex));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(intent);
                return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem selItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selItem != null) {
                    selItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int selITemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selITemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selITemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selITemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selItem = subMenu.findItem(selITemId);
                if (selItem != null) {
                    selItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Button handlers */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist; prev and next go to the service only when it holds this playlist, otherwise
        // they move the local current index. Shuffle toggles; repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getString(
                            R.string.Audio178001_activity_title);

                    Analytics.logEvent("Audio", "Play",
                            "Audio178001");
                }
                break;
            }
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
                switch (getRepeatMode()) {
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
                }
                break;
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the service's. STATE_CHANGED updates
     * buttons, time and blink per state and redraws the list; text, position and error broadcasts
     * update the title or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                int playerType = intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showStatusView();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showStatusView();
                        // After a stop the title is blanked unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, new text blanks a title that is not
                // no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached, that is after
                // updateSeekBar ran since the last onStop.
                if (seekBar != null) {
                    int currentProgress = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentProgress);
                    String currentTimeText = getTimeText(currentProgress);
                    setCurrentTime(currentTimeText);
                }
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * onReceive is empty, so any broadcast delivered to this receiver has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it into
     * the service and redraw the list and indicators. LOADED also saves it and refreshes the seek
     * bar; EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it reflects whether the service held
                // the old playlist or none at all.
                boolean isCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio178001_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // The blink resumes when the reloaded playlist is the service's and playback
                    // is paused.
                    if ((audioService != null) && isCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylist();
            } else if ("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio178001_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio178001.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // valueOf throws for an unknown status name; only an expansion error needs
                    // handling here, which stops the spinner.
                    PlaylistStatus playbackState = PlaylistStatus.valueOf(stateStr);
                    switch (playbackState) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both branches are empty, so results from SetRingtoneService cause no visible change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

    }
}
