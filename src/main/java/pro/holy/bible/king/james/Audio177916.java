/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, binds to an AudioService
 * for playback and an AudioCacheService for downloads, and keeps the seek bar, time labels,
 * play/pause buttons and shuffle/repeat indicators in step with them. The playlist is built
 * straight from resource arrays, or, when expandable, is loaded, expanded and saved by
 * Audio177916_PlaylistManager, which answers through local broadcasts to PlaylistManagerReceiver.
 * Playback changes arrive the same way through AudioServiceReceiver, and CacheSyncTask reconciles
 * cache entries with files on disk once the cache service binds. Bindings and receivers are set up
 * in onStart and torn down in onStop, so the service references are usable only between those
 * calls.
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
 * An activity representing a list of items of audio.
 */
public class Audio177916
	extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	// -------
	// Classes
	// -------

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playback broadcasts registered in onStart (STATE_CHANGED, POSITION_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR) and mirrors them in the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this activity's playlist, so
			// playback of another list never moves these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws on an unknown name and on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the new title at once, switches to the pause button and
					// rewinds the position to zero before the first position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears the cached seekBar, so it is looked up again here before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked unless it already shows the no_track text, which is
						// left in place.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlayerUi refreshes the bar's max, position and title and restarts the
					// once-a-second progress loop.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// While paused the current time blinks through blinkTask until a Preparing,
					// Stopped or Playing broadcast calls stopTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so the list reflects the new state
				// of the current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The one value feeds both the bar and the time label, so it must be in the
					// same units that updatePlayerUi gave setMax from getDuration.
					int msec = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormat.format(msec));
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to no_track. If the service has stopped and the
				// label shows something other than no_track, the label is blanked, matching the
				// Stopped branch.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					trackName = "";
				}
				setTrackTitle(trackName);
			}
			else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a broadcast without one leaves the
				// title unchanged.
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Handles replies from Audio177916_PlaylistManager. A loaded or expanded playlist replaces the
	 * activity's list and is handed to the audio service. Not-loaded triggers an expansion from
	 * resources, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Evaluated against the old playlist, before it is replaced. It is true only when
				// audioService is non-null and the service's playlist is either null or the same
				// playlist as the activity's, so the setPlaylist call further down never meets a
				// null service.
				boolean playlistChanged = !(audioService == null ||
					(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)));
				// Remember the repeat and shuffle state
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				// The manager publishes its result through a static current playlist; if that is
				// null, the activity's list and UI stay as they were.
				Playlist p = Audio177916_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// Apply user's choices
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back so that the repeat and shuffle choices just
					// applied are stored with it.
					savePlaylist();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// After a reload onto a paused service, the paused look is restored by
					// restarting the time blink.
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// No saved playlist, so expand the playlist here
				loadPlaylistFromResources();
			}
			else if ("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean playlistChanged = !(audioService == null ||
					(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)));
				// Remember the repeat and shuffle state
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist p = Audio177916_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// This branch makes no savePlaylist call, because loadPlaylistFromResources
					// asks the manager to save after expanding.
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			}
			else if ("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the UI, by stopping the spinner that loadPlaylistFromResources
					// started.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with the
	 * service's playback state, and returns whether any entry changed so that onPostExecute can
	 * redraw the list. The activity field must be set before execute, which cacheConnection does.
	 * onStop cancels the task, and each loop checks isCancelled between items.
	 */
	final class CacheSyncTask
		extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean listChanged = false;

			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// Downloads that are already queued are resumed only while Wi-Fi is connected;
				// otherwise they stay queued.
				boolean enableDownloading = NetworkUtils.isWifiConnected();

				if (activity.audioService != null) {
					// Get the currently playing AudioItem
					boolean isPlayingPlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(). isCurrItem is also ignored in that case, because each use
					// of it also tests isPlayingPlaylist.
					AudioItem currItem = isPlayingPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromPath = item.uri;
							boolean isCurrItem = item.isSameAs(currItem);
							// Check if this item is in the cache:
							if (activity.cacheService.hasEntry(fromPath)) {
								// Two mismatches are repaired. An entry flagged downloaded whose
								// file is gone is unflagged. An entry in state DOWNLOADED but not
								// flagged is flagged when its file exists, or reset to NONE when
								// it does not.
								CacheItem ci = activity.cacheService.getItem(fromPath);
								// A URI item whose local file is gone is marked not downloaded.
								if (ci.downloaded) {
									// Keep the URI cache item only while its local file exists
									if (!activity.localFileExists(fromPath)) {
										activity.cacheService.setItemDownloaded(fromPath, false);
										listChanged = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.localFileExists(fromPath)) {
										activity.cacheService.setItemDownloaded(fromPath, true);
									}
									else {
										activity.cacheService.setItemStatus(fromPath,
											CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheState cacheState = ci.state;
								// Queued entries are downloaded again only for cacheable items
								// that are not live streams. A PLAYING or STREAMING entry that is
								// no longer the service's current item is set to STOPPED.
								if (enableDownloading &&
									(cacheState == CacheItem.CacheState.QUEUED)) {
									// Already queued, keep downloading
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									(!isPlayingPlaylist || !isCurrItem)) {
									// No longer the playing item, change it to stopped
									activity.cacheService.setItemStatus(fromPath,
										CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// If this is the current item, show it as playing or paused
							if (isPlayingPlaylist && isCurrItem) {
								// The current item of the playing list is set to STREAMING,
								// PLAYING or PAUSED to match the service. In any other service
								// state, continue skips marking the list as changed.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(fromPath,
											CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(fromPath,
											CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fromPath,
										CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}
								listChanged = true;
							}
						}
					}
				}
				else {
					// Without an audio service there is no current item, so only the file checks
					// run. Each continue skips an entry that already agrees with the disk, so
					// listChanged is set only by a real repair.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromPath = item.uri;
							// Check if this item is in the cache:
							if (activity.cacheService.hasEntry(fromPath)) {
								CacheItem ci = activity.cacheService.getItem(fromPath);
								if (ci.downloaded) {
									if (activity.localFileExists(fromPath)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(fromPath, false);
								}
								else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.localFileExists(fromPath)) {
										activity.cacheService.setItemDownloaded(fromPath, true);
									}
									else {
										activity.cacheService.setItemStatus(fromPath,
											CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The task is a raw AsyncTask, so the flag travels boxed as an Object and is cast back
			// in onPostExecute.
			return (new Boolean(listChanged));
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The list is redrawn only for a pass that finished uncancelled, changed something,
			// and still has a RecyclerView to update.
			Boolean listChanged = (Boolean) o;
			if (!isCancelled() && listChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Owning activity, assigned by cacheConnection before execute; doInBackground reads its
		 * playlist and both service fields directly.
		 */
		Audio177916 activity;
	}

	// -------------------
	// Package-Owned Items
	// -------------------

	int lastTrackIndex = -1;
	/**
	 * Contents of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
	 * them for dialog 2, and onSaveInstanceState carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * GettingTrackInfo, so a recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream-info lookup that failed, written by the lookup error callbacks.
	 * isNewHtml compares against it, so that URL is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Opens the track-info dialog for item and adds stream statistics when metadata is present.
	 * The work is posted to handler, so it runs on the thread that created the activity whatever
	 * thread calls this. It removes progress dialog 3, fills the fields that onPrepareDialog
	 * reads, then shows dialog 2. Artist, album and year are cleared, so only the title,
	 * statistics and description appear.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: an item titled Evening Prayer whose stream reports the song
							// Hymn becomes Evening Prayer, a blank line, then Hymn.
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero metadata status picks the online label. The remaining lines
						// carry the current, unique, peak and maximum listener counts and the
						// bitrate, joined by the platform line separator.
						shoutcastInfo =
							getString((metadata.status != 0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) +
								nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info",
						(isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	// ----------------
	// Private elements
	// ----------------

	private static boolean firstLaunch = true;
	/**
	 * Static, so it is shared by every instance of this activity; shouldShowAds asks it whether
	 * ads are enabled.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	// Audio Service
	private int controlsColor;
	/**
	 * Text last passed to setTrackTitle. Other code compares it with the no_track string to decide
	 * whether the title may be overwritten, and it is saved as StatusText.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy. Each use tests it for null,
	 * because it is absent until the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	// Audio Cache Service
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects. When it is present, CacheSyncTask and the context-menu
	 * actions call it directly; the download and delete actions otherwise start AudioCacheService
	 * with an intent.
	 */
	private AudioCacheService cacheService;

	// Menu sub-intent receivers
	private SetRingtoneReceiver ringtoneReceiver;

	// PlaylistManager service
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Sync task
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;

	/**
	 * True when the resource track list can be expanded by the playlist manager. It decides
	 * between loading through the manager and building in place in onCreate, gates saving in
	 * onStop, and sets refreshNeeded.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once both the playlist and the service are available; it is
	 * cleared once that request is handled.
	 */
	private boolean pendingAutoStart;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items
	private MenuItem refreshMenuItem;

	// Instance state (restart)
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; saved as NeedRefreshAction.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
	 * set. A true value restored in onCreate sets the playlist load age to 0.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. When onServiceConnected finds the service holding the same
	 * playlist, this field is pointed at the service's own instance, so index and mode changes
	 * made here reach the service's list.
	 */
	private Playlist playlist;
	private CacheRequest cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Parks a tone request across the permission and settings prompts. This field holds the
	 * request code (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
	 * index. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind a second time while a connection is pending. onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The tone entries of the context menu are offered only when their flag is set. Ringtone,
	 * notification and alarm start false and share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is played once the service
	 * connects or the list is refreshed, then reset to -1.
	 */
	private int pendingTrackIndex = -1;

	@Override
	protected final boolean shouldShowAds() {
		return (adHelper.isEnabled(this, "none"));
	}

	@Override
	public final String[] getActivityClasses() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected final String getActivityType() {
		return ("Audio");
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
	 * Each run flips the current-time label between visible and invisible. It is started when
	 * playback pauses and halted by stopTimeBlink, which also leaves the label visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connection the activity and the service settle on one playlist. A service with an empty
	 * list takes the activity's list without auto-play. A service already holding the same
	 * playlist lends its instance to the activity and the adapter. Any autoplay request from the
	 * launching intent is then carried out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the local service, cast the IBinder and get the service instance
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The instance comes from the binder's serviceRef.get() and may be null, which is why
			// the later steps test audioService.
			audioService = (AudioService) (serviceBinder.serviceRef.get());
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingPlaylist()) {
				if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList == null || svcList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(svcList)) {
					playlist = svcList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null) {
						a.setPlaylist(svcList);
					}
				}
				// An explicit track index takes priority over pendingAutoStart. Both are cleared,
				// so the track is started once.
				if (pendingTrackIndex >= 0) {
					playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					pendingAutoStart = false;
				}
				else if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Calls switchTo and loadAndMerge on the cache service before starting CacheSyncTask, so the
	 * sync runs against those entries. A new task is started on each connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the local service, cast the IBinder and get the service instance
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) (serviceBinder.serviceRef.get());
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio177916_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177916.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Expands the refresh action view when the menu item exists. Before the options menu is
	 * created refreshMenuItem is null, so refreshSpinning records the request and
	 * onCreateOptionsMenu starts the spinner later. The flag is also saved as
	 * StartProgressWhenActionReady.
	 */
	private void startRefreshSpinner() {
		boolean sw = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			sw = false;
		}
		refreshSpinning = sw;
	}

	/**
	 * Clearing refreshSpinning as well stops a later onCreateOptionsMenu from restarting the
	 * spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Set up the player UI.  The state of the UI is a function of the playlist contents, the track
	 * playing, the player state and any SeekBar control (sync'd appropriately).
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop drops the reference. When the
		// service plays this playlist and has a track, the max, progress, both time labels and the
		// title follow the service, and a -1 position or duration shows 0:00. Otherwise the
		// controls reset to an idle no_track state and the rows are redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// An item is loaded in the player.  Show what's playing if the UI item text is
					// not set or set to "No Track":
					if (titleView == null ||
						(statusText == null)) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					else if (statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Set the total time:
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Trigger the update check in a second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Nothing being played
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while the
				// service still plays this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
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
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms only while the service reports that it is playing, so the loop
	 * ends by itself after a pause or stop. updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Finds and caches the current-time view on first use; if the view is missing, the call does
	 * nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The blink is stopped only once the time view has been cached. The label is then forced
	 * visible, so stopping during the invisible phase does not leave it hidden.
	 */
	private void stopTimeBlink() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A true argument shows pause and hides play, and false does the reverse. A true request is
	 * turned into false unless the service is playing this playlist, so playback of another list
	 * shows the play button.
	 */
	private void updatePlayPauseButtons(boolean play) {
		if (play) {
			play = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when a service is bound, this activity has a playlist, and isSamePlaylist matches
	 * it with the service's playlist. Most controls use this to decide whether service state
	 * concerns this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False for null and for the URL that last failed a stream-info lookup. A newer failure
	 * replaces lastBadHtml, so only the most recent bad URL is skipped.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Resolves the item's cache path through cacheService.getFilePath and checks that the file
	 * exists. It returns false when the cache service is unbound or the name is null or empty.
	 */
	private boolean localFileExists(String fileName) {
		return (cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists());
	}

	/**
	 * statusText is updated even when the title view is missing, so comparisons with no_track
	 * still work before the layout is ready.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * A toolbar colour of -1 leaves the control strip as it is. The page colour is passed on to
	 * applyThemeColors, where -1 means the theme's colour.
	 */
	@Override
	protected final void applyColors(int toolbarColor, int pageColor) {
		if (toolbarColor != -1) {
			controlsColor = toolbarColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(pageColor);
	}

	/**
	 * Selects trackIndex in the playlist. If the adapter has an item there and a service exists,
	 * the playlist is handed to the service and the index is sent with its play action. titleView
	 * is cleared so the next setTrackTitle looks it up again. If the service is not yet bound, the
	 * play intent itself is used to bind, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (a != null) ? a.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// Ensure the playlist is the one currently playing
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			titleView = null;
			if (serviceBound) {
				updatePlayerUi();
			}
			else {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds share text: the title, then a bracketed list of the non-empty artist, album and year,
	 * then the URI when the item is shareable, all wrapped in the listening_to string. Example:
	 * title Psalm 23, artist Reader, album Book Two and no year give Psalm 23 (Reader, Book Two).
	 * An item without a title uses its URI, and a null track passes an empty name.
	 */
	private String formatNowPlaying(AudioItem track) {
		String trackName = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (track.isShareable()) {
					// The title cannot be empty here, so the URI is always joined with a single
					// space.
					trackName = ((title.length() > 0) ? title + " " : title) + track.uri;
				}
				else {
					trackName = title;
				}
			}
			else if (track.uri != null && track.uri.length() > 0) {
				trackName = track.uri;
			}
		}
		return (getString(R.string.listening_to, trackName));
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, shuffling each when shuffle
	 * is turned on. The service's list is shuffled only when hasSameOrder reports an order
	 * different from the activity's list. The mode is stored under PLAYLIST_MODE, which
	 * getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
		if (svcList != null) {
			svcList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !svcList.hasSameOrder(playlist))) {
				svcList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Persist this to shared prefs for the next run
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE tints the icon with activeColor and SEQUENTIAL with inactiveColor; any other value
	 * also gets the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode sm) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (sm) {
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator and stores it under
	 * REPEAT_MODE for getRepeatMode. The toast appears only for a non-empty message, so menu
	 * selections, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Persist this to shared prefs for the next run
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, while ALL_TRACKS and OFF show the plain repeat icon.
	 * The final tint is activeColor for both repeating modes and inactiveColor for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode rm) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (rm) {
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored PLAYLIST_MODE preference decides, defaulting to SEQUENTIAL when nothing is
	 * stored; valueOf throws if the stored text is not a ShuffleMode name. The fallback to the
	 * playlist, then the service, then SEQUENTIAL is reached only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (mode);
	}

	/**
	 * Same lookup as getShuffleMode, using REPEAT_MODE and defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return (mode);
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three handled types.
	 */
	private String getTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
			default: {
				throw (new IllegalArgumentException("Invalid type: " + type));
			}
		}
		return (getString(labelId));
	}

	/**
	 * Hands the track to SetRingtoneService along with the item, the playlist folder and the tone
	 * type; the service's reply is broadcast to SetRingtoneReceiver. It refuses with a toast when
	 * external storage is not mounted, the playlist or item is missing, the item is a live stream,
	 * or a ringtone is asked for on a device without phone service.
	 */
	private void setItemAsSound(int trackIndex, int rtType) {
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(rtType)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() ||
						(rtType != RingtoneManager.TYPE_RINGTONE)) {

						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						ringtoneIntent.putExtra(
							"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", rtType);
						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(rtType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets a tone once WRITE_EXTERNAL_STORAGE is granted. The code and track index are parked in
	 * the pending fields so onRequestPermissionsResult can finish the request. When a rationale is
	 * due, a confirm dialog comes first, and a no or a cancel clears the parked values. With the
	 * permission already held, codes 1, 2 and 3 set a ringtone, notification or alarm sound at
	 * once.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		// Getting the permission to access external storage
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio177916.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									return;
								}
								case Dialog.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									return;
								}
								default: {
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already granted, set the sound now
			switch (requestCode) {
				case 1: {
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports that
	 * there is none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier versions report true here.
	 */
	private boolean canWriteSettings() {
		boolean rval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rval = Settings.System.canWrite(this);
		}
		return (rval);
	}

	/**
	 * Offers to open the system page for modifying settings for this package. The result returns
	 * to onActivityResult under request code 50, which resumes requestStorageAndSet with the
	 * parked code and index.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
							startActivityForResult(intent, 50);
							break;
						}
						case Dialog.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Only request code 50 is handled here. If settings may now be written and a request is
	 * parked, it continues with the storage check; otherwise the parked request is dropped. Every
	 * code is still passed to the superclass afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode,
		Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStorageAndSet(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The menu item id carries the track position and the group id selects the action, as added in
	 * onCreateItemContextMenu and the adapter menus. Groups 14 and 15, and the successful group 11
	 * path, break out of the switch to log a Play event; the other handled groups return true
	 * directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return (super.onContextItemSelected(item));
		}
		switch (item.getGroupId()) {
			// Group 6 opens progress dialog 3 for the track, and onPrepareDialog starts the lookup
			// from pendingItem.
			case 6: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						track.type.isLive();
						pendingItem = track;
						showDialog(3);
					}
				}
				return (true);
			}
			// Each tone group needs its allowed flag. Without write-settings access the settings
			// prompt runs first, and onActivityResult continues the request afterwards.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSet(1, itemIndex);
					}
					else {
						requestWriteSettings(1, itemIndex);
					}
				}
				return (true);
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, itemIndex);
					}
					else {
						requestWriteSettings(2, itemIndex);
					}
				}
				return (true);
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, itemIndex);
					}
					else {
						requestWriteSettings(3, itemIndex);
					}
				}
				return (true);
			}
			case 4: {
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem a = playlist.getItem(itemIndex);
						if (a != null) {
							String trackText = formatNowPlaying(a);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
									DisplayNames.getName(this, lastTrackIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return (true);
					}
				}
				return (true);
			}
			// Group 11 downloads the track and then plays it. A PendingIntent for AudioService's
			// PLAY action carries the index, the playlist id, the manager prefix, the title and a
			// second PendingIntent that reloads the saved playlist. The cache download is given
			// this as its autoplay target.
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null && track.isCacheable() && !track.type.isLive()) {
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent(
							"pro.holy.bible.king.james.audio.action.PLAY", null,
							this,
							AudioService.class);
						playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
							itemIndex);
						playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							// Pass the id
							playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra(
							"pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
							Audio177916_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							// Pass the title
							playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
						}

						// Supply a callback intent to load the playlist
						Intent loadIntent = Audio177916_PlaylistManager.createLoadIntent(this,
							"Audio177916_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// With flags 0, a matching existing PendingIntent would otherwise be
						// returned still holding its old extras.
						playIntent.putExtra(
							"pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent startIntent = PendingIntent.getService(this,
							requestCode,
							playIntent, 0);

						if (startIntent != null) {
							// A bound cache service takes the request directly. Otherwise
							// AudioCacheService is started with the URI, the autoplay flag and the
							// same PendingIntent.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true,
									startIntent);
								break;
							}
							Intent cacheIntent = new Intent(
								"pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra(
								"pro.holy.bible.king.james.extra.FROM_URI",
								track.uri);
							cacheIntent.putExtra(
								"pro.holy.bible.king.james.extra.AUTOPLAY",
								true);
							cacheIntent.putExtra(
								"pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
								startIntent);
							startService(cacheIntent);
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return (true);
					}
				}
				return (true);
			}
			// Group 12 downloads without playing; live or non-cacheable items are ignored.
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null && track.isCacheable() && !track.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(track.uri);
							return (true);
						}
						Intent cacheIntent = new Intent(
							"pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
							track.uri);
						cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return (true);
					}
				}
				return (true);
			}
			// Group 13 cancels a download and needs the bound cache service; unlike download and
			// delete, it has no intent fallback.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
						return (true);
					}
				}
				return (true);
			}
			case 14:
			case 15: {
				playTrack(itemIndex);
				break;
			}
			// Pause and stop (groups 16 and 17) act only on the current item of the list the
			// service is playing; for any other row they do nothing.
			case 16: {
				if (audioService != null &&
					playlist != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							this,
							audioService.getClass());
						startService(intent);
						return (true);
					}
				}
				return (true);
			}
			case 17: {
				if (audioService != null &&
					playlist != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
						startService(intent);
						return (true);
					}
				}
				return (true);
			}
			// Group 18 rewinds. The playing current item seeks to 0 and its saved progress is
			// zeroed. Any other row only has its cache progress zeroed, which needs the bound
			// cache service. The rows are redrawn only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
							return (true);
						}
					}
				}
				return (true);
			}
			// Group 19 deletes the cached file through the bound service, or by starting
			// AudioCacheService with a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteFile(track.uri);
							return (true);
						}
						Intent deleteIntent = new Intent(
							"pro.holy.bible.king.james.AudioCache.action.DELETE", null,
							getApplicationContext(),
							AudioCacheService.class);
						deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
							track.uri);
						startService(deleteIntent);
						return (true);
					}
				}
				return (true);
			}
			default:
				return (super.onContextItemSelected(item));
		}
		eventName();
		getString(R.string.Audio177916_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177916");
		return (true);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; a back press or
	 * an outside tap goes to cl instead.
	 */
	private void showConfirmDialog(String prompt,
		DialogInterface.OnClickListener l,
		DialogInterface.OnCancelListener cl) {
		new AlertDialog.Builder(this).setMessage(prompt)
			.setPositiveButton(android.R.string.yes, l)
			.setNegativeButton(android.R.string.no, l)
			.setOnCancelListener(cl).create().show();
	}

	/**
	 * Dialog 3 is the indeterminate progress shown during an info lookup, and cancelling it
	 * cancels infoTask. Dialog 2 is the info dialog; its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Its button
	 * and its cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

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
				dlg = dialog;
				break;
			}
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
				dlg = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				}
				).create();
				break;
			}
			default: {
				dlg = super.onCreateDialog(id);
			}
		}
		return (dlg);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section (artist, album, year, listener statistics, description) shows its
				// heading, divider and text only when its field is non-empty. An empty title shows
				// track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView t;
					// Title text
					t = (TextView) (trackInfoView.findViewById(R.id.title_text));
					if (t != null) {
						t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Check and show the artist
					View v1 = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView)
						(trackInfoView.findViewById(R.id.artist_text));
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					// Check and show the album
					v1 = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					t = (TextView) (trackInfoView.findViewById(R.id.album_text));
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					// Check and show the year
					v1 = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					t = (TextView)
						(trackInfoView.findViewById(R.id.year_text));
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					// Check and show shoutcast
					v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView)
						(trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					// Check and show the description
					v1 = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					t = (TextView)
						(trackInfoView.findViewById(R.id.description_text));
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the saved scroll offset is applied after the
								// dialog has laid out its text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Preparing dialog 3 starts the lookup for pendingItem. A null item instead posts
				// a no_track_to_get_info toast and logs the error.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use StreamInfoTask unless this URL failed before, in which case
					// dialog 2 opens at once with empty metadata.
					if (item.type.isLive()) {
						// Network stream, get the metadata
						if (isNewHtml(item.uri)) {
							// Not previously bad, proceed to get the stream info
							pendingItem = item;
							final StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(final StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								public void onError(String url) {
									// The failed URL is remembered so the next request for it
									// skips the network call, and the progress dialog is removed.
									lastBadHtml = url;
									infoTask = null;
									pendingItem = null;
									removeDialog(3);
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Audio177916.this,
													getString(R.string
														.unable_to_get_track_info,
														item.title),
													Toast.LENGTH_LONG).show();
											}
										});
									}
									Analytics.logEvent("Audio", "Show Track Info",
										(isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
								}
							};
							StreamInfoTask metadataTask = new StreamInfoTask(infoListener);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
							return;
						}
						// Previously bad, show what is known
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}
					// Not a network stream, retrieve the source file metadata
					pendingItem = item;
					final TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackMetadata metadata) {
							pendingItem = null;
							new Audio177916TrackInfoListener(Audio177916.this, item).onTrackInfo(metadata);
						}

						public void onError(String url) {
							lastBadHtml = url;
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio177916.this,
											getString(R.string
												.unable_to_get_track_info,
												item.title),
											Toast.LENGTH_LONG).show();
									}
								});
							}
							Analytics.logEvent("Audio", "Show Track Info",
								(isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
						}
					};
					// Bundled assets are opened from the app's assets, prefixed with the playlist
					// folder when one is set: folder audio and uri a.mp3 give audio/a.mp3. Other
					// items are read from their URI string by TrackInfoTask.
					if (item.isAsset()) {
						// Load file data
						TrackInfoTask assetTask = new TrackInfoTask(infoListener);
						infoTask = assetTask;
						try {
							// If there is an item source folder, add it to the source path
							final String itemName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String itemPath = (folder != null && !("".equals(folder))) ?
								folder + "/" + itemName : itemName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
							return;
						}
						catch (IOException e) {
							// If openFd fails, the lookup is abandoned with a toast naming the
							// track.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio177916.this,
											getString(R.string
												.unable_to_get_track_info,
												item.title),
											Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
					}
					// Stream data
					TrackInfoTask streamTask = new TrackInfoTask(infoListener);
					infoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio177916.this, R.string.no_track_to_get_info,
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

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the UI, restores the dialog and refresh state, and starts the playlist, either
		// through the manager when it is expandable or built in place from resource arrays.
		// Service binding and receiver registration wait until onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177916_activity_title);

		// Add the layout with the player controls
		ViewStub controlStub = (ViewStub) (findViewById(R.id.music_controls));
		if (controlStub != null) {
			// NO_ID leaves the inflated root with the id from its own layout.
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlsView = controlStub.inflate();
			if (controlsView == null) {
				controlStub.setVisibility(View.GONE);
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
		ImageButton imageView = (ImageButton) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		imageView = (ImageButton) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		imageView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager =
			new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean neverExpanded = false;

		if (savedInstanceState != null) {
			// Restores the info-dialog fields and the title text. A restored pendingItem means a
			// lookup was under way; it sets neverExpanded, which later sets the playlist load age
			// to 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Was a track being retrieved?
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				neverExpanded = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check the intent for parameters
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoStart = false;

		// If the playlist is not loading, ensure it is loaded
		if (!Audio177916_PlaylistManager.isLoading(this)) {
			// When the manager is idle, the playlist is requested from it or built here. When it
			// is already loading, its broadcast will deliver the list, and only the refresh state
			// is set up.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio177916_track_types, R.array.Audio177916_track_files);
			// An expandable playlist is loaded from its saved copy, refreshed once a day
			if (playlistExpandable) {
				refreshNeeded = true;
				// The age limit is 60 * 60 * 1000 * 24 = 86,400,000 ms normally, and 0 when track
				// info was showing or being fetched before recreation.
				long maxAgeMillisecs = (!showingTrackInfo && !neverExpanded) ? 60 * 60 * 1000 * 24 :
					0;
				Intent loadIntent = new Intent(
					"pro.holy.bible.king.james.Audio177916.PlaylistManager.action.LOAD", null,
					this,
					Audio177916_PlaylistManager.class);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
					"Audio177916_playlist.json");
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAgeMillisecs);
				startService(loadIntent);
			}
			else {
				// A non-expandable playlist is built at once from the resource arrays, with the
				// stored shuffle and repeat modes, and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Build the folder and id information
				expander.key = "Audio177916/playlist_513723_552196_177916";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Audio177916_track_files,
					R.array.Audio177916_track_titles,
					R.array.Audio177916_track_descriptions,
					R.array.Audio177916_track_types
				);
				// Set the loading mode, and name of the source activity
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array
						.Audio177916_track_types,
					R.array.Audio177916_track_files);
			}
			// Shows the spinner if the manager is expanding the list right now; PLAYLIST_EXPANDED
			// or an expansion error stops it.
			if (Audio177916_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();
		Display display = ((WindowManager) getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * A pageColor of -1 takes activeColor from the toolbar theme's primary text colour, keeping
	 * the previous value when the theme attribute is missing; any other value is used directly.
	 * inactiveColor becomes the theme's secondary text colour for activeColor, or activeColor
	 * itself without a theme. Play, pause, prev, next and the labels get activeColor, and both
	 * mode indicators start at inactiveColor.
	 */
	private void applyThemeColors(int pageColor) {
		if (pageColor == -1) {
			int id = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else {
			activeColor = pageColor;
		}
		inactiveColor = activeColor;
		int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id),
				activeColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The title and time views use text colour:
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected final String getActivityTitle() {
		return (getString(R.string.Audio177916_activity_title));
	}

	/**
	 * Tell the Playlist Manager where to save itself.
	 */
	private void savePlaylist() {
		// The playlist is set on the manager before startService, so the SAVE action writes this
		// list to Audio177916_playlist.json.
		Intent i =
			new Intent("pro.holy.bible.king.james.Audio177916.PlaylistManager.action.SAVE", null,
				this, Audio177916_PlaylistManager.class);
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177916_playlist.json");
		Audio177916_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Hands newList to the service. If the service's list does not match the playlist field
		// but is the same playlist as newList, the service's index is kept when newList holds the
		// same item there. Otherwise the current item is searched by identity, then by URI.
		// Example: service at index 4, and a reordered newList holding that item at 7, gives index
		// 7. A service list for another playlist ends the hand-over.
		if (audioService != null && newList != null) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				Playlist.prepare();
				if (!svcList.matches(playlist)) {
					if (!svcList.isSamePlaylist(newList)) {
						return;
					}
					int index = svcList.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the list before it is handed over.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Codes 1 to 3 finish the parked tone request, using the track index held in
	 * pendingRingtoneType, when the first permission is granted; other codes go to the superclass.
	 * The pending fields are cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			}
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it afterwards. An
	 * expander-built playlist with the stored modes is set as the manager's current playlist
	 * first. The expanded list arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until
	 * then.
	 */
	private void loadPlaylistFromResources() {
		Intent i =
			new Intent("pro.holy.bible.king.james.Audio177916.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio177916_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Build the folder and id information
		expander.key = "Audio177916/playlist_513723_552196_177916";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio177916_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio177916_track_files);
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio177916_track_titles);
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio177916_track_descriptions);
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio177916_track_types);
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
			"Audio177916_playlist.json");
		i.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshSpinner();
	}

	/**
	 * Attaches a PlaylistAdapter on first use and swaps in the playlist on later calls, then
	 * scrolls to the listIndex saved by saveListPosition. With a service bound, any pending track
	 * starts only if the service is stopped, or paused on another playlist, so running playback is
	 * not interrupted; pendingTrackIndex is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio177916));
		}
		else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Check if auto track-play is requested
		if (playlist != null && audioService != null) {
			if (pendingTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
			}
			else if (pendingAutoStart) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Neither request is pending, so there is nothing to start or clear.
				return;
			}
			pendingAutoStart = false;
		}
	}

	/**
	 * Offers the actions handled in onContextItemSelected, each using the track position as its
	 * item id: info (group 6), ringtone (1, only with phone service), notification (2), alarm (3)
	 * and share (4), each subject to its allowed flag. Invalid positions get no items.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	private static String eventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Binds the cache and player services and registers the three local receivers, each guarded so
	 * that repeated calls do not double up; onStop undoes all of it. The player is bound with a
	 * START action and player type 0. updatePlayerUi shows the idle controls until the connection
	 * arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the cache service; the cache sync task starts once it is bound
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Remember the player type used in case the user switches it in prefs:
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this,
				AudioService.class);
			playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Register the intent receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177916.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: it unbinds both services, cancels the sync task and unregisters the
	 * receivers. An expandable playlist is saved unless the manager is already saving. The cached
	 * title and seek bar views are dropped so they are looked up afresh after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Unbind the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playlistExpandable && !Audio177916_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stop any running sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister intent receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopTimeBlink();
		stopRefreshSpinner();
	}

	/**
	 * Cancels any running info lookup and drops the pending item and the service reference before
	 * the activity goes away.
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

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The refresh item is kept only when refreshNeeded is set, and a spin requested before the
	 * menu existed starts now. The share item is shown as an action when showShareAction is set;
	 * otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each time the menu opens, checks the shuffle and repeat sub-menu entries that match the
	 * stored modes. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleModeMenu = menuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem smItem = shuffleModeMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (smItem != null) {
					smItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatModeMenu = menuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode rm = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (rm) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem repeatItem = repeatModeMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text rather than queuing
	 * several toasts.
	 */
	private void showToast(String toastShuffleOnText) {
		if (toastShuffleOnText != null && toastShuffleOnText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastShuffleOnText);
				toast.show();
			}
		}
	}

	/**
	 * Handles menu item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here set rval. The shuffle items and unmatched ids leave it false and are
		// passed to the superclass too. The repeat items need a playlist.
		boolean rval = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rval = true;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rval = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rval = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rval = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				loadPlaylistFromResources();
				eventName();
				getString(R.string.Audio177916_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio177916");
				Analytics.logEvent("Audio", "Refresh", null);
				rval = true;
				break;
			}
			case R.id.share: {
				// Share text prefers the service's now-playing text, unless it is no_track, plus
				// the shareable URI. Failing that it uses the playlist's current item, and as a
				// last resort a listening_to string built with DisplayNames.getName for
				// lastTrackIndex.
				String trackText = "";
				if (audioService != null &&
					audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && (trackName.length() > 0)) {
						if (!trackName.equals(getString(R.string.no_track))) {
							trackText = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isShareable()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to,
						DisplayNames.getName(this, lastTrackIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(sendIntent);
				rval = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				rval = true;
				break;
			}
			default: {
				break;
			}
		}
		if (!rval) {
			rval = super.onOptionsItemSelected(item);
		}
		return (rval);
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return (getSharedPreferences("pro.holy.bible.king.james.AudioActivity",
			Context.MODE_PRIVATE));
	}

	/**
	 * Stores the first fully visible row, using 0 when the layout manager reports -1, along with
	 * the playlist's player state and current index, in the activity's private preferences.
	 * refreshList reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState",
							playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	/**
	 * The scroll offset is captured only while the info dialog is showing. Otherwise the key is
	 * absent, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport controls reach the service by starting it with its action intents. Play first
	 * hands it this playlist and the current index (0 without a playlist). Prev and next go to the
	 * service only when it plays this list; otherwise they move the selection in the local
	 * playlist and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this,
						audioService.getClass());
					playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getString(R.string.Audio177916_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177916");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a =
						recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a =
						recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
				// toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast for the new mode.
				Playlist.RepeatMode rm = getRepeatMode();
				switch (rm) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Otherwise the
	 * tapped row starts playing and a Play event is logged.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getString(R.string.Audio177916_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177916");
	}
}
