/*
 * Drives one playlist screen. It lists the tracks, mirrors a bound AudioService in a seek bar,
 * time labels, title and play/pause buttons, and keeps download state from a bound
 * AudioCacheService in step with the list. The playlist is either built directly from resource
 * arrays or loaded and expanded by Audio167132_PlaylistManager, which replies through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, the service connections hand the playlist to the service and run any pending
 * auto-play, and onStop undoes these steps and saves an expandable playlist. Shuffle and repeat
 * modes live in a named SharedPreferences file and are applied to both the local and the service
 * playlist, while a ringtone, notification or alarm request is carried in pendingRequestCode and
 * pendingTrackIndex across a confirm dialog, the system write-settings screen and the permission
 * callback.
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
 * Registers itself as the click listener for the transport and indicator buttons and is passed to
 * PlaylistAdapter as both row click and context-menu listener, so a row tap reaches onItemClick
 * and a long press reaches onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio167132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Request code for the system write-settings screen opened by showWriteSettingsDialog;
	 * onActivityResult checks for it before resuming the pending ringtone request.
	 */
	private final static int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve as the soundType argument of requestRingtonePermission, as the value
	 * kept in pendingRequestCode and as the permission request code, so onRequestPermissionsResult
	 * can map each one back to a RingtoneManager type.
	 */
	private final static int REQUEST_RINGTONE_PERMISSIONS = 1;
	private final static int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private final static int REQUEST_ALARM_SOUND_PERMISSIONS = 3;

	/**
	 * Ids for managed dialogs: the DIALOG_GETTING_TRACK_INFO progress dialog stays up while
	 * onPrepareDialog fetches metadata, and showTrackInfoFor then removes it and shows
	 * DIALOG_TRACK_INFO.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Row constants are context menu group ids, while the item id carries the playlist position;
	 * onContextItemSelected handles ROW_SHOW_TRACK_INFO before its switch, dispatches the rest on
	 * the group, and passes unmatched groups above ROW_SHARE to the superclass.
	 */
	private final static int ROW_SHOW_TRACK_INFO = 6;
	private final static int ROW_SET_RINGTONE = 1;			// for tracks only, not streams
	private final static int ROW_SET_NOTIFICATION_SOUND = 2;	// for tracks only, not streams
	private final static int ROW_SET_ALARM_SOUND = 3;		// for tracks only, not streams
	private final static int ROW_SHARE = 4;

	private final static int ROW_DOWNLOAD_AND_PLAY = 11;
	private final static int ROW_DOWNLOAD = 12;
	private final static int ROW_CANCEL_DOWNLOAD = 13;
	private final static int ROW_PLAY = 14;
	private final static int ROW_PLAY_SELECTION = 15;
	private final static int ROW_PAUSE_SELECTION = 16;
	private final static int ROW_STOP_SELECTION = 17;
	private final static int ROW_RESTART_SELECTION = 18;
	private final static int ROW_DELETE = 19;

	/**
	 * Key given to each PlaylistExpander this activity builds, both when expanding through the
	 * manager and when building directly from resources.
	 */
	private final static String PLAYLIST_MANAGER_PREFIX = "Audio167132/playlist_513723_552196_167132";

	private static boolean firstRun = true;
	private static AndromoActivity.AdHelper modeChecker = new AndromoActivity.AdHelper();

	// AUDIO SERVICE
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or the unbind in
	 * onStop; the audioService reference itself is kept until onDestroy.
	 */
	private boolean audioBound = false;
	/**
	 * Set when a bind is issued, so onStart does not bind again while a connection is still
	 * pending; cleared together with audioBound after unbinding in onStop.
	 */
	private boolean bindRequested = false;
	/**
	 * Runs when the AudioService bind completes: it refreshes the controls, reconciles the service
	 * playlist with the local one, then consumes any pending auto-play request and redraws the
	 * shuffle and repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service is reached through a reference held by ServiceBinder, so the result can
			// be null; the code below checks audioService before use even though audioBound is
			// set.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			updatePlayerUi();
			
			// After reconnecting to a service paused on this playlist, restart the blinking
			// elapsed time so a reopened screen shows the pause the same way the Paused broadcast
			// does.
			if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (m_ProgressRunnable != null)
					m_ProgressRunnable.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist AudioServicePlaylist = audioService.getPlaylist();

				// Three cases: an empty service gets the local playlist without starting playback;
				// a service already holding the same playlist lends its object, which replaces the
				// local one and the adapter's list so index and state are shared; a different
				// playlist in the service is left alone.
				if (AudioServicePlaylist == null || AudioServicePlaylist.size() == 0)
				{
					// service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(AudioServicePlaylist))
				{
					// copy audio service playlist
					playlist = AudioServicePlaylist;
					
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// update playlist used by recycler adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(AudioServicePlaylist);
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra and takes
				// priority over autoPlayPending; each request is cleared right after it plays, so
				// it fires once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleModePreference());
			updateRepeatIndicator(getRepeatModePreference());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is dropped; the audioService reference stays set until
			// onDestroy.
			audioBound = false;
		}
	};

	// AUDIO CACHE SERVICE
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheRequest cacheHelper;
	/**
	 * Connection for AudioCacheService, bound in onStart and unbound in onStop, with cacheBound
	 * tracking the state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The service switches to audio_cache.dat and merges Audio167132_cache.dat into it
			// before the sync task starts, so the sync sees the merged entries.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio167132_cache.dat");
			// A new task is made for each connection, since an AsyncTask instance can execute only
			// once; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio167132.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Receives the set-ringtone result broadcasts; registered with the LocalBroadcastManager in
	 * onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();

			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Keeps the controls in step with AudioService broadcasts; every action is ignored unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another screen's playlist must not change this screen's seek bar,
			// title or buttons.
			if (isPlayingQueue() == false)
				return;

			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be an exact PlaybackState name; a missing extra
				// or an unknown name throws.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				
				switch (newState)
				{
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					showProgressBar();
					break;

				// Pause keeps the position shown and starts blinking the elapsed time, while
				// updatePlayPauseButtons(false) brings back the play button.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (m_ProgressRunnable != null)
						m_ProgressRunnable.start();
					break;

				// seekBar is nulled in onStop, so it may need to be found again before it is reset
				// to zero.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					showProgressBar();
					// A stopped player clears the title unless it already shows the no-track
					// message, which is kept.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)					
					{
						setTrackTitleText("");
					}
					break;

				// Preparing counts as playing for the buttons, so the pause button appears before
				// sound starts, and the position restarts at 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					showProgressBar();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
					
				default:
					break;
				}

				// Every state change redraws the rows so they reflect the new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra is in the same unit as the seek bar maximum set from getDuration,
					// and TimeFormat turns it into the elapsed label.
					int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				// A missing or empty NOW_PLAYING_TEXT extra becomes the no-track string before it
				// is shown.
				if (extra == null || extra.length() == 0)
				{
					extra = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// make sure that track title is empty if AudioService is Stopped
					// (and not displaying "no track")
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						extra = "";
					}
				}

				setTrackTitleText(extra);
			}
			else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (extra != null)
					setTrackTitleText(extra);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// PLAYLIST MANAGER
	private Playlist playlist;
	private boolean playlistExpandable;	
	private boolean autoPlayPending;
	private boolean resumingFromConfigChange;
	
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * Handles replies from Audio167132_PlaylistManager: a loaded or expanded playlist replaces the
	 * local one, a failed load falls back to expanding from resources, and an expansion error
	 * collapses the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced, so it compares against the old
				// object; it is also true when the service has no playlist, in which case the new
				// one is handed over.
				boolean playlistIsSame = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					playlistIsSame = true;
				
				// get current repeat/shuffle settings, since we get a new playlist object
				Playlist.RepeatMode savedRepeatMode = getRepeatModePreference();
				Playlist.ShuffleMode savedShuffleMode = getShuffleModePreference();
				
				Playlist loadedPlaylist = Audio167132_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					// playlist already points at the loaded object here, so
					// updateBridgeLoadedPlaylist compares the service playlist with it and, when
					// they correspond, moves the service's current index and state into it.
					updateBridgeLoadedPlaylist(playlist);
					
					refreshPlaylistView();
					
					// must do after setting up recycler view
					updateShuffleIndicator(getShuffleModePreference());
					updateRepeatIndicator(getRepeatModePreference());
					
					// Writes the loaded playlist back with the repeat and shuffle modes just taken
					// from preferences.
					savePlaylist();
					
					// add playlist into any existing AudioService
					if (playlistIsSame)
					{
						// No null check is needed here because playlistIsSame can only be true
						// when audioService was non-null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;					
					}
										
					updatePlayerUi();
					
					// update display of time elapsed
					if (audioService != null && isPlayingQueue())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (m_ProgressRunnable != null)
								m_ProgressRunnable.start();
						}
					}
				}
			}
			else if ("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist: expand from the resource arrays instead, which also starts
				// the refresh action.
				startPlaylistManager();
			}
			else if ("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistIsSame = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					playlistIsSame = true;
				
				// get current repeat/shuffle settings, since we get a new playlist object
				Playlist.RepeatMode savedRepeatMode = getRepeatModePreference();
				Playlist.ShuffleMode savedShuffleMode = getShuffleModePreference();
				
				Playlist expandedPlaylist = Audio167132_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					updateBridgeLoadedPlaylist(playlist);
					
					refreshPlaylistView();
					
					// must do after setting up recycler view
					updateShuffleIndicator(getShuffleModePreference());
					updateRepeatIndicator(getRepeatModePreference());
					
					// add playlist into any existing AudioService
					if (playlistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Runs even when the manager returned no playlist, so the refresh action does not
				// stay expanded after an expansion reply.
				stopRefreshAction();
			}
			else if ("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING changes the screen, by collapsing the refresh action started
					// with the expansion.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// SEEK BAR & PROGRESS
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private TextView currentTimeView; 
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private int backgroundColor;
	
	// CONTEXT MENU
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	int displayNameMode = -1;

	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// blinks the elapsed time while paused
	private boolean blinkVisible = false;
	/**
	 * BlinkTimer runs this repeatedly while paused; showProgressBar stops it and makes the elapsed
	 * time visible again, which is why the Playing, Stopped and Preparing branches call
	 * showProgressBar.
	 */
	private BlinkTimer m_ProgressRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flip after each tick: starting from false, the first tick hides the label, the
				// next shows it, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity,
	 * the main thread; task callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	private PlayerType playlistMode = PlayerType.STREAM;

	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	private int primaryColor = 0xdfffffff; // set these to known invalid values to force color conversion
	private int secondaryColor = 0xdfffffff;
	/**
	 * Hold the ringtone request across the confirm dialog, the write-settings screen and the
	 * permission callback; -1 in either means nothing is pending, and each refusal or completion
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the service holds this activity's playlist; any other playback
		// leaves the play button visible.
		isPlaying = (isPlaying && isPlayingQueue());
				
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);			
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);			
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the first fully visible row under listIndex, which refreshPlaylistView scrolls back
	 * to, plus the playlist's player state and current index, in this activity's own
	 * getPreferences file.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (-1) comes back when no row is fully visible, such as on an empty list;
			// storing 0 instead keeps the restore scroll in range.
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays: a playlist built
	 * with this screen's key, modes and owner becomes the manager's current playlist, the EXPAND
	 * intent carries the resource ids and file name, and the reply comes back as PLAYLIST_EXPANDED
	 * or ERROR.
	 */
	private void startPlaylistManager()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio167132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167132_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_MANAGER_PREFIX;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModePreference();
		expander.repeatMode = getRepeatModePreference();
		expander.ownerClassName = this.getClass().getName();
		// Set before startService so the playlist is in place when the EXPAND intent is delivered.
		Audio167132_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167132_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167132_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167132_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167132_track_types);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio167132_playlist.json");
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		updateRefreshAction();
	}

	/**
	 * Publishes the local playlist as the manager's current playlist, then sends SAVE with the
	 * same file name used for LOAD and EXPAND.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio167132.PlaylistManager.action.SAVE", null, this, Audio167132_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio167132_playlist.json");
		Audio167132_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Points the list at the current playlist object, scrolls to the saved row, and then plays any
	 * pending auto-play request if the service is connected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio167132));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex comes from saveListPosition, and is 0 when nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist; paused on the same playlist, or already
				// playing, does nothing.
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrackAt(autoPlayTrack);
				// Cleared even when nothing played, so an auto-play request from the intent is
				// tried only once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Below API 23 there is no per-app write-settings grant, so the grant counts as held.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * Second step of setting a sound: with WRITE_EXTERNAL_STORAGE already granted it calls
	 * setRingtoneForTrack at once; otherwise it asks, first through a confirm dialog when a
	 * rationale should be shown, and the answer arrives in onRequestPermissionsResult with
	 * soundType as request code.
	 */
	private void requestRingtonePermission(int soundType, int trackIndex)
	{
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;

		String permSetRingtone = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permSetRingtone) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user denied an earlier request without choosing not to be asked again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permSetRingtone))
			{
				// user has already seen request, and denied it
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestCode because the listener runs later, when the
							// dialog is answered.
							ActivityCompat.requestPermissions(Audio167132.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					cancelListener);
			}
			else
			{
				// request permission (first time for this permission)
				
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// permission already granted
			
			switch (soundType)
			{
			// Each request code maps to its RingtoneManager type; other codes do nothing and just
			// clear the pending state.
			case REQUEST_RINGTONE_PERMISSIONS:
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_SOUND_PERMISSIONS:
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step on API 23 and above when the app may not write system settings: yes opens the
	 * system screen for this package and keeps the pending request for onActivityResult, while no
	 * or cancel drops it.
	 */
	private void showWriteSettingsDialog(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						// open the system screen that lets this app modify system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app rather than the
						// general list.
						intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
						startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
						// Returns early so the pending values survive until onActivityResult.
						return;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			listener,
			cancelListener);
	}

	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text on screen; a null or
	 * empty status shows nothing.
	 */
	private void showStatusToast(String status)
	{
		if (status != null && status.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}
	
	/**
	 * SEQUENTIAL and unknown modes use the shuffle icon tinted secondaryColor, while SHUFFLE keeps
	 * the current icon and only tints it primaryColor; both colors come from applyThemeColors, so
	 * that must run first.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;

		switch (shuffleMode)
		{
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;

		case SHUFFLE:
			shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat icon
	 * and differ only in tint, primaryColor when repeating and secondaryColor when off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;

		switch (repeatMode)
		{
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	// async task being run for track info, cancelled on destroy
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose details are being fetched; kept in instance state as GettingTrackInfo, so after
	 * recreation onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingTrackItem;

	// saved/restored instance state for the track info dialog
	boolean showingTrackInfo;
	/**
	 * URI of the last stream whose metadata came back null; written from a task result callback
	 * and read by isNewTrackInfo to skip fetching that stream again.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds the share text for one item: the title with any artist, album and year in
	 * parentheses, then the URI if shareable, or the URI alone when there is no title. E.g. title
	 * T, artist A, no album, year 2001 gives T (A, 2001); album B with year gives T (B, 2001);
	 * year only gives T (2001).
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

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
					else if (hasAlbum == false)
					{
						if (hasYear)
							details += year;
					}
					else
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					title = details + ")";
				}

				if (item.isShareable())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * A null URI, or the one that failed last, counts as not new.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Resolves the name through the cache service's file path and checks the disk; false while the
	 * service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Completion path for both metadata tasks: drops the task references, then on the main thread
	 * removes the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose
	 * onPrepareDialog reads them.
	 */
	void showTrackInfoFor(final AudioItem audioItem, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// No metadata, or the StreamMetadata.empty() instance used for a stream that
					// failed before, leaves only the item title and an empty stream section, which
					// onPrepareDialog hides.
					if (metadata == null || metadata == StreamMetadata.empty())
					{
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					else
					{
						String trackTitle = metadata.getSongTitle();
						String newLine = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line:
						// title, two line separators, then song.
						if (trackTitle.length() > 0)
							trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
						else
							trackInfoTitle = audioItem.title;

						StringBuilder strings = new StringBuilder();
						// status 0 reads as offline and any other value as online; the following
						// lines give listener counts, peak, maximum and bitrate.
						strings.append(getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(newLine);
						strings.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
						strings.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
						strings.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
						strings.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						shoutcast = strings.toString();
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blank on this path, so those sections of the
					// dialog stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// Starts the new dialog scrolled to the top; onPrepareDialog posts a scroll to
					// this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether this URI is the last failed one,
					// which includes a null result just recorded by the stream listener.
					String responseType = "Valid 7.html";
					if (isNewTrackInfo(audioItem.uri) == false)
						responseType = "Invalid 7.html";
					Analytics.logEvent("Audio", "Show Track Info", responseType);
				}
			});
		}
	}

	/**
	 * Brings a freshly loaded playlist in line with the service before handing it over: if the
	 * service's list differs but is the same playlist, the service's current track is located in
	 * the new object, the service's playback state is set on it, and it becomes the service's
	 * playlist. A service holding an unrelated playlist is left untouched.
	 */
	private void updateBridgeLoadedPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Both callers have already set playlist to newPlaylist; when the service list
				// matches it, no index search is needed and only the playback state is carried
				// over.
				if (servicePlaylist.matches(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
						return;

					// keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when the new playlist has the service's current
					// item there; otherwise search by item, then by URI. E.g. index 3 holding a
					// different item after a reload leads to indexOf, then indexOfUri; with
					// nothing playing the index is -1, and an index failing isValidIndex leaves
					// the new playlist's own current index.
					if (index == -1 || AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist yet, which then simply receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles the cache entry of each playlist item with the files on disk and, when the player
	 * is connected, with what it is playing; doInBackground runs off the main thread and
	 * onPostExecute redraws the list only if an entry changed. Started on each cache service
	 * connection and cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio167132 activity;

		public CacheSyncTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean hasUpdates = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run, so queued downloads resume only if Wi-Fi was up when the sync
				// started.
				boolean wifiConnected = NetworkUtils.isWifiConnected();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for its
					// current item, and the isCurrentPlaylist checks below keep play states from
					// being written.
					AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is tested on each pass, so cancel(true) from onStop ends the
					// loop between items.
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(audioItem);

							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem userData = activity.audioCacheService.getItem(uri);

								// A file counts as present only if it exists on disk. Otherwise
								// a downloaded entry is reset.
								if (userData.downloaded)
								{
									boolean fileExists = activity.cachedFileExists(uri);

									if (fileExists == false)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										hasUpdates = true;
									}
								}
								else if (userData.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Status DOWNLOADED without the downloaded flag: set the flag
									// if the file is there, otherwise reset the status to NONE;
									// both count as an update.
									boolean fileExists = activity.cachedFileExists(uri);

									if (fileExists)
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									
									hasUpdates = true;
								}

								CacheItem.CacheState status = userData.state;
								// Queued downloads resume only on Wi-Fi, and never for streams.
								if (wifiConnected && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && item.type.isLive() == false)
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on an item the service is
									// not playing becomes STOPPED.
									if (isCurrentPlaylist == false || isPlaying == false)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										hasUpdates = true;
									}
								}
							}

							// The item the service is on gets the live state, STREAMING or PLAYING
							// while playing and PAUSED while paused; a stopped service leaves the
							// stored status as it is.
							if (isCurrentPlaylist && isPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									hasUpdates = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									hasUpdates = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player connection only the disk checks run; queued downloads are
					// not resumed and play states are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem userData = activity.audioCacheService.getItem(uri);

								if (userData.downloaded)
								{
									boolean fileExists = activity.cachedFileExists(uri);

									if (fileExists == false)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										hasUpdates = true;
									}
									else
									{
										continue;
									}
								}
								else
								{
									if (userData.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									boolean fileExists = activity.cachedFileExists(uri);

									if (fileExists)
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									
									hasUpdates = true;
								}
							}
						}
					}
				}				
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(hasUpdates);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasUpdates = (Boolean) result;
			// A cancelled task skips the redraw.
			if (isCancelled() == false && hasUpdates && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Refreshes the seek bar and elapsed label, then reposts itself every 1000 ms while the
	 * service is playing; the chain ends at the first run that finds it not playing or the seek
	 * bar gone.
	 */
	private Runnable updateSeekBar = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(updateSeekBar, 1000L);
					}
				}
			}
		}
	};

	private void setTotalTimeText(String total)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(total);
	}

	private void setCurrentTimeText(String current)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(current);
	}
	
	/**
	 * accentColor -1 takes primaryColor from the toolbar theme's primary text color, and any other
	 * value is used directly. secondaryColor starts equal to primaryColor and is derived from the
	 * toolbar theme when that attribute resolves; the transport controls then get primaryColor and
	 * the shuffle and repeat indicators get secondaryColor.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolBarTextAppearanceId = ThemeUtils.getAttrResourceId(Audio167132.this, R.attr.toolbar_theme);
			if (toolBarTextAppearanceId != 0)
			{
				Context toolBarTextAppearanceResId = ThemeUtils.getThemedContext(this, toolBarTextAppearanceId);
				primaryColor = ThemeUtils.getPrimaryTextColor(toolBarTextAppearanceResId);
			}
		}
		else
		{
			primaryColor = accentColor;					
		}

		// If neither branch above sets primaryColor, it keeps its previous value, initially the
		// sentinel from its declaration.
		secondaryColor = primaryColor;
		int toolBarTextAppearanceId = ThemeUtils.getAttrResourceId(Audio167132.this, R.attr.toolbar_theme);
		if (toolBarTextAppearanceId != 0)
		{
			Context toolBarTextAppearanceResId = ThemeUtils.getThemedContext(this, toolBarTextAppearanceId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(toolBarTextAppearanceResId, primaryColor);
		}

		ImageView playPauseView = (ImageView) findViewById(R.id.play);
		if (playPauseView != null)
			playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		playPauseView = (ImageView) findViewById(R.id.pause);
		if (playPauseView != null)
			playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null)
			view.setTextColor(primaryColor);
		view = (TextView) findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(primaryColor);
		playPauseView = (ImageView) findViewById(R.id.prev);
		if (playPauseView != null)
			playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		playPauseView = (ImageView) findViewById(R.id.next);
		if (playPauseView != null)
			playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (TextView) findViewById(R.id.time_total);
		if (view != null)
			view.setTextColor(primaryColor);

		playPauseView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playPauseView != null)
			playPauseView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		playPauseView = (ImageView) findViewById(R.id.indicator_repeat);
		if (playPauseView != null)
			playPauseView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * color -1 leaves the control bar background as it is; the accent is always passed on, so -1
	 * there derives the colors from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int color, int accentColor)
	{
		if (color != -1)
		{
			backgroundColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
		}
		applyThemeColors(accentColor);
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
		return getString(R.string.Audio167132_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return modeChecker.isEnabled(this, "none");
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
	 * Inflates the control bar, wires the button listeners and the list, restores saved dialog and
	 * status state, then asks the manager to load the playlist, builds it directly from resources,
	 * or waits for a load already running; the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio167132_activity_title);
		
		// inflate replaces the stub with the music_controls layout, and NO_ID keeps the inflated
		// root's own id instead of assigning a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
			
		// Used without a null check here and in many methods, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running, which counts as getting track info
			// when the load age is chosen below.
			if (pendingTrackItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the activity does not replay the
		// requested track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its JSON file with a
		// maximum age and answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the
		// playlist is built at once from the resource arrays. When the manager is busy, its reply
		// arrives through the receiver registered in onStart.
		if (Audio167132_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio167132_track_types, R.array.Audio167132_track_files);
			if (playlistExpandable)
			{
				// Keeps the refresh item in the options menu so its action view can be expanded
				// while a load or expansion runs.
				needRefreshAction = true;

				// reload at most once a day unless the track info dialog is involved
				long maxAge = (showingTrackInfo == false && gettingTrackInfo == false) ? 86400000L : 0L;
				Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio167132.PlaylistManager.action.LOAD", null, this, Audio167132_PlaylistManager.class);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio167132_playlist.json");
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				startService(loadIntent);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_MANAGER_PREFIX;
				expander = expander.fromResources(this,
												R.array.Audio167132_track_files,
												R.array.Audio167132_track_titles,
												R.array.Audio167132_track_descriptions,
												R.array.Audio167132_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleModePreference();
				expander.repeatMode = getRepeatModePreference();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation needRefreshAction and playlistExpandable were restored from the
			// bundle above, so here they are only computed on a first launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio167132_track_types, R.array.Audio167132_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio167132_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Controls playback volume, but doesn't change audio settings in AudioManager
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * Return from the write-settings screen: if the grant now holds, continue to the storage
	 * permission step with the saved request; otherwise drop it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the cache and audio services and registers the three receivers; the flag and null
	 * checks keep a repeated onStart from binding or registering twice, and onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Bind to the cache service; the cache sync task starts once it is bound
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playlistMode = PodcastPreferences.getPlayerType(this);

		if (audioBound == false && bindRequested == false)
		{
			bindRequested = true;
			Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter ringtoneFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		updatePlayerUi();
	}

	/**
	 * Stops the pause blink and leaves the elapsed time visible; does nothing until
	 * currentTimeView has been looked up by setCurrentTimeText.
	 */
	private void showProgressBar()
	{
		if (m_ProgressRunnable != null && currentTimeView != null)
		{
			m_ProgressRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If the options menu is not built yet, the request is kept in startProgressWhenReady, and
	 * onCreateOptionsMenu calls this again once it keeps the refresh item.
	 */
	private void updateRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service: enabled with duration, position and title when the
	 * service holds this playlist and has a track, otherwise disabled and reset to 0:00 with the
	 * no-track title. The seek bar is looked up each time because onStop clears it.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingQueue())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no label or text exists yet or it reads
					// no-track, so a message already shown, such as an error, is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					String durationString = "0:00";
					if (duration != -1)
						durationString = TimeFormat.format(duration);
					setTotalTimeText(durationString);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(updateSeekBar, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when the service holds this
						// playlist; the elapsed label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingQueue())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				
				showProgressBar();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
			AdManager.resume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is saved each time the activity leaves the foreground, so a later
		// refreshPlaylistView returns to it.
		saveListPosition();
		resumingFromConfigChange = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		resumingFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reverses onStart in order: unbinds the cache service, saves an expandable playlist, cancels
	 * the sync task, unbinds the audio service and unregisters the receivers, then drops cached
	 * views and stops the blink and the refresh action.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Unbind the cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Skipped while the manager reports a save or expansion in progress.
		if (playlistExpandable && Audio167132_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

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

		// Nulled so the lazy lookups in setTrackTitleText, updatePlayerUi and the receiver find
		// the views again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		showProgressBar();
		stopRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * statusText mirrors the label even when the view is missing; the no-track comparisons
	 * elsewhere and onSaveInstanceState rely on it.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Yes and No share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * requestCode is the soundType passed to requestPermissions; an empty grantResults, as on an
	 * interrupted request, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_RINGTONE_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_SOUND_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending state is cleared on every result, granted or not, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Play first hands the local playlist to the service, then sends its play action
				// with the current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String activityName = getString(R.string.Audio167132_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio167132");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// With the service on this playlist, previous and next go to the service; otherwise
			// they only move the local selection and redraw the list, without starting playback.
			if (isPlayingQueue())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingQueue())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// toggle
			if (getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// toggle
			Playlist.RepeatMode repeatMode = getRepeatModePreference();
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch (repeatMode)
			{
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

	/**
	 * Share stays visible while shareOptionEnabled; the refresh item is kept only with
	 * needRefreshAction and remembered in refreshMenuItem, and a refresh requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)				
				updateRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stop, refresh, share, go-to-track and, with a playlist, the repeat items return true here;
	 * the two shuffle items change the mode but are still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			startPlaylistManager();

			String eventName = getEventName();
			String activityName = getString(R.string.Audio167132_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio167132");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share:

			// Share text prefers the service: its now-playing text, unless that is the no-track
			// string, plus the track URI when shareable. Without a service track the local current
			// item is described, and with nothing else the display name is shared.
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
					listeningTo = getString(R.string.listening_to, trackTitle);

				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isShareable())
				{
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += track.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				listeningTo = getListeningToText(playlist.getCurrentItem());
			}

			String textToShare = listeningTo;
			if (textToShare.length() == 0)
				textToShare = getString(R.string.listening_to, DisplayNames.getName(this, displayNameMode));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(intent);
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		if (handled == false)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Sets the mode on the local and the service playlist and saves it under PLAYLIST_MODE;
	 * turning shuffle on reshuffles the local list first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// when setting initially, ensure shuffle mode on = reshuffle
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
		{
			Playlist AudioServicePlaylist = audioService.getPlaylist();

			if (AudioServicePlaylist != null)
			{
				AudioServicePlaylist.shuffleMode = mode;

				// when setting initially, ensure shuffle mode on = reshuffle
				if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
					// The service list is reshuffled only when its order differs from the local
					// one, so when both refer to the same object, adopted in onServiceConnected,
					// it is not shuffled twice.
					if (playlist == null || AudioServicePlaylist.hasSameOrder(playlist) == false)
						AudioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String key = "PLAYLIST_MODE";
				String newValue = mode.name();
				editor.putString(key, newValue);
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0)
			showStatusToast(toast);
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator and
	 * saves it under REPEAT_MODE, the key getRepeatModePreference reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String key = "REPEAT_MODE";
				String newValue = mode.name();
				editor.putString(key, newValue);
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showStatusToast(toast);
	}

	/**
	 * Each entry uses an action as group id and the row position as item id; the header is the
	 * track title, or a generic title when the row has no item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(ROW_SHOW_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			// The ringtone entry appears only when isOnWifi returns true, that is when the device
			// reports a phone type or no TelephonyManager is found.
			if (ringtoneEnabled && isOnWifi())
			{
				menu.add(ROW_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(ROW_SET_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(ROW_SET_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled)
			{
				menu.add(ROW_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position; an id of -1 goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Shows the progress dialog with the chosen item kept in pendingTrackItem; onPrepareDialog
		// then starts the fetch.
		if (groupId == ROW_SHOW_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLive();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case ROW_SET_RINGTONE:
			if (ringtoneEnabled)
			{
				// Two-step flow: without the write-settings grant on API 23 and above, the
				// settings screen comes first and onActivityResult resumes with
				// requestRingtonePermission.
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_RINGTONE_PERMISSIONS, position);
				else
					showWriteSettingsDialog(REQUEST_RINGTONE_PERMISSIONS, position);
				return true;
			}
			break;

		case ROW_SET_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, position);
				else
					showWriteSettingsDialog(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, position);
				return true;
			}
			break;
	
		case ROW_SET_ALARM_SOUND:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSIONS, position);
				else
					showWriteSettingsDialog(REQUEST_ALARM_SOUND_PERMISSIONS, position);
				return true;
			}
			break;

		case ROW_SHARE:
			if (shareContextEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String listeningTo = getListeningToText(audioItem);
						String textToShare = listeningTo.length() == 0
								? getString(R.string.listening_to, DisplayNames.getName(this, displayNameMode))
								: listeningTo;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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

				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;

		// Builds a PLAY intent for this position and playlist, adds a PendingIntent for reloading
		// the playlist file, wraps the whole intent in a PendingIntent and passes it with the
		// download request as the auto-play intent; live or non-cacheable items are ignored.
		case ROW_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLive() == false)
				{
					// Separate codes from RequestCodes.next keep the play and load PendingIntents
					// distinct from each other.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio167132_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);

					Intent loadIntent = Audio167132_PlaylistManager.createLoadIntent(this, "Audio167132_playlist.json");
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// A null PendingIntent stops here with an error toast.
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service takes the request directly; otherwise a DOWNLOAD
					// intent starts the service with the same URI and auto-play intent.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}

					String eventName = getEventName();
					String activityName = getString(R.string.Audio167132_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio167132");
				}
			}
			return true;

		case ROW_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLive() == false)
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}

					Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;

		case ROW_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;

		case ROW_PLAY:
		case ROW_PLAY_SELECTION:
		{
			playTrackAt(position);

			String eventName = getEventName();
			String activityName = getString(R.string.Audio167132_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio167132");
			return true;
		}

		case ROW_PAUSE_SELECTION:
			// Pause and stop act only on the row that is the current track of the service's own
			// playlist; any other row is consumed without effect.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;

		case ROW_STOP_SELECTION:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;

		// Restart rewinds the service when the row is its current track and resets the stored
		// progress to 0 whenever the cache service is bound; the list redraws only if something
		// changed.
		case ROW_RESTART_SELECTION:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;

		case ROW_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(audioItem.uri);
						return true;
					}

					Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;

		default:
			// Unmatched groups above ROW_SHARE go to the superclass; a disabled ringtone,
			// notification, alarm or share entry breaks out and is still consumed.
			if (groupId > ROW_SHARE)
				return super.onContextItemSelected(item);
			break;
		}

		return true;
	}
	
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		
		playTrackAt(position);

		String eventName = getEventName();
		String activityName = getString(R.string.Audio167132_activity_title);				
		Analytics.logEvent("Audio", "Play", "Audio167132");
	}

	/**
	 * Selects the row locally, then, when the adapter returns an item and the service exists,
	 * hands the playlist to the service and sends its play action with the position; without a
	 * service only the local index changes.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
			selectedItem = adapter.getItem(position);
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next setTrackTitleText look it up again.
			trackTitleView = null;
			
			// If not bound, bind with the same play intent so the connection callback syncs the
			// controls later; otherwise refresh them now.
			if (audioBound == false)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);					
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode savedShuffleMode = getShuffleModePreference();
				int shuffleMode;
				if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleMode = R.id.shuffle_mode_off;
				else
					shuffleMode = R.id.shuffle_mode_on;
				item = subMenu.findItem(shuffleMode);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode savedMode = getRepeatModePreference();
				int repeatMode;
				switch (savedMode)
				{
				case ONE_TRACK:
					repeatMode = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatMode = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					repeatMode = R.id.repeat_mode_off;
					break;
				}

				item = subMenu.findItem(repeatMode);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whatever its playback
	 * state; AudioServiceReceiver ignores every broadcast while it is false.
	 */
	private boolean isPlayingQueue()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private Playlist.RepeatMode getRepeatModePreference()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		// valueOf returns a constant or throws, so the fallbacks below run only when getPrefs
		// returns null; with no stored value the default is OFF.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same as getRepeatModePreference, with the PLAYLIST_MODE key and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleModePreference()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// can return null
	private SharedPreferences getPrefs()
	{
		// A file named by string, unlike the activity-private getPreferences file used for the
		// list position, so the modes are shared with any code that opens the same name.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The track info dialog is built on first show around trackInfoView and refilled in
	 * onPrepareDialog; both its button and cancel clear showingTrackInfo so it is not restored
	 * after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling cancels the running task and removes the dialog, so the next showDialog
			// builds and prepares it again.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progress;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown or restored: the info dialog is filled from the
	 * trackInfo fields, and the progress dialog starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			// Skipped once the dialog has been closed, or before trackInfoView exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title = trackInfoTitle;
					if (title == null || title.length() == 0)
						title = getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// A section's heading, divider and text are shown together when its text is
				// non-empty and hidden otherwise; the same pattern repeats for album, year, stream
				// details and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, restoring trackInfoScrollY
							// as saved in onSaveInstanceState or reset to 0 for a new dialog.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			break;
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				// Live streams use StreamInfoTask and return to showTrackInfoFor; a URI that
				// failed last time skips the fetch and shows the title alone.
				if (audioItem.type.isLive())
				{
					if (isNewTrackInfo(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								// remember streams whose metadata page could not be read
								if (metadata == null)
									lastBadHtml = audioItem.uri;
								showTrackInfoFor(audioItem, metadata);
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfoFor(audioItem, StreamMetadata.empty());
					}
					break;
				}

				// Other items read their tags with TrackInfoTask, and Audio167132TrackInfoListener
				// turns the result into the dialog.
				pendingTrackItem = audioItem;

				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackMetadata metadata)
					{
						pendingTrackItem = null;
						new Audio167132TrackInfoListener(Audio167132.this, audioItem).onTrackInfo(metadata);
					}
				};

				// Assets are opened from the playlist folder when one is set, e.g. folder audio
				// and URI a.mp3 give audio/a.mp3.
				if (audioItem.isAsset())
				{
					TrackInfoTask task = new TrackInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String filePath = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && "".equals(folder) == false)
							filePath = folder + "/" + filePath;

						task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
					}
					catch (IOException ioex)
					{
						// If the asset cannot be opened, the fetch is abandoned and the progress
						// dialog removed on the main thread, so no info dialog follows.
						ioex.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				}
				else
				{
					TrackInfoTask task = new TrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] {audioItem.uri});
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed and the case logged.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	
	/**
	 * Saves what onCreate restores, under the same keys; the dialog's scroll offset is read from
	 * the view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}

	// true when the device has telephony (needed for setting a ringtone)
	private boolean isOnWifi()
	{
		// Also true when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not live, and for the ringtone type that isOnWifi holds, then starts
	 * SetRingtoneService with the item, folder and type. The parameter hides the field of the same
	 * name, and callers pass that field's value.
	 */
	private void setRingtoneForTrack(int pendingTrackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			Playlist playlist = this.playlist;
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = null;
			if (playlist.isValidIndex(pendingTrackIndex))
				item = playlist.getItem(pendingTrackIndex);
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLive())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			
			// Only TYPE_RINGTONE is refused here; notification and alarm sounds go ahead whatever
			// isOnWifi returns.
			if (isOnWifi() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			Intent setRingtone = new Intent(this, SetRingtoneService.class);
			setRingtone.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
			setRingtone.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtone.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtone);
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Only the three RingtoneManager types used by setRingtoneForTrack are accepted; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringResId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringResId);
	}

	/**
	 * Cancels a metadata fetch left running by the dialog and drops the service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		// can be async task running, via dialog
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}
}
