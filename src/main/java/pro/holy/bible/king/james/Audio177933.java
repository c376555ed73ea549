/*
 * Shows one audio playlist, drives playback through a bound AudioService, and keeps each track's
 * cache state in step through a bound AudioCacheService. onCreate either builds the list from
 * resource arrays or asks the playlist manager service to load or expand it. The manager's answer
 * comes back as a local broadcast to PlaylistManagerReceiver, which hands the list to the recycler
 * and to the service. onStart binds both services and registers three receivers, and onStop saves,
 * cancels, unbinds and unregisters in turn. Player state comes back as broadcasts to
 * AudioServiceReceiver and is polled once a second while playing, to update the seek bar, times,
 * title and play/pause buttons. Row context menus lead to the track info dialogs, ringtone setting
 * after permission steps, sharing and cache actions, while shuffle and repeat modes live in shared
 * preferences and are applied to both the local and the service list.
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

public class Audio177933 extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean sInitialized = true;
    /**
     * Shared by every instance; shouldShowAds asks it whether ads are enabled for this activity,
     * passing the literal "none".
     */
    private static AndromoActivity.AdHelper adChecker = new AndromoActivity.AdHelper();

    /**
     * Background color of the inflated media controls. It is taken from applyColors only when that
     * method receives a value other than -1, and otherwise keeps its default of 0.
     */
    private int controlsColor;
    /**
     * Mirror of the last text passed to setTrackTitle. It is saved under "StatusText" and restored
     * in onCreate. Several paths compare it with the no_track string to decide whether the title
     * may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after an unbind or a disconnect. Every caller checks it for null before
     * use.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart, then unregistered and nulled in
     * onStop. Null therefore means not registered, which keeps onStart from registering twice; the
     * ringtone and playlist manager receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service binding, so onStart binds only when unbound and onStop unbinds only
     * what was bound.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from its binder. It is used for downloads, deletes, progress and state
     * updates, and is also read from the background sync task.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Process-local broadcast manager obtained in onCreate. All three receivers go through it, so
     * they hear only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used for synchronizing the audio cache.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog layout, replaced each time dialog 2 is created.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved while the dialog is open,
     * reapplied after layout, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are filled before showDialog(2) and
     * saved and restored with the instance state; a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * If trackInfoTask is non-null, this is the track we are requesting track info for
     */
    AudioItem pendingInfoItem;

    /**
     * This is the task that gets the info on the current track
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI that isNewHtml treats as not new. It is saved under the key "LastBad7Html", the same key
     * onCreate reads back.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager service. It decides
     * whether onStop saves the list and whether onRestart resumes ads, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * onServiceConnected and updateRecycler clear it after acting on it. onCreate always starts it
     * at false.
     */
    private boolean pendingListRefresh;

    /**
     * True if the activity is being retained across configuration changes.
     */
    private boolean retainedInstance;

    /**
     * This is the list view containing the playlist
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager of the playlist. updateRecycler scrolls it to the saved "listIndex", and
     * saveListPosition reads its first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, present only when needRefreshAction was true at menu
     * creation. startRefreshing and stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested while no menu item existed, so onCreateOptionsMenu can
     * start it later. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It gates filling the dialog in onPrepareDialog and
     * saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this activity. The audio service may hold a different instance of the same
     * list, which isSamePlaylist detects, and onServiceConnected may swap this field for the
     * service's instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingTask;
    /**
     * The control views are cached lazily: the setters look them up by id while the field is null.
     * onStop nulls seekBar and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to DisplayNames.getName to build the fallback share text when a track yields no
     * text.
     */
    int appNameIndex = -1;

    /**
     * The ringtone request and track index are kept until the needed permission has been granted.
     */
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, holds a ringtone request across the permission dialogs
     * and the write settings screen. A value of -1 in either field means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type, read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A cached toast that we use to display messages
     */
    private Toast toast = null;

    /**
     * This is the color integer for the active icons
     */
    private int activeIconColor = -536870913;

    /**
     * This is the color integer for the inactive icons
     */
    private int inactiveIconColor = -536870913;

    /**
     * True if the service is bound
     */
    private boolean serviceBound = false;

    /**
     * True if the bind request has been made
     */
    private boolean bindRequested = false;

    /**
     * Context menu switches. Rows offer ringtone, notification and alarm items only when the
     * matching flag is true, and a share item while shareAllowed is true. shareMenuAllowed
     * controls the share item of the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * This is true when the blinking time text is shown
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from the track info callbacks therefore run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * This is the last display rotation
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is set back to -1 once onServiceConnected or updateRecycler acts on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Called by the system when binding to the audio service is successful.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Binding completes some time after bindService, so all UI that depends on the service is
        // refreshed here. The service's list wins when it is the same list as this one, since it
        // carries the current index and state. Otherwise this activity's list is handed to the
        // service without starting playback.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
        {
            // The binder exposes the service through serviceRef; the cast expects a ServiceBinder
            // whose referent is an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused track of this playlist keeps the time text blinking
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // If the player has a playlist, make sure we are displaying it.
            // Otherwise, set the current activity's playlist in the player.
            if (playlist != null && audioService != null)
            {
                final Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0)
                {
                    // Adopting the service's instance makes the rows show the track and state the
                    // player actually has.
                    if (playlist.isSamePlaylist(newList))
                    {
                        playlist = newList;
                        // Every setPlaylist in this class is followed by startIndex = 0, and most
                        // also by setAutoPlay(false), so handing over a list does not by itself
                        // start audio.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                else
                {
                    // A service with no list, or with an empty one, receives this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An autoplay index from the launch intent takes precedence over a pending
                // refresh, which would play track 0. Both flags are cleared after one play, so a
                // later reconnect does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingListRefresh = false;
                }
                else if (pendingListRefresh)
                {
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }

            // The indicators follow the saved preferences, not the service's list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its reference and bindRequested stays
            // true, so onStart does not bind again until onStop resets both.
            serviceBound = false;
        }
    };

    /**
     * Called by the system when binding to the cache service is successful.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
        {
            // The shared cache file is selected before the activity's own cache file is merged.
            // The sync task is started only after both calls, once per connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio177933_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field rather than a constructor argument,
            // so the field must be set before execute.
            cacheSyncTask.activity = Audio177933.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Used to blink the current time text view
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current flag and then inverts it, so ticks alternate between
            // visible and invisible. The tick interval is set inside BlinkTimer.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * This is the runnable that updates the progress bar and current position indicator
     * while audio is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                // Nothing to do because the audio service is not running
                return;
            }

            if (seekBar != null)
            {
                // getPosition returns -1 when no position is known; in that case the time text
                // shows 0:00.
                final int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // If we are playing, post ourselves again
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void loadAds()
    {
        // Runs the base ad loading, then AdManager.load(), the same call onCreate makes near its
        // end.
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    public void onClick(final View view)
    {
        // Dispatches on the clicked view's id: play, pause, stop, previous, next, and the shuffle
        // and repeat indicators. Play, pause and stop do nothing while no service reference
        // exists.
        if (view == null)
        {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                // Play always hands this activity's list to the service first, then asks it to
                // start at the list's current index, or at 0 without a list. PLAYER_TYPE 0 is sent
                // with every play request in this class.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentTrack;
                if (this.playlist != null)
                {
                    currentTrack = this.playlist.getCurrentIndex();
                }
                else
                {
                    currentTrack = 0;
                }
                intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getString(R.string.Audio177933_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177933");
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                // Pause and stop are sent as startService requests using action strings the
                // service supplies, not as direct method calls.
                final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list, it performs the skip itself. Otherwise only the
            // local current index moves and the rows are redrawn, without starting playback. The
            // next button follows the same rule using advance with MANUAL.
            if (this.isPlayingThisPlaylist())
            {
                final Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(previousIntent);
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingThisPlaylist())
            {
                final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            }
            else if (this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the saved preference rather than the playlist field, so the button
            // stays in step with the stored mode even before a playlist exists.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
            // example, a saved ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs
            // toast.
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service Receivers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This is the receiver for the audio service player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Every broadcast is ignored unless the service holds this activity's list, so
            // playback started from another playlist does not change these controls.
            final String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state travels as an enum constant name. valueOf throws if the extra is
                    // missing or names no constant.
                    final String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                    intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState)
                    {
                        case Playing:
                            // updateNowPlayingUi sets the seek bar maximum and starts the
                            // once-a-second progress updater.
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;

                        case Paused:
                            // A paused track keeps its position and blinks the current time text.
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;

                        case Preparing:
                            // While a track is loading, the pause button shows, blinking stops and
                            // the position resets to the start.
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // On stop the title is blanked, unless it already shows the no_track
                            // placeholder.
                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopTitleBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Update the list, so the rows can show the state of the current track
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra, defaulting to 0, drives both the bar and the time
                        // text.
                        final int seekPos = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                }
                else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Get the name of the track, or use the "no track" text if not available
                    final String trackName = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                    final String display;
                    // A missing or empty name shows no_track. A stopped player blanks a real name
                    // unless the title already shows the placeholder, matching the Stopped case
                    // above.
                    if (trackName == null || trackName.length() == 0)
                    {
                        display = getString(R.string.no_track);
                    }
                    else
                    {
                        // If the player is stopped, we put an empty string here
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            display = "";
                        }
                        else
                        {
                            display = trackName;
                        }
                    }

                    setTrackTitle(display);
                }
                else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title text; a broadcast without a message
                    // leaves the title as it is.
                    final String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        // Show the error message in the text view
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist manager service receiver
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This is the receiver for responses from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Handles the playlist manager's outcomes: a loaded list, a list that could not be
            // loaded, an expanded list and an error.
            final String action = intent.getAction();
            // isSamePlaylist ends false when the service is unbound or holds a different list. A
            // service holding no list counts as the same, so it then receives this list. The test
            // runs against the old list, before the field is replaced.
            boolean isSamePlaylist = true;
            if ("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isSamePlaylist = false;
                }

                // The modes come from the preferences, not the loaded playlist,
                // so we make sure they are set in the playlist
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The manager publishes its result through a static current playlist. A null
                // result leaves the activity's state untouched.
                final Playlist newPlaylist = Audio177933_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // mergePlaylist carries the service's current track over to the new list. The
                    // following calls show the list, refresh the indicators and save it back
                    // through the manager.
                    mergePlaylist(playlist);

                    // Show the playlist in the recycler view
                    updateRecycler();
                    updateModeIndicators();
                    savePlaylist();

                    // Only when isSamePlaylist is true is the new list also pushed into the
                    // service here.
                    if (isSamePlaylist)
                    {
                        // Set the new playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expansion from the resources; a
                // PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
                return;
            }
            if ("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded list, except that nothing is saved here, because the
                // expansion request already asks the manager to save afterwards. The refresh
                // spinner stops whether or not a list arrived.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isSamePlaylist = false;
                }

                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                final Playlist newPlaylist = Audio177933_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(playlist);

                    // Show the playlist in the recycler view
                    updateRecycler();
                    updateModeIndicators();

                    if (isSamePlaylist)
                    {
                        // Set the new playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
                return;
            }
            // Only the ERROR action enters this branch; PLAYLIST_SAVED needs no handling.
            if (!"pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra holds a PlaylistStatus name. Only an expansion error
                    // changes the UI, by stopping the refresh spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Cache service receiver
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Receiver for broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177933_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adChecker.isEnabled(this, "none");
    }

    /**
     * Sets the main layout used by this activity.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(final int actionBarTextColor, final int toolbarColor)
    {
        // Set the controls background color
        if (actionBarTextColor != -1)
        {
            controlsColor = actionBarTextColor;
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(controlsColor);
            }
        }

        // The toolbar color argument decides the icon colors; see applyThemeColors.
        applyThemeColors(toolbarColor);
    }

    private void applyThemeColors(final int titleTextColor)
    {
        // Find the color for the active icons, from the toolbar theme unless one is given
        if (titleTextColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeIconColor = titleTextColor;
        }

        // Use the same color for the inactive color, and change it later
        inactiveIconColor = activeIconColor;
        // Without a toolbar theme the inactive color stays equal to the active one. With a theme,
        // it is derived from the theme's secondary text color and the active color.
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        // Update all the colors in the media controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeIconColor);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Setup order matters: the controls must be inflated before their buttons are looked up
        // and wired, and the recycler must exist before any playlist is shown.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177933_activity_title);

        // Inflate the music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only while null. Every
        // control click goes to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the recycler that adapter changes do not alter its own size, so it
        // can skip resizing itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;
        if (savedInstanceState != null)
        {
            // An in-flight track info request, saved as GettingTrackInfo, also counts as
            // requested, and trackInfoRequested then forces a maximum age of 0 on the playlist
            // load below. Each key read here must match onSaveInstanceState.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title through setTrackTitle writes both the text view and
                // statusText.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoRequested = false;
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingListRefresh = false;

        // Unless the manager is already loading, the playlist comes from one of two sources.
        // Expandable resources go through a LOAD request to the manager and arrive by broadcast,
        // while plain resources are built right here.
        if (!Audio177933_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177933_track_types,
                    R.array.Audio177933_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved playlist older than a day is reloaded, unless track info is being shown
                final long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                final Intent loadIntent = new Intent(
                        "pro.holy.bible.king.james.Audio177933.PlaylistManager.action.LOAD",
                        null, this, Audio177933_PlaylistManager.class);
                // The file name must match the one used by savePlaylist, expandPlaylist and the
                // context menu's load intent.
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio177933_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // For plain resources, the list is built synchronously from the four resource
                // arrays with the saved modes and shown at once, with no round trip through the
                // manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same key, so both paths build a list under one key.
                expander.key = "Audio177933/playlist_513723_552196_177933";
                final Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Audio177933_track_files,
                        R.array.Audio177933_track_titles,
                        R.array.Audio177933_track_descriptions,
                        R.array.Audio177933_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateRecycler();
            }
        }
        else
        {
            // A load is already running. A fresh start recomputes the expandable flag, while a
            // recreated activity keeps its saved value; the result arrives through the receivers
            // registered in onStart.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177933_track_types, R.array.Audio177933_track_files);
            }
            // A running expansion restarts the spinner. With no menu yet, startRefreshing only
            // records the request.
            if (Audio177933_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            // The rotation at creation is kept in lastRotation.
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the icon colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        // onStart binds both services and registers the three receivers, and onStop undoes each
        // step. Each bind and register is guarded so it happens once per start.
        super.onStart();

        // Load the player type from preferences
        streamMode = PodcastPreferences.getPlayerType(this);

        // Try to bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            // bindRequested blocks a second bind while the first connection is still pending,
            // before serviceBound turns true.
            bindRequested = true;
            final Intent serviceIntent = new Intent(
                    "pro.holy.bible.king.james.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; the cache sync task starts once it is bound
        if (!cacheBound)
        {
            // The cache sync task is started from cacheConnection once this bind completes.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook the service broadcast receiver
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Hook the set ringtone service broadcast receiver
        if (ringtoneReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Hook the playlist manager broadcast receiver
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the view with the audio service state
        updateNowPlayingUi();
    }

    /**
     * Shows the state of the audio service in the media controls
     */
    private void updateNowPlayingUi()
    {
        // The seek bar is looked up again on each call, because onStop drops the cached reference.
        // Without the bar, nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Set the seek bar max position and progress
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Enable the seek bar
            seekBar.setEnabled(true);
            // The bar maximum is the service's duration and its progress is the position.
            // TimeFormat formats both values for the time texts.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now playing text replaces the title only when the view is not yet
                // cached, no status exists, or the placeholder is showing. An error message set by
                // a broadcast is therefore not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the seekBar and times as needed
                String pos;
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    pos = TimeFormat.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }
                setCurrentTimeText(pos);

                // A duration of -1 shows as 0:00.
                final int duration = audioService.getDuration();
                String durationString;
                if (duration != -1)
                {
                    durationString = TimeFormat.format(duration);
                }
                else
                {
                    durationString = "0:00";
                }

                setTotalTimeText(durationString);

                // If the player is playing, post the progress updater every second
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Dragging seeks the player only when it holds
            // this list, while the time text follows the thumb either way. fromUser filters out
            // progress set by code.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                      final boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Reset the seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Reset the list since it is no longer active
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the current time blinking and leaves it visible
     */
    private void stopTitleBlink()
    {
        // Nothing happens until currentTimeView has been looked up. The view is then forced
        // visible, since the blinker may stop on an invisible tick.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the current time blinking
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    private void resetProgress()
    {
        // Resets the position to the start, looking up the seek bar first if onStop dropped it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onStop()
    {
        // Teardown runs in order: the playlist is saved while the service reference is still
        // usable, and the sync task is cancelled before the cache service is unbound. Only then
        // are both services unbound and the receivers removed.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Audio177933_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Stop the cacheSyncTask task if it is running
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background pass. A cancelled AsyncTask then calls
            // onCancelled instead of onPostExecute, so no redraw follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the audio service
        if (serviceBound)
        {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // unbind the cache service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unhook the receiver for broadcasts from the audio service.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unhook the receiver for broadcasts from the set ringtone service
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unhook the receiver for broadcasts from the playlist manager service
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleanup the UI components
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshing();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Each key written here is read back in onCreate. The pending info item is written only
        // while a fetch is running.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the last stored offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        // A running track info task is cancelled, and the pending item and the service reference
        // are dropped along with the activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 is the return from the system write settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the stored request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Permission was not given, reset the pending data
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The request code is the ringtone type code 1, 2 or 3 passed by
        // setRingtoneWithPermission, mapped here to the RingtoneManager type. For example, code 3
        // becomes TYPE_ALARM, whose value is 4. Other codes go to the base class, and the pending
        // request is cleared whatever the outcome.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // These are managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
        // while info is fetched. Preparing dialog 3 is what starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // There is nothing to fill unless the dialog is meant to be open and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                // Handle the title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows track_has_no_title.
                    final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                       trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Handle the artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist here; album, year, stream metadata and description below)
                // has a heading, a line and a text. All three are hidden when the value is null or
                // empty, and shown with the text otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                // Handle the album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                // Handle the year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                // Handle the shoutcast metadata
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                // Handle the description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The restoring scroll is posted so it runs after the new text has been
                        // laid out. Scrolling right away would be limited by the old content
                        // height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // For a live stream, metadata is fetched only when its URI differs from
                // lastBadHtml; otherwise the dialog opens at once with empty metadata.
                // StreamInfoTask reports through showTrackInfo.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null)
                {
                    if (infoItem.type.isLive())
                    {
                        if (isNewHtml(infoItem.uri))
                        {
                            pendingInfoItem = infoItem;
                            final StreamInfoTask metadataTask = new StreamInfoTask(
                                    new StreamInfoTask.ResultListener()
                                    {
                                        @Override
                                        public void onResult(final StreamMetadata metadata)
                                        {
                                            showTrackInfo(infoItem, metadata);
                                        }
                                    });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{infoItem.uri});
                        }
                        else
                        {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                        break;
                    }

                    // Other items read their tags through TrackInfoTask. Its listener clears the
                    // task fields, then posts the dialog change through handler, so removeDialog
                    // and showDialog run on the main thread.
                    pendingInfoItem = infoItem;
                    final TrackInfoListener listener =
                            new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(final TrackMetadata info)
                                {
                                    trackInfoTask = null;
                                    pendingInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        removeDialog(3);
                                                        // A missing or empty tag title falls back to the
                                                        // item title. Without metadata, album, artist and
                                                        // year become empty; stream metadata is always empty
                                                        // for tracks, and the description comes from the
                                                        // item.
                                                        trackInfoTitle = info != null ? info.title : null;
                                                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                                        {
                                                            trackInfoTitle = infoItem.title;
                                                        }
                                                        trackInfoAlbum = info != null ? info.album : "";
                                                        trackInfoArtist = info != null ? info.artist : "";
                                                        trackInfoYear = info != null ? info.year : "";
                                                        trackInfoShoutcast = "";
                                                        trackInfoDescription = infoItem.description;
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                });
                                    }
                                }
                            };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set. For example, folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3"; an empty or missing folder uses the uri alone.
                    if (infoItem.isAsset())
                    {
                        final TrackInfoTask assetTask = new TrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            final String fileName = infoItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String filePath = folder != null && !"".equals(folder) ?
                                                    folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (final IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Show what is known about the track without file tags
                                                removeDialog(3);
                                                setStreamTrackInfo(infoItem, null);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                            }
                        }
                        break;
                    }
                    // Any other item is passed to the task by its URI string.
                    final TrackInfoTask streamTask = new TrackInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{infoItem.uri});
                    break;
                }

                // With no pending item, the progress dialog is removed and an error toast shown,
                // both posted through handler.
                if (handler != null)
                {
                    handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audio177933.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 3:
            {
                // Progress dialog 3 has no buttons. Backing out cancels the fetch and removes the
                // dialog, so the next request builds a new one.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the dialog cancels the running track info task
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return dialog;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new info view is inflated each time this dialog is created, and
                // onPrepareDialog then fills whichever instance is current.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int which)
                                    {
                                        // Closing by the button or by cancelling clears
                                        // showingTrackInfo, so later preparation and state saving
                                        // treat the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(final DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    private boolean isNewHtml(final String html)
    {
        // Null is never new. Any other URI is new unless it equals lastBadHtml, so while
        // lastBadHtml is null every non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track info dialog fields from the item and its stream metadata.
     */
    void setStreamTrackInfo(final AudioItem item, final StreamMetadata metaData)
    {
        String shoutcast;
        // Metadata counts only when it is not the shared empty instance, compared by reference.
        if (metaData != null && metaData != StreamMetadata.empty())
        {
            final String eolStr = System.getProperty("line.separator");

            // Show the title and current song
            trackInfoTitle = metaData.getSongTitle().length() > 0 ?
                             item.title + eolStr + eolStr + metaData.getSongTitle() : item.title;

            // The metadata text has five lines: online when status is non-zero and offline when it
            // is 0, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metaData.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eolStr)
                    .append(getString(R.string.metadata_current_listeners,
                            metaData.currentListeners, metaData.uniqueListeners)).append(eolStr)
                    .append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).append(eolStr)
                    .append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).append(eolStr)
                    .append(getString(R.string.metadata_bitrate, metaData.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info carries no artist, album or year, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metaData)
    {
        // The task fields are cleared at once on the calling thread, while the dialog changes and
        // the analytics event are posted through handler.
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            setStreamTrackInfo(item, metaData);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            // The label records whether the item's URI counts as new at the time
                            // the runnable runs.
                            Analytics.logEvent("Audio", "Show Track Info",
                                    isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                        }
                    });
        }
    }

    /**
     * Called when the context menu is created for a row of the list.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Rows outside the list get no menu. Each item's id is the row position and its group id
        // the action: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also requires telephony; see hasTelephony.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        // -1 is not a row position, so such items go to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Info makes the chosen item pendingInfoItem and shows dialog 3; preparing that dialog
        // starts the fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Ringtone, notification and alarm each need two permissions. Write settings comes
            // first, through the system screen when missing, then external storage, handled by
            // setRingtoneWithPermission. Groups 2 and 3 follow the same steps with their own type
            // code.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            // Share sends a plain text SEND intent built by buildShareText, falling back to the
            // app-name text when that comes back empty.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            final String text = buildShareText(audioItem);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, DisplayNames.getName(this, appNameIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Group 11 downloads a cacheable, non-live track for playback. A PLAY request to
            // AudioService carries the track index, playlist id, manager prefix, title and a
            // pending reload of the saved list. It is wrapped in a PendingIntent and handed to the
            // cache download as the autoplay intent.
            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and load intents are kept apart from other pending intents for
                        // the same service.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177933_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio177933_PlaylistManager.createLoadIntent(this,
                                "Audio177933_playlist.json");
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download call directly. Otherwise a
                        // DOWNLOAD intent carrying the same URI and autoplay intent starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio177933_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177933");
                        return true;
                    }
                }
                return true;
            // Group 12 downloads without playing, either directly or by intent, as above.
            case 12:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Group 13 cancels a download and needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio177933_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177933");
                return true;
            // Pause and stop act only when the service holds this list and the row is its current
            // track; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Restart moves a current track back to 0 and resets its stored progress. For any
            // other row only the stored progress is reset, which needs the cache service. The rows
            // are redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        restarted = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        restarted = true;
                    }
                    if (restarted)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete removes the cached file, directly or through a DELETE intent when the cache
            // service is unbound.
            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the "listening to" text for sharing a track.
     */
    private String buildShareText(final AudioItem item)
    {
        // The details follow the title in parentheses, skipping missing parts. Artist, album and
        // year give "T (Ar, Al, 1999)"; album and year without artist give "T (Al, 1999)"; a year
        // alone gives "T (1999)".
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item adds its URI after a space. An item without a title uses its
                // URI alone, or an empty text. The result is always wrapped in the listening_to
                // string.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showToast(final String msg)
    {
        // A single Toast is reused, so a new message replaces the one on screen instead of
        // queueing behind it. Empty messages are skipped.
        if (msg == null || msg.length() == 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String status)
    {
        // The mode is applied to this list and, separately, to the service's list. It is then
        // stored under PLAYLIST_MODE as the enum name that getSavedShuffleMode reads back.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when shuffling and either its order differs from
            // this list's or there is no local list; turning shuffle off never reorders. When the
            // service holds this very instance, the local shuffle above already reordered it, so
            // the orders match and it is not shuffled twice.
            final boolean isReset =
                shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);

            if (isReset)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode sees the new value.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode sMode)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Shuffle on keeps the current drawable and only switches to the active tint. Every
            // other mode resets the drawable and uses the inactive tint.
            switch (sMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String status)
    {
        // The service takes the mode through a setter and the local list through its field. The
        // choice is stored under REPEAT_MODE for getSavedRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode rMode)
    {
        final ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
            // active tint; OFF and any other value use the inactive tint.
            switch (rMode)
            {
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators follow the saved preferences.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playback of another list counts as not playing. Exactly one of the two buttons is
        // visible: pause while this list plays, play otherwise.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(final String fileName)
    {
        // False when the cache service is unbound or the name is null or empty. Otherwise it
        // checks whether the service's file path for the name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setAsRingtone(final int targetIndex, final int ringtoneType)
    {
        // Every type needs external storage in the mounted state, and live streams are refused.
        // Only the ringtone type also needs telephony; notification and alarm sounds work without
        // it.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem target =
                playlist.isValidIndex(targetIndex) ?
                playlist.getItem(targetIndex) :
                null;

            if (target != null)
            {
                if (!target.type.isLive())
                {
                    // A ringtone can only be set on a device with telephony
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", target);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(final int ringtoneType,
                                           final int trackIndex)
    {
        // The request is stored first so the permission callbacks can finish it. The storage
        // permission request uses the type code 1, 2 or 3 as its request code, which
        // onRequestPermissionsResult maps back.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        boolean allowed =
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                 PackageManager.PERMISSION_GRANTED);
        if (!allowed)
        {
            boolean preRational =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system suggests a rationale, a confirmation dialog comes first. Yes
            // requests the permission with the stored type code; no or cancel drops the request.
            if (preRational)
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface d, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Audio177933.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface d)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Permission has not been asked yet. Directly request
                // permissions.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            // With storage permission granted, the type code is mapped and the sound set at once;
            // codes outside 1 to 3 do nothing. The pending request is cleared afterwards.
            switch (ringtoneType)
            {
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

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        // Show a dialog explaining the need to write settings,
        // then open the screen for managing the write settings permission
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Result code 50 brings the user back through onActivityResult, which resumes the stored
        // request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface d)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons, so it must switch on the button code. Cancelling the
        // dialog calls onCancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        // From API level M on, writing system settings needs this per-app permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Older devices can always write to settings
        return true;
    }

    private void setCurrentTimeText(final String timeText)
    {
        // Each text setter looks up its view on first use and does nothing if the layout lacks
        // that view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Updates the track name text view.
     *
     * @param name The name of the current track.
     */
    private void setTrackTitle(final String name)
    {
        // statusText is updated even when no view exists, so the saved state keeps the text.
        statusText = name;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(name);
        }
    }

    /**
     * Called when the user clicks on an item in the list.
     *
     * @param position The index of the item to play
     */
    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio177933_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177933");
    }

    private void playTrack(final int targetIndex)
    {
        // The list's current index moves even when nothing can be played. The item is resolved
        // through the adapter, and the service receives the list and the index only when both the
        // item and the service exist.
        if (playlist != null)
        {
            playlist.setCurrentIndex(targetIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(targetIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", targetIndex);

            // Start the service.
            startService(intent);

            // The title view is dropped so the next update looks it up again.
            trackTitleView = null;

            // Bind to the music service if it isn't already
            if (!serviceBound)
            {
                // If the binding is gone, the play intent also binds, and onServiceConnected
                // refreshes the UI. Otherwise the UI is refreshed now.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the UI
            updateNowPlayingUi();
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds this same list, whether it is playing, paused or
        // stopped.
        boolean thisPlaylist =
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());

        return thisPlaylist;
    }

    /**
     * Returns the type name of a ringtone, for display to the user.  The name is stored as a localized
     * string resource.
     *
     * @param ringtoneType The RingtoneManager type of the selected ringtone
     * @return The string to display to the user.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        final int resourceId;
        // Only the three RingtoneManager types map to a name, and any other value throws
        // IllegalArgumentException. setAsRingtone passes only these three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        final String ringtoneName = getString(resourceId);
        return ringtoneName;
    }

    /**
     * Returns the lower-case activity type with an "_event" suffix, for use as an analytics event name.
     *
     * @return The analytics event name.
     */
    private static String getEventName()
    {
        // Always returns "audio_event".
        final String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // The manager's static current playlist is seeded with an unexpanded list carrying the
        // key, modes and owner. EXPAND is then sent with the four resource array ids, and the
        // result returns as PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
        final Intent playlistIntent = new Intent(
                "pro.holy.bible.king.james.Audio177933.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio177933_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177933/playlist_513723_552196_177933";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio177933_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177933_track_files);

        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177933_track_titles);

        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177933_track_descriptions);

        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177933_track_types);

        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177933_playlist.json");

        // SAVE_AFTER_EXPANDING asks the manager to store the expanded list, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistIntent);

        startRefreshing();
    }

    private void updateRecycler()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as its listeners, and afterwards is only
        // given the new list.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio177933);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the last list position that was saved at pause time
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay happens only when the service is stopped, or paused on another list, so running
        // playback is never interrupted. The request is consumed either way. Without an autoplay
        // index or a pending refresh, the method returns before clearing anything.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingListRefresh)
            {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            pendingListRefresh = false;
        }
    }

    /**
     * Puts the newly loaded playlist into the audio service, selecting the track
     * the service is playing if the service plays the same playlist.
     */
    private void mergePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens until both the service and the new list exist. Both callers assign the
        // playlist field before calling, so playlist and newPlaylist are the same object when
        // matches is evaluated.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service list does not match, its current track is carried into the new
                // list only if both are the same playlist. A different playlist leaves the service
                // untouched.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Try to select the playing item if it is the same item
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if the new list holds the playing item at that
                    // index. Otherwise the item is searched for by identity, then by URI. For
                    // example, a playing track at index 3 that moved to 5 after a reload is found
                    // at 5.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                        newPlaylist.getItem(currentTrackIndex),
                        audioService.getCurrentItem()))
                    {
                        final AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(nowPlaying);

                            // If the now playing item was not found, try to find one with the same URI
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied onto the new list before the list reaches the
                // service. With no service list, the new list is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs()
    {
        // The mode preferences live in a named file rather than the activity preferences, so any
        // activity opening this same name shares them.
        return getSharedPreferences(
                "pro.holy.bible.king.james.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // An absent key gives SEQUENTIAL. valueOf throws on a stored name that is not a constant,
        // so the fallback chain below runs only when getPrefs returns null.
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same scheme as getSavedShuffleMode, using REPEAT_MODE and defaulting to OFF.
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * This is used to save the first visible item position in the list at the time
     * the activity is paused
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            // Save the current list position
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // playlist.playerState must be non-null here, or name() throws.
                        editor.putString("playerState", playlist.playerState.name());
                        // The player state and current track are saved next to the position.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        // Counts as telephony when no TelephonyManager is returned or the phone type is anything
        // but PHONE_TYPE_NONE. A device without a phone radio reports NONE.
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The share and refresh items are removed unless allowed. The refresh item is kept in
        // refreshMenuItem, and a spinner requested before the menu existed starts now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            // Set the share action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Set the refresh action
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Each time the menu opens, the check marks follow the saved modes: shuffle off or on, and
        // repeat off, single or all.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                final MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so updateRecycler scrolls back to it after the
            // expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177933_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177933");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The repeat choices need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a track loaded, the share text is the now playing text plus the current item's
            // URI when shareable. Otherwise the playlist's current item, if any, goes through
            // buildShareText. An empty text falls back to the app-name text.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildShareText(playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, DisplayNames.getName(this, appNameIndex)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items are applied and then also passed on to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop asks the service to stop, and it counts as handled even when no service is
            // bound.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void startRefreshing()
    {
        // Expands the action view when the item exists, while refreshSpinning records a request
        // made before the menu was created. For example, startRefreshing during onCreate sets it
        // true; onCreateOptionsMenu then calls this again, expanding the item and setting it
        // false.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // We don't always have the menu item, so remember if we want a spinner and use it on menu create.
        refreshSpinning = refreshMenuItem == null;
    }

    private void stopRefreshing()
    {
        // Also clears any spinner request recorded before the menu existed.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void savePlaylist()
    {
        // Send a save request to the playlist manager service
        final Intent playlistIntent = new Intent(
                "pro.holy.bible.king.james.Audio177933.PlaylistManager.action.SAVE",
                null, this, Audio177933_PlaylistManager.class);

        playlistIntent.putExtra(
                "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177933_playlist.json");

        Audio177933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.resume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current list position
        saveListPosition();

        // Reset here, and set again in onRetainCustomNonConfigurationInstance when a configuration
        // change retains the instance.
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. The background pass reads the activity's playlist
         * and services through it from the worker thread.
         */
        Audio177933 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Reconciles each track's cache entry with the files on disk and, when the service is
            // bound, with the player. It returns a Boolean telling onPostExecute whether any entry
            // changed. The loops stop early once the task is cancelled.
            final Playlist currentPlaylist = activity.playlist;
            boolean listUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Queued downloads start only while Wi-Fi is connected.
                final boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null)
                {
                    // isPlaying here means the service holds this list; whether audio is actually
                    // playing is checked later.
                    final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, tracks are compared with the empty
                    // item, so no track counts as the now playing one.
                    final AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            final String uri = trackItem.uri;
                            final boolean isNowPlayingTrack = trackItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The entry is marked downloaded but its file is gone, so the flag
                                // is cleared.
                                if (cacheItem.downloaded)
                                {
                                    // The item is marked as cached, but its file is gone
                                    if (!activity.cachedFileExists(uri))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        listUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(uri))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }

                                // The status is read from the CacheItem fetched before the updates
                                // above.
                                final CacheItem.CacheState status = cacheItem.state;
                                if (wifiConnected && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                          status == CacheItem.CacheState.STREAMING) &&
                                         (!isPlaying || !isNowPlayingTrack))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }

                            // If the track is being played, set the playing state in the cache list
                            if (isPlaying && isNowPlayingTrack)
                            {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while audible, PAUSED when paused. When the player is
                                // neither, the entry and the update flag are left unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flags are reconciled with the
                    // files; play states are left as they are.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            final String uri = trackItem.uri;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (activity.cachedFileExists(uri))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(uri))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether to redraw.
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // Runs on the UI thread. The rows are redrawn only when the pass changed something and
            // was not cancelled.
            final Boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
