/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService, by
 * direct calls and by service intents. A second bound service, AudioCacheService, keeps records of
 * downloaded track copies. Once that binding connects, CacheSyncTask checks those records against
 * the files on disk and the current playback state. Local broadcasts from the playback service,
 * the playlist manager service and the ringtone service arrive through receivers registered in
 * onStart and removed in onStop. They update the shared fields playlist, audioService and
 * statusText and the control views. Context menu actions, the track info dialogs, and the
 * permission and system settings round trips all run through the pending fields.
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
 * Implements the adapter's click, row click and row context menu callbacks itself, and
 * refreshPlaylistView passes this instance to PlaylistAdapter for all three roles.
 */
public class Audio177911 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabledByDefault = true;
	
	/**
	 * Static, so every instance of this screen shares one helper; shouldShowAds asks it whether
	 * ads are enabled.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	
	// Status text shown as the track title
	private String statusText;
	
	// Track info contents
	String trackInfoTitle;
	/**
	 * The trackInfo fields hold the text for the track info dialog. fillTrackInfo writes them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation so the dialog can be rebuilt with the same contents.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo once the description is filled; showTrackInfo resets it to 0
	 * for new content.
	 */
	int trackInfoScrollY;
	
	// Control background color
	private int controlsBackgroundColor;
	
	// Color variables
	private int accentColor = -536870913;
	/**
	 * Both colors start at a fixed value and are replaced by applyThemeColor from onCreate or
	 * applyColors. accentColor tints the active controls; inactiveColor tints the shuffle and
	 * repeat indicators when their mode is off.
	 */
	private int inactiveColor = -536870913;
	
	// Audio playback service binder
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as onStart or playTrack calls bindService. onStart checks both, so it does not bind again
	 * while a connection is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	// The playlist
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expansion. It selects
	 * the load path in onCreate, whether onStop saves the playlist file, and whether onRestart
	 * resumes ads.
	 */
	private boolean playlistExpandable;
	
	// Preferences
	private boolean ringtoneAllowed = false;
	/**
	 * Each flag gates one context menu entry and the matching branch of onContextItemSelected. No
	 * code in this class assigns them after their initializers, so with these defaults the row
	 * menu offers only Track Info and Share.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
	 * toolbar.
	 */
	private boolean shareMenuVisible = true;
	
	// Player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// Audio cache service
	private AudioCacheService audioCacheService;
	private CacheRequest cacheHelper;
	
	/**
	 * Set by cacheConnection when the binding connects and cleared in onStop after unbindService,
	 * so onStart binds again each time the screen returns to the foreground.
	 */
	private boolean cacheBound;
	/**
	 * A null receiver field means the receiver is not registered. onStart creates and registers
	 * it, and onStop unregisters it and nulls the field.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Receiver for actions broadcast by AudioService
	private AudioServiceReceiver audioServiceReceiver;
	
	// Receiver for actions broadcast by SetRingtoneService
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Quick status message
	private Toast statusToast = null;
	
	// Pending set-as-sound request
	private int pendingRingtoneType = -1;
	/**
	 * pendingRingtoneType holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingTrackPosition the row index. They survive the write-settings and storage permission
	 * round trips. A value of -1 means no request is pending, and the dialog, permission and
	 * settings outcomes reset both to -1 once they are handled.
	 */
	private int pendingTrackPosition = -1;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// Cache synchronization task
	private CacheSyncTask cacheSyncTask;
	
	// Track info dialog
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3) so that
	 * onPrepareDialog knows which item to query. It is saved as a parcelable so that a fetch in
	 * progress is still flagged after recreation. It is cleared when a result arrives or the
	 * progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares a track URI against this value. A live track whose URI equals it skips
	 * the stream query and shows its info without metadata. The value is saved in the instance
	 * state and restored in onCreate.
	 */
	volatile String lastBadHtml;
	
	// Track info dialog showing
	boolean showingTrackInfo;
	
	// Track we're supposed to auto-play
	// If this is not -1, we play it when the playlist loads.
	// If it's -1, we use the startPlaybackOnLoad field.
	private int autoPlayTrack = -1;
	
	// Start playback when playlist loads
	private boolean startPlaybackOnLoad;
	
	// Set while the configuration is changing
	private boolean configChanging;
	
	// The recycler view and its layout manager
	protected RecyclerView recyclerView;
	/**
	 * saveListPosition reads the first fully visible row from it, and refreshPlaylistView scrolls
	 * back to the stored row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Refresh button
	private MenuItem refreshMenuItem;
	/**
	 * Saved under the key StartProgressWhenActionReady. True means the refresh animation was
	 * requested before the refresh menu item existed, so onCreateOptionsMenu starts the animation
	 * once it finds the item.
	 */
	private boolean refreshRunning;
	/**
	 * Decides whether the options menu keeps the refresh item. onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	
	// Player controls
	private ImageButton playButton;
	/**
	 * The play and pause buttons share one slot: updatePlayPauseVisibility shows one and hides the
	 * other.
	 */
	private ImageButton pauseButton;
	
	// The current track
	int currentTrackIndex = -1;
	
	// Audio playback service connection
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// This runs before the playlist hand-off below, so it judges isPlaylistActive against
			// the playlist the service already holds.
			refreshPlaybackUi();
			// A paused playlist starts the blinker again, so the current time flashes while
			// playback is paused.
			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. If the service has no tracks, it takes this activity's playlist
				// without auto-play. If it already holds the same playlist, the activity adopts
				// the service's object and gives it to the adapter, so both share one current
				// index and state. Otherwise the service keeps its own, different playlist
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service doesn't have a playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(servicePlaylist);
				}
				
				// Play requested track, if any.
				if (autoPlayTrack >= 0)
				{
					// A track index from the launching intent takes priority over
					// startPlaybackOnLoad. Both are consumed here so that a later reconnect does
					// not start them again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					// Start the first track playing.
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}
			
			// The modes come from preferences through getShuffleMode and getRepeatMode, so the
			// icons match the saved choice even when the service holds no playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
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
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Both cache file calls run before CacheSyncTask starts, so the task sees the entries
			// they load.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio177911_cache.dat");
			// A new sync task starts on every connection; onStop cancels it and drops the
			// reference.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	// Receiver for actions broadcast by AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Reacts to the playlist manager service. A loaded or expanded playlist replaces the
	 * activity's playlist, a failed load falls back to a fresh expansion, and an expansion error
	 * only stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// An existing playlist file has been loaded
				boolean replacingPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// replacingPlaylist, just above, must be computed before playlist is reassigned,
				// because it compares the service's list with the old activity playlist; it is
				// also true when the service has no playlist. The current modes are read here so
				// the loaded file cannot override the user's saved shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio177911_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// attachPlaylist runs before the view refresh, so the new list already carries
					// the service's current index and player state when the adapter draws it.
					attachPlaylist(Audio177911.this, playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Save the playlist so any changes to the repeat or shuffle
					// mode get saved with the file.
					savePlaylistFile();
					
					// The service gets the new list only when it was idle or held the old copy of
					// this playlist; a different playlist keeps playing undisturbed.
					if (replacingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					
					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
								titleBlinker.start();
						}
					}
				}
			}
			else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist file couldn't be loaded, so expand the playlist again.
				startPlaylistLoad();
			}
			else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist was just expanded.
				boolean replacingPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio177911_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Update the playlist view
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylist(Audio177911.this, playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (replacingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
				}
				// This runs even when the manager returned no playlist, so a finished expansion
				// always ends the spinner.
				stopRefreshAnimation();
			}
			else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name. Among the statuses, only ERROR_EXPANDING has an effect
					// here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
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
	
	/**
	 * Mirrors the playback service's broadcasts onto the controls, but only while the service is
	 * playing this activity's playlist. The isPlaylistActive check drops events that belong to any
	 * other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistActive())
				return;
			
			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant: valueOf throws on an unknown
				// name and on a missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing counts as playing for the buttons, so pause shows before any audio
					// starts. The seek bar and time reset to zero for the new track.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					
					// onStop may have nulled seekBar, so it is looked up again before the reset. A
					// real title is blanked on stop, but the no_track text is left in place.
					case Stopped:
						if (seekBar == null)
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						startTitleBlink();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					
					// refreshPlaybackUi reads the duration and position again and restarts the
					// once-a-second progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						startTitleBlink();
						break;
					
					// Paused shows the play button and starts the blinker, so the frozen time
					// flashes.
					case Paused:
						updatePlayPauseVisibility(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					
					default:
						break;
				}
				
				// Update the list state
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				// Every state change redraws all rows, so the row display can follow the service's
				// new state.
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			}
			else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds, the same unit as the seek bar's
					// range, which is set from getDuration.
					int newTimeMillis = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newTimeMillis);
					setCurrentTime(TimeFormat.format(newTimeMillis));
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The local statusText shadows the field, so the shown title is read through
				// Audio177911.this. Example: an empty extra shows no_track. A nonempty extra while
				// the service is stopped becomes blank, unless no_track is what is already shown.
				String statusText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (Audio177911.this.statusText != null && !Audio177911.this.statusText.equals(getString(R.string.no_track)))
					{
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			}
			else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}
	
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
		}
	}
	
	/**
	 * Runs once per cache service connection. It checks each playlist item's cache record against
	 * the file on disk and, when the playback service is bound, against what is playing. It
	 * returns Boolean.TRUE if any record changed, so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			// Set for modified items
			Boolean cacheChanged = Boolean.FALSE;
			
			if (playlist != null && audioCacheService != null)
			{
				// Queued downloads start only on Wi-Fi, and the check is made once for the whole
				// pass.
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				if (audioService != null)
				{
					// If the playlist is playing, only the playing track can
					// have a cache status other than these.
					boolean realPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
					// realPlayback is true only when the service's playlist is this playlist. In
					// that case playingItem is the service's current item, so playingTrack marks
					// the one row being played.
					AudioItem playingItem =
							realPlayback ? audioService.getCurrentItem() : AudioItem.empty();
					
					int numTracks = playlist.size();
					// isCancelled is checked for every item, so onStop's cancel(true) ends the
					// loop at the next track.
					for (int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean playingTrack = item.isSameAs(playingItem);
							CacheItem cachedItem = null;
							if (audioCacheService.hasEntry(fromUri))
							{
								cachedItem = audioCacheService.getItem(fromUri);
								// Two mismatches are repaired. A record flagged downloaded whose
								// file is gone loses the flag. A record in the DOWNLOADED state
								// without the flag gets the flag if the file exists, or falls back
								// to NONE if it does not. Both count as a change.
								if (cachedItem.downloaded)
								{
									boolean isCached =
											isCachedFile(Audio177911.this, fromUri);
									if (!isCached)
									{
										audioCacheService.setItemDownloaded(fromUri, false);
										cacheChanged = Boolean.TRUE;
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached =
											isCachedFile(Audio177911.this, fromUri);
									if (isCached)
									{
										audioCacheService.setItemDownloaded(fromUri, true);
									}
									else
									{
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = Boolean.TRUE;
								}
								
								// Example: a cacheable, non-live item in QUEUED starts downloading
								// when Wi-Fi is connected. An item in PLAYING or STREAMING that is
								// not the current track of this active playlist is set to STOPPED.
								CacheItem.CacheState state = cachedItem.state;
								
								// Download queued items
								if (wifiConnected && state == CacheItem.CacheState.QUEUED)
								{
									// Only remote, non-live items can be cached
									if (item.isCacheable() && !item.type.isLive())
										audioCacheService.downloadFile(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// If the item isn't the playing item,
									// set its status to stopped
									if (!realPlayback || !playingTrack)
									{
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										cacheChanged = Boolean.TRUE;
									}
								}
							}
							
							// If this is the active track, make sure its status
							// reflects the playback state.
							if (realPlayback && playingTrack)
							{
								// The active track's record follows the service: STREAMING or
								// PLAYING while audio plays, and PAUSED while it is paused.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									cacheChanged = Boolean.TRUE;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									cacheChanged = Boolean.TRUE;
								}
							}
						}
					}
				}
				else
				{
					// No playback service; only check the downloaded files.
					int numTracks = playlist.size();
					// Without the playback service only the downloaded-file repairs run. The
					// continue statements skip items that need no change, so cacheChanged is not
					// set for them.
					for (int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (audioCacheService.hasEntry(fromUri))
							{
								CacheItem cachedItem =
										audioCacheService.getItem(fromUri);
								boolean isCached;
								if (cachedItem.downloaded)
								{
									isCached = isCachedFile(Audio177911.this, fromUri);
									if (isCached)
										continue;
									audioCacheService.setItemDownloaded(fromUri, false);
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									isCached = isCachedFile(Audio177911.this, fromUri);
									if (isCached)
									{
										audioCacheService.setItemDownloaded(fromUri, true);
									}
									else
									{
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								cacheChanged = Boolean.TRUE;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			
			return cacheChanged;
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// If cancelled, don't do the list update.
			if (isCancelled())
				return;
			
			// doInBackground always returns a Boolean, and auto-unboxing reads its value here.
			Boolean changed = (Boolean) result;
			if (changed && recyclerView != null)
			{
				// At least one item was modified so refresh the display
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// Indicator flasher
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible, so the time flashes
			// while the blinker runs.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	// Seek bar progress
	private SeekBar seekBar;
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar == null)
				return;
			
			// getPosition returns -1 when no position is known; the text then shows 0:00.
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormat.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			
			// Reposts itself every 1000 ms only while audio plays, so the chain ends by itself on
			// pause or stop. refreshPlaybackUi starts it again.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	// Current time
	private TextView currentTimeView;
	
	// Total time
	private TextView totalTimeView;
	
	// Play track title
	private TextView trackTitleView;
	
	// Blinker variables
	private boolean titleBlinkOn;
	
	// Main handler
	private final Handler mainHandler = new Handler();
	
	// Display rotation
	private int lastRotation = -1;
	
	// Get the label for a track.
	private String buildTrackLabel(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the nonempty parts, adds the URI for shareable
		// items, and wraps the result in the listening_to string. Example: title Genesis 1, no
		// artist, album Book, year 2001, shareable with URI u gives "Genesis 1 (Book, 2001) u". A
		// blank title falls back to the URI alone, with no metadata or URI suffix. A null item
		// gives an empty label inside the template.
		String artist = "";
		String album = "";
		String year = "";
		String retval = "";
		if (item != null)
		{
			retval = item.title;
			if (retval == null || retval.length() <= 0)
			{
				// Fix blank titles
				retval = item.uri;
				if (retval == null || retval.length() <= 0)
					retval = "";
				else
					retval = item.uri;
			}
			else
			{
				// Get metadata values
				artist = item.artist;
				album = item.album;
				year = item.year;
				
				boolean artistNotEmpty = false;
				boolean albumNotEmpty = false;
				boolean yearNotEmpty = false;
				
				if (artist != null && artist.length() > 0)
					artistNotEmpty = true;
				if (album != null && album.length() > 0)
				{
					albumNotEmpty = true;
				}
				if (year != null && year.length() > 0)
					yearNotEmpty = true;
				
				// Append the nonempty values
				if (artistNotEmpty || albumNotEmpty || yearNotEmpty)
				{
					retval += " (";
					if (artistNotEmpty)
					{
						retval += artist;
						if (albumNotEmpty)
							retval += ", " + album;
						if (yearNotEmpty)
							retval += ", " + year;
					}
					else if (albumNotEmpty)
					{
						retval += album;
						if (yearNotEmpty)
							retval += ", " + year;
					}
					else if (yearNotEmpty)
					{
						retval += year;
					}
					retval += ")";
				}
				
				if (item.isShareable())
				{
					if (retval.length() > 0)
						retval += " ";
					retval += item.uri;
				}
			}
		}
		String trackText = getString(R.string.listening_to, retval);
		return trackText;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, buttonListener)
				.setNegativeButton(android.R.string.no, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private static void fillTrackInfo(Audio177911 activity,
	                                  AudioItem item,
	                                  StreamMetadata metadata)
	{
		// With null or empty metadata the title stands alone and the stream section stays blank,
		// and onPrepareDialog then hides that section.
		if (metadata == null || metadata == StreamMetadata.empty())
		{
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
		}
		else
		{
			// Stream details are joined with the system line separator. A nonempty song title is
			// appended after two separators. Status 0 selects the offline text and any other value
			// the online text, followed by lines for current, peak and maximum listeners and for
			// the bitrate.
			String newline = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			else
				activity.trackInfoTitle = item.title;
			
			String status = "";
			if (metadata.status == 0)
				status = activity.getString(R.string.metadata_status_offline);
			else
				status = activity.getString(R.string.metadata_status_online);
			
			// State
			activity.trackInfoShoutcast =
					status + newline +
							activity.getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + newline +
							activity.getString(R.string.metadata_peak_listeners,
									metadata.peakListeners) + newline +
							activity.getString(R.string.metadata_max_listeners,
									metadata.maxListeners) + newline +
							activity.getString(R.string.metadata_bitrate,
									metadata.bitrate);
		}
		// Artist, album and year are always cleared, so those dialog rows are hidden for every
		// track filled through here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}
	
	/**
	 * Called by the info task listeners. It clears the task and the pending item at once, then
	 * posts the dialog swap to the main handler, which replaces progress dialog 3 with info dialog
	 * 2.
	 */
	void showTrackInfo(final AudioItem item,
	                           final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the progress dialog
					removeDialog(3);
					
					// Fill track info and show it
					fillTrackInfo(Audio177911.this, item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					Analytics.logEvent("Audio", "Show Track Info", (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. setAsSound, its only caller, receives one of the three
	 * RingtoneManager constants from every call site.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resid;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resid);
	}
	
	/**
	 * -1 means no explicit color: the accent then comes from the toolbar theme's primary text
	 * color, and it stays unchanged if the theme attribute is missing. The inactive color is the
	 * theme's secondary text color derived from the accent, or the accent itself when there is no
	 * theme.
	 */
	private void applyThemeColor(int targetColor)
	{
		if (targetColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				Context primaryColor = ThemeUtils.getThemedContext(this, themeId);
				accentColor = ThemeUtils.getPrimaryTextColor(primaryColor);
			}
		}
		else
		{
			accentColor = targetColor;
		}
		
		// Derive the inactive color from the toolbar theme
		inactiveColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context primaryColor = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(primaryColor, accentColor);
		}
		
		// Tint the controls
		int theColor = accentColor;
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(theColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(theColor);
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		
		theColor = inactiveColor;
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}
	
	/**
	 * Records the text in statusText even when the view is missing, so onSaveInstanceState and the
	 * receivers see what should be shown. The view is looked up lazily because onStop and
	 * playTrack null it.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	private static String getEventCategory()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls' background as it is. The foreground is passed
		// on, where -1 selects the theme color.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColor(foregroundColor);
	}
	
	@Override
	public final void loadAds()
	{
		super.loadAds();
		
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}
	
	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// Request code 50 is the one requestWriteSettings uses. If write access was granted
			// and a request is pending, the request moves on to the storage permission step; if
			// access was not granted, the pending request is dropped.
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackPosition != -1)
					requestStorageAndSetAs(pendingRingtoneType, pendingTrackPosition);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	// Play button handler
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		Intent intent;
		int id = v.getId();
		if (id == R.id.play)
		{
			// Request playback
			if (audioService != null)
			{
				// Play first hands the activity's playlist to the service, then asks the service
				// to play the playlist's current index; index 0 is sent when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				intent =
						new Intent(audioService.getPlayAction(),
								null,
								Audio177911.this,
								audioService.getClass());
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
				intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
				intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventCategory();
				getString(R.string.Audio177911_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177911");
			}
			
		} // play button clicked
		else if (id == R.id.pause)
		{
			// Request pause
			if (audioService != null)
			{
				intent =
						new Intent(audioService.getPauseAction(),
								null,
								Audio177911.this,
								audioService.getClass());
				startService(intent);
			}
			
		} // pause button clicked
		else if (id == R.id.stop)
		{
			// Request stop
			if (audioService != null)
			{
				intent =
						new Intent(audioService.getStopAction(),
								null,
								Audio177911.this,
								audioService.getClass());
				startService(intent);
			}
		} // stop button clicked
		else if (id == R.id.prev)
		{
			// Move to the previous track
			if (isPlaylistActive())
			{
				// When the service is playing this playlist, skipping is left to the service.
				// Otherwise only the activity's current index moves and the rows are redrawn,
				// without starting playback.
				intent =
						new Intent(audioService.getPreviousAction(),
								null,
								Audio177911.this,
								audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter playlistAdapter =
							recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} // prev button clicked
		else if (id == R.id.next)
		{
			// Move to the next track
			if (isPlaylistActive())
			{
				intent =
						new Intent(audioService.getNextAction(),
								null,
								Audio177911.this,
								audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter playlistAdapter =
							recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} // next button clicked
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle the playlist shuffle mode
			Playlist.ShuffleMode newMode;
			String message;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between two states, and any mode other than SEQUENTIAL counts as on.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newMode, message);
			
		} // indicator_shuffle clicked
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode;
			String message;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value
			// leaves the mode unchanged.
			switch (repeatMode)
			{
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				
				default:
					return;
			}
			setRepeatMode(newMode, message);
			
		} // indicator_repeat clicked
	}
	
	// The item id identifies the track, the group id the action.
	@Override
	public boolean onContextItemSelected(MenuItem selectedContextItem)
	{
		Intent intent;
		
		// Example: choosing Share on row 5 arrives with item id 5 and group id 4. An item id of -1
		// skips all handling here.
		int id = selectedContextItem.getItemId();
		if (id != -1)
		{
			int trackIndex;
			
			int itemId = selectedContextItem.getGroupId();
			switch (itemId)
			{
				case 6: // Track Info
					trackIndex = id;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							trackItem.type.isLive();
							
							// Show the progress dialog; preparing it fetches the track info.
							pendingTrackInfoItem = trackItem;
							// onPrepareDialog for the progress dialog starts the fetch for
							// pendingTrackInfoItem, so the field must be set before showDialog.
							showDialog(3);
						}
					}
					return true;
				
				case 1: // Ringtone
					if (ringtoneAllowed)
					{
						// Sound requests need write-settings access first and the storage
						// permission second. The group id 1, 2 or 3 travels with the request as
						// its sound type.
						if (canWriteSettings())
							requestStorageAndSetAs(1, id);
						else
							requestWriteSettings(1, id);
					}
					return true;
				
				case 2: // Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStorageAndSetAs(2, id);
						else
							requestWriteSettings(2, id);
					}
					return true;
				
				case 3: // Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStorageAndSetAs(3, id);
						else
							requestWriteSettings(3, id);
					}
					return true;
				
				case 4: // Share
					if (shareAllowed)
					{
						Intent shareIntent = null;
						
						if (playlist != null)
						{
							AudioItem currentPlaylistItem = playlist.getItem(id);
							if (currentPlaylistItem != null)
							{
								String trackLabel = buildTrackLabel(currentPlaylistItem);
								if (trackLabel.length() == 0)
								{
									trackLabel = getString(R.string.listening_to,
											DisplayNames.getName(this, currentTrackIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							}
							else
							{ Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					return true;
				
				case 11: // Download track
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive())
						{
							// Two pending intents go with the download. One asks AudioService to
							// play this track and is given to the cache service as its auto-play
							// intent. The other asks the playlist manager to reload this playlist
							// file. Each gets its own request code from RequestCodes, so the
							// system keeps them as separate pending intents.
							int requestCode = RequestCodes.next();
							Playlist taskPlaylist = playlist;
							String title = playlistItem.title;
							
							// Create an intent to play the track
							intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, Audio177911.this, AudioService.class);
							
							// Play option and track details
							intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", id);
							intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
							if (taskPlaylist != null)
								intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", taskPlaylist.id);
							
							// Playlist manager
							intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
									Audio177911_PlaylistManager.getIntentPrefix());
							
							if (title != null && !title.isEmpty())
								intent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
							
							// Intent to reload the playlist
							Intent loadIntent = Audio177911_PlaylistManager.createLoadIntent(this,
									"Audio177911_playlist.json");
							
							intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											Audio177911.this, RequestCodes.next(), loadIntent, 0));
							
							// Create a pending intent to wrap it
							PendingIntent intentWrapper = PendingIntent.getService(
									Audio177911.this, requestCode, intent, 0);
							// If the cache service is bound, the download is requested by a direct
							// call. Otherwise the same request starts the service with the
							// DOWNLOAD action and the auto-play extras.
							if (intentWrapper != null)
							{
								// Start the download
								if (audioCacheService != null)
									audioCacheService.download(playlistItem.uri, false, true, intentWrapper);
								else
								{
									Intent cacheIntent =
											new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", playlistItem.uri);
									cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
									cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", intentWrapper);
									startService(cacheIntent);
								}
								
								getEventCategory();
								getString(R.string.Audio177911_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio177911");
							}
							else
							{
								Toast.makeText(Audio177911.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				
				case 12: // Add to download queue
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive())
						{
							// Unlike case 11, no play intent is attached, and AUTOPLAY is sent as
							// false.
							if (audioCacheService != null)
								audioCacheService.downloadFile(playlistItem.uri);
							else
							{
								intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				
				case 13: // Cancel download
					// Cancelling needs a bound cache service; without one, the request is ignored.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem playlistItem = playlist.getItem(id);
						if (playlistItem != null)
							audioCacheService.cancelDownload(playlistItem.uri);
					}
					return true;
				
				case 14:
				case 15: // Play
					// Tell the audio service to play the selected track
					playTrack(id);
					
					getEventCategory();
					getString(R.string.Audio177911_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177911");
					return true;
				
				case 16: // Pause
					// Pause and stop act only on the track the service is currently on in this
					// playlist; requests for other rows are ignored.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(id))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent =
									new Intent(audioService.getPauseAction(),
											null,
											Audio177911.this,
											audioService.getClass());
							startService(intent);
						}
					}
					return true;
				
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(id))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent =
									new Intent(audioService.getStopAction(),
											null,
											Audio177911.this,
											audioService.getClass());
							startService(intent);
						}
					}
					return true;
				
				case 18: // Reset play position
				{
					// Nothing is reset unless both the playback service and a playlist exist. For
					// the active track the player also seeks to 0. For any other row only the
					// stored progress in the cache service is set to zero, and only if that
					// service is bound.
					boolean playlistRefreshNeeded = false;
					if (audioService != null && playlist != null)
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							playlistRefreshNeeded = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							playlistRefreshNeeded = true;
						}
					
					// Refresh the list to show the new progress
					if (playlistRefreshNeeded)
					{
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
					return true;
				}
				
				case 19: // Delete cached file
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);
						if (playlistItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteFile(playlistItem.uri);
							else
							{
								intent =
										new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				
				
				default:
					break;
			}
		}
		// Unhandled groups and item id -1 fall through to the base activity.
		return super.onContextItemSelected(selectedContextItem);
	}
	
	// Create activity and initialize it
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio177911_activity_title);
		
		// Create player controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// NO_ID keeps the inflated root's own id instead of replacing it with the stub's id.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View contents = viewStub.inflate();
			if (contents == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// All control buttons share this activity as their click listener, and onClick dispatches
		// on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		// Set up the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Note whether track info was showing or being fetched
		boolean trackInfoPending;
		// On recreation, this restores the dialog contents, the status text and the refresh flags.
		// trackInfoPending becomes true if the dialog was showing or a fetch was under way, and
		// that sets the playlist load's maximum age to 0 below.
		if (savedInstanceState != null)
		{
			// Note if track info is showing
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// Track info being pulled
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			
			// Dialog contents
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		// Handle being called from a playlist track
		Intent bundle = getIntent();
		// The launching intent's AutoPlayTrack is read only on first creation, so a rotation does
		// not start it again.
		if (bundle != null && savedInstanceState == null)
		{
			autoPlayTrack = bundle.getIntExtra("AutoPlayTrack", -1);
			bundle.getBooleanExtra("fromNotification", false);
		}
		startPlaybackOnLoad = false;
		
		// A load already running in the manager service is left to finish; its broadcast delivers
		// the playlist to PlaylistManagerReceiver.
		if (Audio177911_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio177911_track_types,
								R.array.Audio177911_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio177911_PlaylistManager.isExpanding(this))
				updateRefreshVisibility();
		}
		else
		{
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio177911_track_types,
							R.array.Audio177911_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Reload at once if track info was showing, else accept a day-old file
				long maxAge;
				// 24*60*60*1000 = 86,400,000 ms, so a saved playlist file up to a day old is
				// accepted. The value is 0 when track info was showing or pending.
				if (!showingTrackInfo && !trackInfoPending)
					maxAge = 24 * 60 * 60 * 1000L;
				else
					maxAge = 0L;
				
				Intent intent =
						new Intent("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.LOAD",
								null,
								this,
								Audio177911_PlaylistManager.class);
				intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177911_playlist.json");
				intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				// No expandable tracks.
				// Load attached playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same key that startPlaylistLoad gives its expander.
				expander.key = "Audio177911/playlist_513723_552196_177911";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Audio177911_track_files, R.array.Audio177911_track_titles,
						R.array.Audio177911_track_descriptions, R.array.Audio177911_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				
				// This path builds the playlist synchronously, so the view is filled at once
				// instead of waiting for a manager broadcast.
				refreshPlaylistView();
			}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Initialize ad code
		findViewById(R.id.contentAdLayout);
		AdManager.load();
		
		// Get last display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// Default to the toolbar theme color
		applyThemeColor(-1);
	}
	
	// List item context menu
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int rowId)
	{
		// Adds one entry per allowed action, each with group id equal to the action and item id
		// equal to the row; onContextItemSelected decodes that pair. Invalid rows get no entries.
		if (playlist != null)
		{
			if (playlist.isValidIndex(rowId))
			{
				AudioItem contextItem = playlist.getItem(rowId);
				if (contextItem != null)
				{
					menu.setHeaderTitle(contextItem.title);
					menu.add(6,
							rowId,
							0,
							R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				
				// Ringtone details
				if (ringtoneAllowed && isGsmPhone())
				{
					// The ringtone entry also needs a phone radio, as reported by isGsmPhone.
					menu.add(1,
							rowId,
							0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed)
				{
					menu.add(2,
							rowId,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed)
				{
					menu.add(3,
							rowId,
							0,
							R.string.audio_context_menu_alarm_sound);
				}
				
				// Share option
				if (shareAllowed)
				{
					menu.add(4,
							rowId,
							0,
							R.string.audio_context_menu_share);
				}
				
			} // list item context menu options
		}
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		String[] activities = getResources().getStringArray(R.array.activity_000_classes);
		return activities;
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio177911_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	// Row click handler
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		
		// Play the selected track
		playTrack(position);
		
		getEventCategory();
		getString(R.string.Audio177911_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177911");
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			// Dialog 2 holds the track info view, and onPrepareDialog fills its contents each time
			// it is shown. Closing it by the button or by back clears showingTrackInfo, so it is
			// not shown again after recreation.
			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface arg0)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes dialog 3, so
				// the next request builds a new progress dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set up share menu item
		if (shareMenuVisible)
		{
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
		
		// Update progress
		if (needRefreshAction)
		{
			// refreshMenuItem is taken again from each new menu. If a refresh was requested before
			// the item existed, the animation starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshRunning)
			{
				updateRefreshVisibility();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	@Override
	protected void onDestroy()
	{
		// The running info task is cancelled and the pending item dropped, so no fetch continues
		// for this destroyed instance.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService =  null;
		super.onDestroy();
	}
	
	// Options menu item selector
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean r = false;
		
		// Handle item selection
		switch (item.getItemId())
		{
			// Share playlist item
			case R.id.share:
				// The body text is built in this order: the service's now-playing text plus the
				// URI of a shareable current item; if no track is loaded, the label of the
				// playlist's current item; if both give nothing, a name from DisplayNames.
				String bodyText = "";
				
				// See if we have a current track
				if (audioService != null && audioService.hasTrack())
				{
					// Playing or paused
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						bodyText = getString(R.string.listening_to,
								title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (bodyText.length() > 0)
							bodyText += " ";
						bodyText += currentItem.uri;
					}
				}
				else
				{
					// Stopped
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							bodyText = buildTrackLabel(playlist.getCurrentItem());
						}
					}
				}
				if (bodyText.length() == 0)
					bodyText = getString(R.string.listening_to,
							DisplayNames.getName(this, currentTrackIndex));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(shareIntent);
				r = true;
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
					r = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					r = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					r = true;
				}
				break;
			
			// Go to current track
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				r = true;
				break;
			
			// Refresh
			case R.id.refresh:
				saveListPosition();
				// The scroll row is saved first, so refreshPlaylistView can restore it when the
				// expanded list arrives.
				startPlaylistLoad();
				
				// Report
				getEventCategory();
				getString(R.string.Audio177911_activity_title);
				Analytics.logEvent("Audio", "Refresh",
						"Audio177911");
				Analytics.logEvent("Audio", "Refresh", null);
				
				// Set return value
				r = true;
				break;
			
			// Stop playback
			case R.id.stop:
				// Request stop
				if (audioService != null)
				{
					Intent intent =
							new Intent(audioService.getStopAction(),
									null,
									Audio177911.this,
									audioService.getClass());
					startService(intent);
					
				}
				r = true;
				break;
			
		} // Switch on option
		
		// If we haven't handled the option, let the superclass try
		if (r == false)
		{
			// Options not handled above go to the base activity, and its answer becomes the return
			// value.
			if (super.onOptionsItemSelected(item))
				r = true;
			else
				r = false;
		}
		
		return r;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Save list view position scroll
		saveListPosition();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Call super
		super.onPrepareDialog(id, dialog);
		
		// Handle track info
		switch (id)
		{
			case 2:
				// The dialog is filled only while showingTrackInfo is set and the view exists.
				// Each section's heading, divider and text are hidden when the section's value is
				// null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title;
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							title = getString(R.string.track_has_no_title);
						else
							title = trackInfoTitle;
						textView.setText(title);
					}
					
					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						// No artist information
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// We have artist information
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
					
					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						// No album information
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// We have album information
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
					
					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						// No year information
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// We have year information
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
					
					// Stream metadata
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						// No metadata
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// We have metadata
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
					
					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						// No description information
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// We have description information
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after layout, once the
								// description's height is known.
								scrollView.post(new Runnable()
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
				}
				break;
		}
		
		// Preparing dialog 3 starts the fetch. Each branch ends by starting a task, showing the
		// info directly, or posting an error toast.
		if (id == 3)
		{
			// The only path to setting up the dialog puts the
			// item in pendingTrackInfoItem.
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// For a live stream, a URI other than lastBadHtml is queried with StreamInfoTask.
				// A URI equal to lastBadHtml is shown at once with empty metadata.
				if (item.type.isLive())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						
						final AudioItem finalItem = item;
						StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
						{
							public void onResult(StreamMetadata metadata)
							{
								showTrackInfo(finalItem, metadata);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
					{
						// Show the track info without stream metadata.
						showTrackInfo(item, StreamMetadata.empty());
					}
					return;
				}
				else
				{
					pendingTrackInfoItem = item;
					final AudioItem finalItem = item;
					TrackInfoListener listener =
							new TrackInfoListener()
							{
								public void onTrackInfo(TrackMetadata metadata)
								{
									pendingTrackInfoItem = null;
									new Audio177911TrackInfoListener(Audio177911.this, finalItem).onTrackInfo(metadata);
								}
							};
					
					// Asset tracks are opened from the app's assets, with the playlist folder as a
					// prefix. Example: folder audio and URI track1.mp3 open audio/track1.mp3,
					// while a null or empty folder opens track1.mp3. An IOException drops the task
					// and shows unable_to_play_track.
					if (item.isAsset())
					{
						TrackInfoTask assetInfoTask = new TrackInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String fromUri = item.uri;
							String assetDirectory = (playlist != null) ? playlist.folder : null;
							String assetPath = (assetDirectory != null &&
									!"".equals(assetDirectory))
									?
									(assetDirectory + "/" + fromUri) : fromUri;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetInfoTask.execute(afd);
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(Audio177911.this, R.string.unable_to_play_track,
												Toast.LENGTH_LONG).show();
									}
								});
							return;
						}
					}
					else
					{
						TrackInfoTask streamInfoTask = new TrackInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item nothing is fetched: the user sees a toast and the event
				// is logged.
				if (mainHandler != null)
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Tell the user we're having trouble
							Toast.makeText(Audio177911.this,
									R.string.track_info_task_error_1,
									Toast.LENGTH_LONG).show();
						}
					});
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	// Prepare the options menu right before it is shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Fill the playlist mode items
		Playlist.ShuffleMode shuffleMode;
		int selectedMenuItemId;
		MenuItem subMenuItem;
		
		// Shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the saved modes each time the menu is about to
		// open.
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				shuffleMode = getShuffleMode();
				selectedMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subMenuItem = subMenu.findItem(selectedMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		
		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				subMenuItem = null;
				switch (repeatMode)
				{
					case ONE_TRACK:
						selectedMenuItemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						selectedMenuItemId = R.id.repeat_mode_all;
						break;
					
					default:
						selectedMenuItemId = R.id.repeat_mode_off;
						break;
				}
				subMenuItem = subMenu.findItem(selectedMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types that requestStorageAndSetAs passed to
		// requestPermissions, and each maps to its RingtoneManager type. The pending fields are
		// cleared afterwards whatever the result.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Clear the pending request
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.resume();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		// Call super
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while a fetch is under way; onCreate treats its presence
		// as a pending fetch.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		outState.putString("LastBad7Html",
				lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		
		// The scroll offset is read from the dialog only while it shows; otherwise no
		// TrackInfoScrollY entry is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Bind to the cache service; the cache sync task starts once it is bound
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the playback service
		if (!serviceBound && !bindRequested)
		{
			// bindRequested is set before bindService, so a second onStart does not bind again
			// before the connection arrives.
			bindRequested = true;
			
			Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, Audio177911.this, AudioService.class);
			startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
		}
		
		// Start receiving playback service broadcasts
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so repeated start and stop cycles keep a single
			// registration for each receiver.
			IntentFilter filter = null;
			filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = null;
			filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			// Get a receiver to hear playlist manager broadcasts
			IntentFilter filter = null;
			filter = new IntentFilter("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio177911.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Update the now playing UI
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		// Teardown mirrors onStart. It unbinds the cache service, saves an expandable playlist so
		// that its current modes reach the file, cancels the sync task, unbinds playback,
		// unregisters the receivers, and drops cached views that later lookups rebuild.
		super.onStop();
		// Unbind the cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (playlistExpandable)
		{
			// Make sure the playlist file gets re-saved with the right repeat and
			// shuffle modes.
			if (!Audio177911_PlaylistManager.isSaving(this))
				savePlaylistFile();
		}
		
		// Cancel the cache sync
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the audio service
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Stop listening for broadcasts
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nullify control references
		trackTitleView = null;
		// trackTitleView and seekBar are looked up again on their next use.
		seekBar = null;
		
		// Stop the playlist refresh indicator
		startTitleBlink();
		stopRefreshAnimation();
	}
	
	// Play the track
	private void playTrack(int index)
	{
		// Update the current track
		if (playlist != null)
		{
			// The playlist index is set even when the service is not bound, so the chosen row is
			// already current when playback later starts.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playlistItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
		
		// Play the selected track
		if (playlistItem != null && audioService != null)
		{
			// Tell the service what the playlist is
			audioService.setPlaylist(playlist);
			// Each hand-off to the service resets startIndex to 0 and turns auto-play off, just as
			// the other hand-off sites do.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Create an intent to play the track
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio177911.this, audioService.getClass());
			
			// Specify the track
			intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
			startService(intent);
			
			trackTitleView = null;
			// If the service is not yet bound, the same play intent also binds it, and
			// onServiceConnected then refreshes the UI; when it is already bound, the UI refreshes
			// now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * The second step of a set-as-sound request, after write-settings access. It stores the
	 * request, then asks for the storage permission if it is missing, showing a rationale dialog
	 * first when Android advises one. With the permission held, it maps the group code to a
	 * RingtoneManager type and calls setAsSound; for example, group 3 becomes TYPE_ALARM.
	 */
	private void requestStorageAndSetAs(int soundType, int trackPosition)
	{
		// Save the values to use them later
		pendingRingtoneType = soundType;
		pendingTrackPosition = trackPosition;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation; request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio177911.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		}
		else
		{
			// We have permission
			switch (soundType)
			{
				case 1:
					setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			// Reset the settings variables
			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}
	
	/**
	 * Asks the user to allow writes to system settings. Yes opens the system screen for this
	 * package with request code 50, which onActivityResult handles; No or cancel drops the pending
	 * request.
	 */
	private void requestWriteSettings(int ringtoneType, int trackPosition)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
								Audio177911.this.startActivityForResult(intent, 50);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				});
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no write-settings check, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}
	
	private void setAsSound(int trackIndex, int soundType)
	{
		// Refuses the request, with a toast, when external storage is not mounted, the row is
		// invalid, or the track is a live stream; a ringtone also needs a phone radio. Otherwise
		// the item, its folder and the sound type go to SetRingtoneService.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem playlistItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					playlistItem = playlist.getItem(trackIndex);
				}
				if (playlistItem != null)
				{
					if (playlistItem.type.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isGsmPhone = isGsmPhone();
						if (isGsmPhone || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							// Create an intent to set a ringtone
							Intent intent = new Intent(Audio177911.this, SetRingtoneService.class);
							
							// Pass the audio item and folder to the service
							intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM",
									playlistItem);
							intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							
							// Pass the ringtone type to the service
							intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
							
							// Start the service request
							startService(intent);
						}
						else
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this,
							getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Update the current time display
	private void setCurrentTime(String displayedTime)
	{
		// Looked up lazily; the blinker and startTitleBlink use this same field.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(displayedTime);
	}
	
	// Update the total time display
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	private void updatePlayPauseVisibility(boolean playing)
	{
		// Pause shows only while audio plays and the service holds this playlist, so playback of
		// another playlist still shows play here.
		boolean displayPause = (playing && isPlaylistActive());
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (displayPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (displayPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			// SHUFFLE keeps the current drawable and takes the accent color. SEQUENTIAL and any
			// other mode restore the plain shuffle drawable in the inactive color.
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = accentColor;
					break;
				
				
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
	{
			
			// Mode applies to both service and activity playlist
			if (playlist != null)
			{
				// The activity's list is shuffled again on every switch to SHUFFLE. The service's
				// list is shuffled only when its order differs from the activity's, so a list held
				// by both fields is not shuffled twice. With no activity playlist, the service's
				// list is always shuffled.
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					playlist.shuffle();
				}
			}
			Playlist servicePlaylist = (audioService != null) ?
					audioService.getPlaylist() : null;
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
						((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
				{
					servicePlaylist.shuffle();
				}
			}

			// Update the button icon
			updateShuffleIcon(shuffleMode);
			
			// Save the playlist mode in the preferences
			SharedPreferences prefs = getPrefs();
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Stored by enum name under PLAYLIST_MODE, the key that getShuffleMode reads;
					// commit writes synchronously.
					editor.putString("PLAYLIST_MODE", shuffleMode.name());
					editor.commit();
				}
			}
			
			// Display status message
			if (status != null && status.length() > 0)
				showToast(status);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			// ONE_TRACK uses the repeat-one drawable and the other modes use the plain repeat
			// drawable. Modes that repeat get the accent color, and OFF gets the inactive color.
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				
				
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
		// The service receives the mode through its setter, while the activity's playlist field is
		// set directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		// Update the button icon
		updateRepeatIcon(repeatMode);
		
		// Save the repeat mode in the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Display status message
		if (status != null && status.length() > 0)
			showToast(status);
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Check preferences
		SharedPreferences prefs = getPrefs();
		// Preferences take priority over the playlist and the service, and SEQUENTIAL is the
		// default when nothing is stored. Enum.valueOf throws if the stored name is not a
		// ShuffleMode. The fallback chain below runs only when getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = (prefs != null) ?
				Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// Retrieve the value from the preferences
		SharedPreferences prefs = getPrefs();
		// Same rule as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
		Playlist.RepeatMode repeatMode = (prefs != null) ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file for the shuffle and repeat keys, separate from the activity
		// preferences that saveListPosition uses.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void startTitleBlink()
	{
		// Stops the blinker and forces the time visible, so a flash that was stopped part way
		// never leaves the time hidden.
		if (titleBlinker != null)
			if (currentTimeView != null)
			{
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
	}
	
	// Refresh the display of the current playback info.
	private void refreshPlaybackUi()
	{
		// seekBar is looked up on every refresh because onStop nulls it.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null)
		{
			// With this playlist active, the duration sets the seek range, the position and total
			// time are shown, and the progress updater starts if audio is playing. Otherwise the
			// bar is disabled and the controls show no_track at 0:00.
			if (audioService != null && isPlaylistActive())
			{
				// Connect the seekbar to the playback player
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The range is the track duration in milliseconds. The title is replaced below
					// only when the view or the text is missing, or when no_track is shown.
					seekBar.setMax(audioService.getDuration());
					
					// Update the track title and position
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					String currentPositionString;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionString = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentPositionString = "0:00";
					}
					setCurrentTime(currentPositionString);
					
					// Update the total length
					int totalTime = audioService.getDuration();
					String totalTimeText = (totalTime != -1) ?
							TimeFormat.format(totalTime) : "0:00";
					setTotalTime(totalTimeText);
					
					// Start progress updater if play position is moving.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Player is stopped
					seekBar.setProgress(0);
				}
				
				// A new listener is set on every refresh. Only drags by the user seek, and only
				// while this playlist is active, though the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progressInMilliseconds, boolean fromUser)
					{
						// Do this when user moves the playback progress slider
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistActive())
									audioService.seekTo(progressInMilliseconds);
								String currentTimeText = TimeFormat.format(progressInMilliseconds);
								setCurrentTime(currentTimeText);
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar vid)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar vid)
					{
					}
				});
				
				// Fix the play and pause buttons
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				// No audio is running.
				
				// Disable the seekbar since we won't be playing anything.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	private void saveListPosition()
	{
		// Save the list position
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is stored as row 0.
			int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItemIndex == -1)
				visibleItemIndex = 0;
			
			// Save the activity state in our private preferences
			SharedPreferences activityState = getPreferences(Context.MODE_PRIVATE);
			if (activityState != null)
			{
				SharedPreferences.Editor editor = activityState.edit();
				if (editor != null)
				{
					// Save list view position
					editor.putInt("listIndex", visibleItemIndex);
					
					// Also save playlist state if there is a playlist.
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
		
		return;
	}
	
	private void showToast(String status)
	{
		if (status != null && status.length() > 0)
		{
			// One Toast is reused, so quick mode changes replace its text instead of stacking
			// messages.
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}
	
	private void savePlaylistFile()
	{
		// Create an intent to store the playlist
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.SAVE",
				null,
				this,
				Audio177911_PlaylistManager.class);
		// The playlist object reaches the manager through its static setCurrentPlaylist, not
		// through the intent; only the file name travels in the extras.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177911_playlist.json");
		
		// Pass the playlist to the manager
		Audio177911_PlaylistManager.setCurrentPlaylist(playlist);
		
		// Start the service
		startService(intent);
	}
	
	/**
	 * True when the service is bound and isSamePlaylist matches its playlist with the activity's.
	 * The receivers, the skip buttons and the playback UI use this check.
	 */
	private boolean isPlaylistActive()
	{
		// The service is playing our playlist
		boolean r = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return r;
	}
	
	/**
	 * Asks the playlist manager to expand the track resources into a playlist and save it
	 * afterwards. The playlist built here from the key and the saved modes, with this class as
	 * owner, is handed to the manager first. The result arrives as PLAYLIST_EXPANDED or ERROR, and
	 * both stop the refresh animation started here.
	 */
	private void startPlaylistLoad()
	{
		Intent listExpand = new Intent("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio177911_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio177911/playlist_513723_552196_177911";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio177911_PlaylistManager.setCurrentPlaylist(expander.build());
		listExpand.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio177911_track_files);
		listExpand.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio177911_track_titles);
		listExpand.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio177911_track_descriptions);
		listExpand.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio177911_track_types);
		listExpand.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177911_playlist.json");
		listExpand.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(listExpand);
		
		// Update visual status
		updateRefreshVisibility();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row, and then consumes any pending auto-play request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio177911));
		else
		{
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null)
				audioListAdapter.setPlaylist(playlist);
		}
		
		SharedPreferences activityState = getPreferences(Context.MODE_PRIVATE);
		if (activityState != null)
		{
			// Restore list index
			int firstVisibleItem = activityState.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItem);
			
		}
		
		if (playlist != null && audioService != null)
		{
			// Play requested track, if any.
			if (autoPlayTrack >= 0)
			{
				boolean realPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on a different
				// playlist, so it does not interrupt audio that is playing. autoPlayTrack is
				// cleared either way, and startPlaybackOnLoad is cleared unless neither request
				// was pending.
				if (audioService.isStopped() || (audioService.isPaused() && !realPlayback))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlaybackOnLoad)
			{
				// Start the first track playing.
				boolean realPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !realPlayback))
					playTrack(0);
			}
			else
				return;
			startPlaybackOnLoad = false;
		}
	}
	
	private boolean isGsmPhone()
	{
		// Defaults to true when there is no TelephonyManager. Otherwise any phone type except NONE
		// counts, so CDMA and SIP devices also pass.
		boolean r = true;
		TelephonyManager telophoneManager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		if (telophoneManager != null)
		{
			int phoneType = telophoneManager.getPhoneType();
			r = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return r;
	}
	
	// Turn on the rotating refresh indicator
	private void updateRefreshVisibility()
	{
		// If the menu item exists, the animation starts now and refreshRunning becomes false. If
		// not, refreshRunning stays true, so onCreateOptionsMenu starts the animation when it
		// builds the menu.
		boolean needNewProgress = true;
		if (refreshMenuItem != null)
		{
			needNewProgress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshRunning = needNewProgress;
	}
	
	// Stop the refresh indicator
	private void stopRefreshAnimation()
	{
		// Collapsing the action view ends the animation, and refreshRunning is cleared so a later
		// menu rebuild does not start it again.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshRunning = false;
	}
	
	private boolean isNewBadHtml(String htmlFilename)
	{
		// True for a non-null name that differs from lastBadHtml; a null name is never new.
		return (htmlFilename != null && !htmlFilename.equals(lastBadHtml));
	}
	
	private static boolean isCachedFile(Audio177911 activity, String cachePath)
	{
		// The cache service maps the URI to a local path. A missing service or an empty URI counts
		// as not cached.
		if (activity.audioCacheService != null && cachePath != null && cachePath.length() > 0)
		{
			String absolutePath = activity.audioCacheService.getFilePath(cachePath);
			File cacheFile = new File(absolutePath);
			boolean r = cacheFile.exists();
			return r;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Aligns a newly loaded playlist with the service. If the service holds another copy of the
	 * same playlist that does not match the activity's, the new list's current index moves to the
	 * service's current track. When the service has a playlist, its player state is copied. The
	 * service then switches to the new list, unless the early return below left it on an unrelated
	 * playlist.
	 */
	private static void attachPlaylist(Audio177911 activity,
			Playlist newPlaylist)
	{
		if (activity.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				
				// If the service's playlist isn't the current activity's
				// playlist, carry over the service's playlist position.
				if (!servicePlaylist.matches(activity.playlist))
				{
					// A service playing an unrelated playlist is left untouched, and nothing is
					// copied into the new list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// Example: the service index is 4, but row 4 of the new list holds another
					// item. The current item is then searched for by identity and then by URI, and
					// the index is set only if it is found and valid.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					// If the service list's index does not point at the service's current item in the
					// new list, the current item is looked up in the new list instead.
					if (playlistIndex == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(playlistIndex), activity.audioService.getCurrentItem()))
					{
						AudioItem currentTrack = activity.audioService.getCurrentItem();
						// See if this track is in the new playlist
						if (currentTrack != null)
						{
							playlistIndex = newPlaylist.indexOf(currentTrack);
							if (playlistIndex == -1)
								playlistIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
						{
							playlistIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(playlistIndex))
						newPlaylist.setCurrentIndex(playlistIndex);
				}
				newPlaylist.playerState = activity.audioService.getState();
			}
			
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.startIndex = 0;
		}
	}
}
