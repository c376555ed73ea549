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

import pro.holy.bible.king.james.CacheItem.CacheState;
import pro.holy.bible.king.james.Playlist.AdvanceReason;
import pro.holy.bible.king.james.Playlist.LoadMode;
import pro.holy.bible.king.james.Playlist.PlaylistExpander;
import pro.holy.bible.king.james.Playlist.RepeatMode;
import pro.holy.bible.king.james.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so button presses and list rows all end up in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio177996 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }// AudioCacheServiceReceiver

    /**
     * Receives the AudioService broadcasts registered in onStart and translates them into control
     * bar updates, then redraws the list after a state change so row decorations follow the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the bound service holds a playlist that
            // isSamePlaylist matches with this activity's, so playback of some other playlist
            // never alters these controls.
            if (!isServicePlayingPlaylist())
            	return;

			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives as an enum name string and is turned back with valueOf, so it
				// must spell a PlaybackState constant exactly or valueOf throws
				// IllegalArgumentException.
				String strState = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state)
				{
					// Preparing means a track is being started: the title is taken from the
					// service, the pause button is shown, blinking stops, and the seek bar and
					// current time go back to the start.
					case Preparing:
					    if (audioService != null)
					        setTrackTitle(audioService.getNowPlayingText());
					    updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the position and blanks the title, except when the title
					// already shows the no-track text, which is left in place so the player keeps
					// saying there is no track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
						    setTrackTitle("");
						}
						break;

					// refreshPlayerControls reloads duration, position and title from the service
					// and restarts the once-per-second progressUpdater chain, which had ended when
					// playback last paused or stopped.
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused brings back the play button and starts the blinking of the
					// current-time label through titleBlinker; Playing, Preparing and Stopped each
					// stop it again.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

                // make sure the list is in sync
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                {
                    recyclerAdapter.notifyDataSetChanged();
                }
			}
			else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is in the same units as the seek bar's maximum, which
				// refreshPlayerControls sets from the service's getDuration, so the value can be
				// applied directly.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} // if
			} // position changed
            else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no-track string. A real text is still
                // replaced by an empty title while the service is stopped and the title is not
                // already the no-track string, matching the Stopped branch above.
                String nowPlaying = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) &&
                         (!statusText.equals(getString(R.string.no_track))))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                     && "pro.holy.bible.king.james.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        } // onReceive
    }// AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
            {
            }
        } // onReceive
    }// SetRingtoneReceiver

    /**
     * Handles the playlist manager's replies to the LOAD request sent by onCreate and the EXPAND
     * request sent by refreshPlaylistFromFiles. The new playlist is not carried in the intent; it
     * is fetched from Audio177996_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: the service is switched to the
                // new playlist only if it has none or still holds the playlist this activity had
                // until now, so a service busy with another playlist is left alone.
                boolean changePlaylist = (audioService != null) &&
                                         ((audioService.getPlaylist() == null) ||
                                          (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The loaded playlist brings its own modes; the user's stored preferences are read
                // first and written over them, so toggles made earlier survive a reload.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio177996_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncServicePlaylist copies the service's current track and player state onto
                    // the new instance before the view is rebuilt, so the list built next starts
                    // from what the service is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // A successfully loaded playlist is written straight back to the playlist file
                    // through savePlaylistFile.
                    savePlaylistFile();

                    // startIndex is reset to 0 each time this class hands the service a playlist,
                    // here and in every other setPlaylist call in the file.
                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    // A service already paused on this playlist gets the blinking time display at
                    // once, since no Paused broadcast will arrive to start it.
                    if (audioService != null &&
                        isServicePlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                } // if loadedPlaylist
            }
            else if ("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the track files are expanded afresh from
                // the resource arrays.
                refreshPlaylistFromFiles();
            }
            else if ("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as PLAYLIST_LOADED, except the playlist is not saved here, because
                // the EXPAND request already asks the manager to save after expanding, and the
                // player controls are not refreshed.
                boolean changePlaylist = (audioService != null) &&
                                         ((audioService.getPlaylist() == null) ||
                                          (audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio177996_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner started by refreshPlaylistFromFiles is stopped whether or
                // not a playlist came back.
                stopRefreshAction();
            }
            else if ("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The manager reports failures as a PlaylistStatus name. Only an expansion failure
                // needs action here, to stop the spinner that would otherwise keep turning.
                String strStatus = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (strStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    } // switch
                }
            } // ERROR
        } // onReceive
    }// PlaylistManagerReceiver

    private static boolean initialized = true;
    /**
     * Shared by all instances of this activity; shouldShowAds asks it whether ads are enabled.
     */
    private static AndromoActivity.AdHelper styleChecker = new AndromoActivity.AdHelper();

    /**
     * Control bar background colour, set by applyColors whenever it receives a primary colour
     * other than -1.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no-track string before overwriting the title, and it is saved and
     * restored across recreation.
     */
    private String statusText;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnection or in onStop.
     * serviceBinding is set when bindService is called, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound AudioService instance; null until onServiceConnected runs and again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection. While cacheService is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent, and cachedFileExists returns false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background CacheSyncTask started once the cache service has connected and cancelled in
     * onStop.
     */
    private Audio177996.CacheSyncTask cacheTask;

	/**
	 * Contents of the track info dialog (id 2): its inflated view, the saved scroll offset and the
	 * text of each section. The text and offset are saved in onSaveInstanceState and restored in
	 * onCreate, so the dialog shows the same text after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched behind the progress dialog (id 3). A non-null value
	 * restored in onCreate counts as a pending fetch and makes the playlist load ignore its age
	 * limit.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL compared by isNewBadHtml; a live item whose URI equals it skips the stream
	 * metadata fetch and gets the dialog with empty metadata.
	 */
	volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource track list must go through the
     * playlist manager; it decides whether onStop saves the playlist file and whether onRestart
     * resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist. onCreate sets it false;
     * onServiceConnected and refreshPlaylistView clear it when they consume it.
     */
    private boolean playFirstPending;
	private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records that the refresh spinner should be turning. startRefreshAction
     * leaves it true while the menu item does not exist yet, and onCreateOptionsMenu starts the
     * spinner once the item is created. needRefresh decides whether the refresh item stays in the
     * menu at all.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;  // need to refresh Playlist
	/**
	 * True while the track info dialog is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the very instance the
     * service holds, so that both share one current index and player state.
     */
    private Playlist playlist;
    private CacheRequest pendingLoader;

    /**
     * View references are looked up lazily and cached; onStop clears seekBar and trackTitleText so
     * the next refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to DisplayNames.getName for the share text when no description could be built; it is
     * not assigned anywhere in this class.
     */
    int lastTrackIndex = -1;
    /**
     * Pending ringtone request across permission prompts: pendingRingtoneTrack receives the type
     * code 1 to 3 and pendingRingtoneType the track index, the order in which onActivityResult and
     * onRequestPermissionsResult read them back. -1 in both means nothing is pending.
     */
    private int pendingRingtoneTrack = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast created on first use and reused, so rapid mode toggles replace its text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, previous and next, the time labels and the title; applyThemeColors
     * overwrites it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state, derived from the toolbar theme in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;

    /**
     * Feature switches for menu entries. With these values only sharing is offered, because the
     * ringtone, notification and alarm entries are added to the context menu only when their flag
     * is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every titleBlinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created on the main thread with the activity, so task callbacks can post UI work to it
     * through showTrackInfo.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once both playlist and service are available and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, bound in onStart and by playTrackAt. On connect it refreshes
     * the controls, reconciles the service's playlist with the activity's, then plays any pending
     * auto-play track.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null &&
                isServicePlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            if ((playlist != null) &&
                (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this playlist,
                // positioned at the start and without auto-play.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                } // if

                // A track requested by the launching intent takes precedence over
                // playFirstPending; both flags are cleared so playback is started only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            } // if

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)audioBinder.serviceRef.get();

            cacheBound = true;

            // The cache index is first switched to the shared file, then this activity's own cache
            // file is merged into it. The sync task starts only after both, since it reads the
            // merged entries.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177996_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177996.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label; stopTitleBlink forces it back to visible, so
     * stopping between ticks cannot leave it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service while it plays. Each run reposts itself after 1000 ms only while
     * isPlaying() is true, so the chain ends on its own after a pause or stop. A position of -1 is
     * passed to the seek bar as is while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // make sure it's still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        } // run()
    };

    /**
     * Private preferences under a fixed name that hold the shuffle and repeat modes, separate from
     * the activity's getPreferences file that holds list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored REPEAT_MODE name, OFF when absent. Enum.valueOf never returns null, so the
     * fallback to the playlist, then the service, then OFF is reached only when the preferences
     * object is null; a stored name that is no RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String strMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(strMode);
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
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, repaints the indicator,
     * persists the name with a synchronous commit, and shows toastMsg unless it is null or empty.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            } // if
        } // if

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        } // if
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        ShuffleMode playlistMode = null;
        if (prefs != null)
        {
            String strMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(strMode);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's playlist, then the service's playlist unless
     * matches() reports it equal to the activity's, which has just been shuffled. Switching to
     * SEQUENTIAL only changes the mode fields; no shuffle is undone here.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) ||
                    (!servicePlaylist.matches(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            } // if
        } // if

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        } // if
    }

    /**
     * Repaints both indicators from the stored preferences rather than from the playlist, which is
     * what gets reapplied to the next loaded playlist.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share text. With a title, whichever of artist, album and year are present are
     * added in parentheses, comma separated: title "Psalm 23", artist "A", no album, year "Y"
     * gives "Psalm 23 (A, Y)". A shareable item then gets a space and its URI appended; without a
     * title the URI alone is used. The result always goes through the listening_to format string,
     * even for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                } // if

                if (item.isShareable())
                    desc = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    desc = title;
            } // if
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Ignores null or empty messages; otherwise sets the text on the one reusable Toast and shows
     * it.
     */
    private void showToast(final String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons go to onConfirm, which tells them apart by its which argument; onCancel runs
     * only when the dialog is cancelled instead of answered.
     */
    private void showConfirmDialog(java.lang.String msg,
                                   android.content.DialogInterface.OnClickListener onConfirm,
                                   android.content.DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder confirmBuilder;
        confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setMessage(msg)
        .setPositiveButton(android.R.string.yes, onConfirm)
        .setNegativeButton(android.R.string.no, onConfirm)
        .setOnCancelListener(onCancel);

        AlertDialog alert = confirmBuilder.create();
        alert.show();
    }

    /**
     * Fills the info fields for item. Non-empty stream metadata appends the current song after the
     * item title with a blank line between and builds a five-line status block (status, listeners,
     * peak, maximum, bitrate); otherwise only the title is set. Artist, album and year are always
     * cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String lineSep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A metadata status other than 0 selects the online label, 0 the offline label.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                                         getString(R.string.metadata_status_offline)) + lineSep
                                  + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSep
                                  + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSep
                                  + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSep
                                  + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and posts the rest to the main handler, so it can be called from a
     * task's result callback. The posted step removes the progress dialog (id 3), fills the
     * fields, resets the saved scroll offset and shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                setTrackInfo(item, metadata);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Counts the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having service.
     */
    private boolean hasCellularService()
    {
        boolean hasService = true;
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null)
        {
            hasService = tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, including when lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Maps the source URI to the cache's local file path and checks that the file exists on disk;
     * false when the cache service is not bound or the URI is null or empty.
     */
    private boolean cachedFileExists(String filePath)
    {
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0) &&
               new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists
     * refreshSpinning stays true so onCreateOptionsMenu can start it later; once the spinner is
     * started the flag is cleared.
     */
    private void startRefreshAction()
    {
        refreshSpinning = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } // if
    }

    /**
     * Collapses the spinner if the item exists and clears any pending start.
     */
    private void stopRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Resyncs the control bar from the service. The seek bar is looked up again on every call
     * because onStop clears the cached reference. When the service holds this playlist the bar is
     * enabled and its maximum, position, time labels and (if unset) title come from the service;
     * otherwise everything resets to 0:00 and the no-track title.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no title view is cached yet
                    // or the title is unset or shows the no-track text, so a title set by a
                    // broadcast is not overwritten.
                    if ((trackTitleText == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progress polling chain; progressUpdater keeps it going while
                    // playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek, and only
                // while the service holds this playlist, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (audioService != null))
                        {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No service or a different playlist: the bar is disabled and the player shows a
                // stopped, untitled state, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * statusText is stored before the view lookup, so the text is remembered even when the view is
     * not in the layout.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // The current time blinks while playback is paused.
    private void startTitleBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stops the blinker and forces the label visible; does nothing while the label has not been
     * looked up yet.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeText != null))
        {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and the callers in this class pass only these three types.
     */
    private String soundTypeLabel(int type)
    {
        int result;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, index valid, item not a live stream, and for ringtones a device with
     * telephony. Each failure shows a long toast and starts nothing.
     */
    private void setAudioAsSound(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio177996.this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } // if

                    if ((!hasCellularService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio177996.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item itself, the playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(Audio177996.this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } // if
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // if ... else
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // else
        } // if (state)
        else
        {
            Toast.makeText(Audio177996.this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences; refreshPlaylistView reads
     * listIndex back to restore the scroll. Nothing is saved before onCreate has set the layout
     * manager.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences listState = getPreferences(MODE_PRIVATE);
            if (listState != null)
            {
                SharedPreferences.Editor editor = listState.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                } // if
            } // if
        } // if
    }

    /**
     * The gate used throughout the class: true only when a service is bound, a playlist exists and
     * isSamePlaylist matches it with the service's playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the given playlist to the audio service, keeping its current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Index repair runs only when the service's playlist no longer matches the
                // activity's current one; if it is a different playlist altogether, the method
                // returns and leaves the service untouched.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Worked case: the service is at index 3 playing item X, but the new playlist
                    // holds Y at 3 and X at 5. Index 3 fails areSame, indexOf(X) gives 5, and the
                    // new playlist's current index becomes 5; indexOfUri is tried only when
                    // indexOf finds nothing.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistIndex == -1) ||
                        (!AudioItem.areSame(newPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1)
                            {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePlaylistIndex))
                    {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                } // if

                // Copied whenever the service already had a playlist and the method did not return
                // early, so the new instance reports the service's real state.
                newPlaylist.playerState = audioService.getState();
            } // if

            // A service without a playlist receives newPlaylist unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a track: sets the playlist's current index, looks the item up through the adapter
     * and, when both it and the service exist, hands the playlist over and sends the service's
     * play action with the index. Nothing is sent when the adapter, item or service is missing.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio177996.this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleText = null;

            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the controls, so this method returns early.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerControls();
        } // if
    }

    /**
     * Continues a ringtone, notification or alarm request after the write-settings check. The type
     * code (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code that
     * onRequestPermissionsResult maps back to a sound type. Without storage permission it asks,
     * showing an explanation dialog first when the platform says a rationale is due; with
     * permission it sets the sound at once and clears the pending fields.
     */
    private void requestSaveAudio(final int audioType, final int trackIndex)
    {
        // Stored first so the dialog callback and the permission result can continue the request
        // later.
        pendingRingtoneTrack = audioType;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Positive requests the permission with the stored type code as
                                // request code; negative and any other button drop the pending
                                // request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177996.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneTrack);
                                        break;

                                    default:
                                        pendingRingtoneTrack = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneTrack = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                } // switch
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneTrack = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }

            // Requested directly when no rationale is needed; onRequestPermissionsResult finishes
            // the job.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
            return;
        }

        switch (audioType)
        {
            case 1:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        } // switch
        pendingRingtoneTrack = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the user to open the system page that lets this package modify system settings,
     * launched with request code 50. onActivityResult checks canWriteSettings again and resumes
     * through requestSaveAudio; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int audioType, final int trackIndex)
    {
        pendingRingtoneTrack = audioType;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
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
                            pendingRingtoneTrack = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneTrack = -1;
                    pendingRingtoneType = -1;
                }
            });
   }

    /**
     * Lower-cased activity type plus "_event", giving "audio_event".
     */
    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A
     * playlist built from an expander carrying the key, current modes and owner class is installed
     * as the manager's current playlist before the request; the intent names the files, titles,
     * descriptions and types arrays and asks for the result to be saved. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops the spinner started here.
     */
    private void refreshPlaylistFromFiles()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177996.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177996_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio177996/playlist_513723_552196_177996";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio177996_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177996_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177996_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177996_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177996_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177996_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then handles pending auto-play once both playlist and service exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177996));
        }
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // Reads back the row index savePlaybackPosition stored, 0 when none was stored.
        SharedPreferences listState = getPreferences(MODE_PRIVATE);
        if (listState != null)
        {
            int listIndex = listState.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Since && binds tighter than ||, a track starts when the service is stopped, or
                // paused on a different playlist; a service paused on this playlist stays paused.
                // The requested track is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending play-first request nothing more happens, and the flag keeps
                // its value.
                if (!playFirstPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            playFirstPending = false;
        }
    }

    /**
     * Routes the control bar buttons. Play, pause and stop send the service's own actions;
     * previous and next go through the service only when it plays this playlist; shuffle and
     * repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play always hands the activity's playlist to the service first, so it also
                    // switches a service busy with another playlist; the index is the playlist's
                    // current track, 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio177996.this, audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Record 'Play' event.
                    getEventCategory();
                    getString(R.string.Audio177996_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177996");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio177996.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio177996.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isServicePlayingPlaylist())
                {
                    // Audio service is already playing this playlist, so let AudioService control navigation.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio177996.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The service is not playing this playlist, so only the local current index
                    // moves and the list redraws; no audio starts.
                    playlist.previous();

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isServicePlayingPlaylist())
                {
                    // Audio service is already playing this playlist, so let AudioService control navigation.
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio177996.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL turns
            // shuffle off.
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the
            // new mode.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        } // switch
    }

    /**
     * Negative positions are ignored; any other row starts playing at that index through
     * playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        // Record 'Play' event.
        getEventCategory();
        getString(R.string.Audio177996_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177996");
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected and its item id carries the
     * row position. Track info (group 6) is offered only for a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, using the item id as track index; an item id of -1 goes to the
     * superclass. Groups 1 to 3 set a sound, asking for write-settings access first when
     * canWriteSettings is false; 4 shares; 6 fetches track info; 11 to 19 are playback and cache
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSaveAudio(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSaveAudio(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSaveAudio(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                return true;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        // Share text comes from describeItem; the DisplayNames fallback runs only
                        // when that text is empty.
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String subject = describeItem(track);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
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
                        startActivity(intent);
                }
                return true;

            // pendingItem is set before showDialog(3) because onPrepareDialog reads it to start
            // the metadata fetch.
            case 6:     // Track Info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Streams a cacheable, non-live track by downloading it with a PendingIntent that
            // starts playback once the download completes.
            case 11:    // Stream
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // auto start playback after download completes
                        int requestCode = RequestCodes.next();
                        Playlist theList = playlist;
                        String audioTitle = audioItem.title;

                        // The play intent names the playlist by id and the manager's action prefix
                        // and carries a PendingIntent that loads the playlist file, so the service
                        // can identify and load the playlist itself.
                        Intent onLoadNext = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, Audio177996.this, AudioService.class);
                        onLoadNext.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                        onLoadNext.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (theList != null)
                        {
                            onLoadNext.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", theList.id);
                        }
                        onLoadNext.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177996_PlaylistManager.getActionPrefix());

                        if ((audioTitle != null) && (!audioTitle.isEmpty()))
                            onLoadNext.putExtra("pro.holy.bible.king.james.extra.TITLE", audioTitle);

                        // The playlist may still be loading, so pass along an intent that loads it.
                        Intent onLoadPlaylist = Audio177996_PlaylistManager.createLoadIntent(Audio177996.this, "Audio177996_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since PendingIntents with equal intents and the same request code would
                        // be shared by the system.
                        onLoadNext.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(Audio177996.this, RequestCodes.next(), onLoadPlaylist, 0));

                        PendingIntent autoPlayAction = PendingIntent.getService(Audio177996.this, requestCode, onLoadNext, 0);
                        if (autoPlayAction == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set and the auto-play
                        // PendingIntent attached.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, autoPlayAction);
                        }
                        else
                        {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayAction);
                            startService(intent);
                        }

                        // Record 'Play' event.
                        getEventCategory();
                        getString(R.string.Audio177996_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177996");
                    } // if
                } // if
                return true;
            } // case 11

            // Same as Stream but without auto-play: the file is only downloaded into the cache.
            case 12:    // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            } //case

            // Cancel needs a bound cache service; unlike download and delete it has no intent
            // fallback.
            case 13:    // Cancel
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            } // case

            // Both cached-play entries start the track through playTrackAt.
            case 14:    // Play Cached Stream
            case 15:    // Play Cached File
            {
                playTrackAt(trackIndex);

                // Record 'Play' event.
                getEventCategory();
                getString(R.string.Audio177996_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177996");
                return true;
            } // case

            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds.
            case 16: // Pause
            {
                if ((audioService != null) && (playlist != null) &&
                    (isServicePlayingPlaylist()) && (playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio177996.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            } // case

            case 17: // Stop
            {
                if ((audioService != null) && (playlist != null) &&
                    (isServicePlayingPlaylist()) && (playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio177996.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            } // case

            // Start Over seeks to 0 when this row is playing here, and resets the row's saved
            // cache progress to 0 when the cache service is bound; the list redraws if either
            // happened.
            case 18: // Start Over
            {
                boolean restarted = false;
                if ((audioService != null) &&
                    (playlist != null))
                {
                    if ((isServicePlayingPlaylist()) && (playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        restarted = true;
                    } // if

                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        restarted = true;
                    } // if
                } // if

                if (restarted)
                {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            } // case

            // Deletes the cached file directly through a bound cache service, otherwise by
            // starting it with a DELETE intent.
            case 19:    // Delete
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            } // case

            default:
                return super.onContextItemSelected(item);
        } // switch
    }

    /**
     * The parameters shadow the colour fields. A primary colour of -1 leaves the control
     * background alone; the secondary colour goes to applyThemeColors, where -1 means derive the
     * tint from the toolbar theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            backgroundColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * Resolves primaryColor from color, or from the toolbar theme's primary text colour when color
     * is -1 and the theme attribute resolves (otherwise the previous value stays), then derives
     * secondaryColor from the theme, defaulting to the primary. Transport buttons and text take
     * the primary tint, shuffle and repeat the secondary.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = color;
            }
        }
        else
        {
            this.primaryColor = color;
        }

        // Some icons only take the toolbar's secondary color.
        this.secondaryColor = this.primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        } // if

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null)
        {
            track.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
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
        return getString(R.string.Audio177996_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return styleChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
     * access is now granted and both pending fields are set, the request continues through
     * requestSaveAudio, which may still ask for storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // check if we can write to settings now
            if (canWriteSettings())
            {
                if (pendingRingtoneTrack != -1 && pendingRingtoneType != -1)
                    requestSaveAudio(pendingRingtoneTrack, pendingRingtoneType);
            } // if
            else
            {
                pendingRingtoneTrack = -1;
                pendingRingtoneType = -1;
            } // if ... else
        } // if
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback on a
     * background thread, reading the playlist and services through the activity field. It returns
     * a Boolean that is true when any branch marked a change, which makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute(); doInBackground dereferences it without a null
         * check.
         */
        Audio177996 activity;

        @Override // AsyncTask
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean internet = NetworkUtils.isConnected();

                if (activity.audioService != null)
                {
                    boolean serviceMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty() instead of a playing item.
                    AudioItem serviceItem = serviceMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String sourceUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(serviceItem);

                        if (activity.cacheService.hasEntry(sourceUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                            if (cacheItem.downloaded)
                            {
                                // A pinned entry whose file is missing is marked not downloaded.
                                if (!activity.cachedFileExists(sourceUri))
                                {
                                    activity.cacheService.setItemDownloaded(sourceUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                // A downloaded entry is confirmed only with the file present.
                                // Otherwise it is reset to NONE. Either outcome counts as a change.
                                if (activity.cachedFileExists(sourceUri))
                                {
                                    activity.cacheService.setItemDownloaded(sourceUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(sourceUri, CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheState cacheState = cacheItem.state;
                            // With a network connection, entries still QUEUED are downloaded now
                            // if the item is cacheable and not live; this alone does not mark a
                            // change.
                            if (internet && cacheState == CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLive())
                                {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                            {
                                // An entry left in PLAYING or STREAMING that is not the service's
                                // current item of this playlist is set to STOPPED.
                                if (!serviceMatches || !isCurrentItem)
                                {
                                    activity.cacheService.setItemStatus(sourceUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's entry then takes the service's live status: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a stopped service leaves
                        // it as set above.
                        if (serviceMatches && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(sourceUri, CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(sourceUri, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(sourceUri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else // audioService == null
                {
                    // Without a service only file presence is reconciled; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String sourceUri = audioItem.uri;
                        if (activity.cacheService.hasEntry(sourceUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                            if (cacheItem.downloaded)
                            {
                                if (!activity.cachedFileExists(sourceUri))
                                {
                                    activity.cacheService.setItemDownloaded(sourceUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (activity.cachedFileExists(sourceUri))
                                {
                                    activity.cacheService.setItemDownloaded(sourceUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(sourceUri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override // AsyncTask
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result leaves the list as it
         * is.
         */
        @Override // AsyncTask
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist reaches the manager through
     * setCurrentPlaylist, called before the service is started.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177996.PlaylistManager.action.SAVE", null, this, Audio177996_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177996_playlist.json");
        Audio177996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE only retints the current drawable with the primary colour; SEQUENTIAL and any other
     * value restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable with the secondary tint; ONE_TRACK
     * shows the repeat-one drawable and ALL_TRACKS the plain one, both with the primary tint.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores dialog and refresh
     * state, reads the auto-play extra on a fresh start, then obtains the playlist. If the manager
     * is already loading, PLAYLIST_LOADED will supply it; otherwise an expandable playlist is
     * requested with LOAD and a plain one is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177996_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout; with NO_ID the inflated layout
            // keeps its own id, and a failed inflation hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton)findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored before any broadcast arrives, so the title reappears immediately after
            // recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if

        Intent startIntent = getIntent();
        // The extra is read only on a fresh start, so recreating the activity does not start the
        // requested track again.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // A load already running: only the refresh flags are set, and the spinner is shown if the
        // manager is expanding.
        if (Audio177996_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177996_track_types, R.array.Audio177996_track_files);
                needRefresh = playlistExpandable;
            }

            // When PlaylistManager broadcasts that the playlist is loaded,
            // the PlaylistAdapter will be created
            if (Audio177996_PlaylistManager.isExpanding(this))
                startRefreshAction();
        }
        else // need to initiate loading
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177996_track_types, R.array.Audio177996_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                long loadTimeLimit;
                if ((!showingTrackInfo) && (!gettingTrackInfo))
                    loadTimeLimit = 86400000L;   // one day
                else
                    loadTimeLimit = 0L;          // always reload

                // LOAD names the playlist file and the age limit; a PLAYLIST_NOT_LOADED reply
                // leads to refreshPlaylistFromFiles.
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177996.PlaylistManager.action.LOAD", null, this, Audio177996_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177996_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", loadTimeLimit);
                startService(loadIntent);
            }
            else
            {
                // create a playlist
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.key = "Audio177996/playlist_513723_552196_177996";
                PlaylistExpander tracks = expander.fromResources(this, R.array.Audio177996_track_files, R.array.Audio177996_track_titles,
                                   R.array.Audio177996_track_descriptions, R.array.Audio177996_track_types);
                tracks.loadMode = LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();

                // Built synchronously, so the list is shown at once without waiting for the
                // manager.
                playlist = tracks.build();
                refreshPlaylistView();
            } // if ... else
        } // if ... else

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view's sections, hiding
     * the heading, divider and text of each empty one; for id 3 it starts the metadata fetch for
     * pendingItem.
     */
    @Override // Activity
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

	    if (id == 2)     // track info
	    {
            // When reached through showTrackInfo, setTrackInfo has just cleared artist, album and
            // year, so those three sections are hidden.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                	if (viewArtistHeading != null)
                		viewArtistHeading.setVisibility(View.VISIBLE);
                	if (viewArtistLine != null)
                		viewArtistLine.setVisibility(View.VISIBLE);
                	if (artist != null)
                	{
                		artist.setText(trackInfoArtist);
                		artist.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (viewArtistHeading != null)
                		viewArtistHeading.setVisibility(View.GONE);
                	if (viewArtistLine != null)
                		viewArtistLine.setVisibility(View.GONE);
                	if (artist != null)
                		artist.setVisibility(View.GONE);
                }

                View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                	if (viewAlbumHeading != null)
                		viewAlbumHeading.setVisibility(View.VISIBLE);
                	if (viewAlbumLine != null)
                		viewAlbumLine.setVisibility(View.VISIBLE);
                	if (album != null)
                	{
                		album.setText(trackInfoAlbum);
                		album.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (viewAlbumHeading != null)
                		viewAlbumHeading.setVisibility(View.GONE);
                	if (viewAlbumLine != null)
                		viewAlbumLine.setVisibility(View.GONE);
                	if (album != null)
                		album.setVisibility(View.GONE);
                }

                View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                	if (viewYearHeading != null)
                		viewYearHeading.setVisibility(View.VISIBLE);
                	if (viewYearLine != null)
                		viewYearLine.setVisibility(View.VISIBLE);
                	if (year != null)
                	{
                		year.setText(trackInfoYear);
                		year.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (viewYearHeading != null)
                		viewYearHeading.setVisibility(View.GONE);
                	if (viewYearLine != null)
                		viewYearLine.setVisibility(View.GONE);
                	if (year != null)
                		year.setVisibility(View.GONE);
                }

                View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                	if (viewShoutcastHeading != null)
                		viewShoutcastHeading.setVisibility(View.VISIBLE);
                	if (viewShoutcastLine != null)
                		viewShoutcastLine.setVisibility(View.VISIBLE);
                	if (shoutcast != null)
                	{
                		shoutcast.setText(trackInfoShoutcast);
                		shoutcast.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (viewShoutcastHeading != null)
                		viewShoutcastHeading.setVisibility(View.GONE);
                	if (viewShoutcastLine != null)
                		viewShoutcastLine.setVisibility(View.GONE);
                	if (shoutcast != null)
                		shoutcast.setVisibility(View.GONE);
                }

                View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView trackDescription = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                	if (viewDescriptionHeading != null)
                		viewDescriptionHeading.setVisibility(View.VISIBLE);
                	if (viewDescriptionLine != null)
                		viewDescriptionLine.setVisibility(View.VISIBLE);
                	if (trackDescription != null)
                	{
                		trackDescription.setText(trackInfoDescription);
                		trackDescription.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    	                if (scroll != null)
    	                {
    	                    // Use post() so the layout passes have a chance to run before calling scrollTo()
    	                    scroll.post(new Runnable()
    	                    {
    	                        @Override
    	                        public void run()
    	                        {
    	                            scroll.scrollTo(0, trackInfoScrollY);
    	                        }
    	                    });
    	                }
                	}
                }
                else
                {
                	if (viewDescriptionHeading != null)
                		viewDescriptionHeading.setVisibility(View.GONE);
                	if (viewDescriptionLine != null)
                		viewDescriptionLine.setVisibility(View.GONE);
                	if (trackDescription != null)
                		trackDescription.setVisibility(View.GONE);
                }
        	}
	    }
	    else if (id == 3)     // get track info
        {
        	// Live items fetch stream metadata with StreamInfoTask unless isNewBadHtml rejects the
        	// URI, in which case the dialog opens with empty metadata.
        	final AudioItem audioItem = pendingItem;
        	if (audioItem != null)
        	{
        	    if (audioItem.type.isLive())
        	    {
        	        if (isNewBadHtml(audioItem.uri))
        	        {
        	            pendingItem = audioItem;

        	            StreamInfoTask.ResultListener onResult = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamMetadata result)
                            {
                                showTrackInfo(audioItem, result);
                            }
        	            };

                        StreamInfoTask task = new StreamInfoTask(onResult);
        	            infoTask = task;
        	            task.execute(audioItem.uri);
        	            return;
        	        }

        	        // This bad 7.html has already been reported for the current stream url,
        	        // so show the dialog without metadata.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                } // if

            	pendingItem = audioItem;

                // The result is passed to Audio177996TrackInfoListener, which receives this
                // activity and the item.
                TrackInfoListener onResult = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackMetadata result)
                    {
                        pendingItem = null;
                        new Audio177996TrackInfoListener(Audio177996.this, audioItem).onTrackInfo(result);
                    }
                };

                // Assets are opened as a file descriptor from the app package, with the playlist
                // folder prefixed when non-empty: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3". If opening fails, the dialog still appears, with empty metadata.
                if (audioItem.isAsset())
                {
                    TrackInfoTask assetTask = new TrackInfoTask(onResult);
                    infoTask = assetTask;

                    try
                    {
                        // Substitute prefix for url to asset
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !("".equals(folder)))
                            uri = folder + "/" + uri;
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(afd);
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        });

                        return;
                    }
                }

                // Other items pass their URI to TrackInfoTask.
                TrackInfoTask task = new TrackInfoTask(onResult);
                infoTask = task;
                task.execute(audioItem.uri);
                return;
            } // if

        	// With no pending item the progress dialog is removed on a later handler turn and the
        	// error is logged.
        	if (handler != null) handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                } // run
            }); // Runnable

            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
	}

    /**
     * Builds each managed dialog once; contents are filled in by onPrepareDialog every time it is
     * shown.
     */
    @Override // Activity
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
	        case 2:     // track info
	        {
	            LayoutInflater infoFactory = LayoutInflater.from(this);
	            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
	            // child views.
	            trackInfoView = infoFactory.inflate(R.layout.audio_track_info, null);

	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
	                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface alertDialog, int buttonCode)
	                        {
	                            showingTrackInfo = false;
	                        }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() // Cancel
	                    {
	                        @Override
	                        public void onCancel(DialogInterface alertDialog)
	                        {
	                            showingTrackInfo = false;
	                        }
	                    });

	            return builder.create();
	        } // case

	        case 3:     // get track info
	        {
	            ProgressDialog trackDataDialog = new ProgressDialog(this);
	            trackDataDialog.setMessage(getString(R.string.getting_track_info));
	            trackDataDialog.setIndeterminate(true);
	            // Cancelling the progress dialog cancels the running task and forgets the pending
	            // item; with no task nothing is cleared.
	            trackDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            Audio177996.this.removeDialog(3);
                        } // if
                    } // onCancel
                }); // OnCancelListener

	            return trackDataDialog;
	        } // case

	        default:
	            return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; the repeat entry
     * defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int shuffleId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Inflate the menu from xml.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the action bar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when the playlist needs refreshing; a refresh that began
        // before the menu existed starts its spinner now that the item is available.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
            AdManager.resume();
    }

    /**
     * Cancels any running metadata task and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy()
    {
    	if (infoTask != null)
    	{
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handler for the selection of an options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave handled false, so they also reach the superclass after the mode
        // changes; repeat entries act only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId())
        {
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break ;

		    case R.id.refresh:
		    {
                // The list position is saved before refreshing, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                savePlaybackPosition();
		        refreshPlaylistFromFiles();

		        // Record 'Refresh' event.
		        getEventCategory();
		        getString(R.string.Audio177996_activity_title);
		        Analytics.logEvent("Audio", "Refresh", "Audio177996");
                Analytics.logEvent("Audio", "Refresh", null);

		        handled = true;
		        break;
		    } // case refresh

			case R.id.repeat_mode_all:
			    if (playlist != null)
			    {
			        setRepeatMode(RepeatMode.ALL_TRACKS, null);
			        handled = true;
			    }
				break ;

			case R.id.repeat_mode_off:
			    if (playlist != null)
			    {
			        setRepeatMode(RepeatMode.OFF, null);
			        handled = true;
			    }
				break ;

			case R.id.repeat_mode_single:
			    if (playlist != null)
			    {
			        setRepeatMode(RepeatMode.ONE_TRACK, null);
			        handled = true;
			    }
                break;

		    case R.id.share:
		    {
		        String trackDescription = "";
			    // Prefers the service's now-playing text, with the URI of a shareable current item
			    // appended; without a track it describes the playlist's current item; if both give
			    // nothing, the DisplayNames fallback is used.
			    if ((audioService != null) && (audioService.hasTrack()))
			    {
			        String trackName = audioService.getNowPlayingText();
			        if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track)))
			            trackDescription = getString(R.string.listening_to, trackName);

			        AudioItem song = audioService.getCurrentItem();
			        if ((song != null) && (song.isShareable()))
			        {
		                if (trackDescription.length() > 0)
		                    trackDescription += " ";
		                trackDescription += song.uri;
			        }
			    }
			    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
		        	trackDescription = describeItem(playlist.getCurrentItem());
			    }

			    if (trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to, DisplayNames.getName(Audio177996.this, lastTrackIndex));
                }

		        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
		        startActivity(intent);

		        handled = true;
		        break;
		    } // case share

			case R.id.shuffle_mode_off:
		        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break ;

			case R.id.shuffle_mode_on:
		        setShuffleMode(ShuffleMode.SHUFFLE, null);
				break ;

			case R.id.stop:
			    if (audioService != null)
			    {
			        Intent intent = new Intent(audioService.getStopAction(), null, Audio177996.this, audioService.getClass());
			        startService(intent);
			    }
			    handled = true;
				break ;

            default:
                break;
        }
        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the type codes sent by requestSaveAudio; on a grant the pending
     * track index is set as the matching sound. The pending fields are cleared afterwards for
     * every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneTrack = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds AudioService with its START action unless already bound or binding, binds
     * AudioCacheService, registers each of the three receivers once (the null checks prevent
     * duplicates), then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;
            Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, Audio177996.this, AudioService.class);
            startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177996.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the receivers. The cached seek bar and title views are
     * cleared so the next refresh looks them up again, and the blinker and spinner are stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio177996_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        stopTitleBlink();
        stopRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the dialog text, refresh flags and title. The scroll offset is read from the live
     * dialog and written only while the info dialog is showing; onCreate reads it back with 0 as
     * default.
     */
    @Override // Activity
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View infoView = trackInfoView.findViewById(R.id.scrollview);
			if (infoView != null)
			{
				trackInfoScrollY = infoView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			} // if
		} // if
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can restore it later.
     */
    @Override // Activity
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override // Activity
    protected void onUserLeaveHint() {/* intentionally empty */}
}// Audio177996
