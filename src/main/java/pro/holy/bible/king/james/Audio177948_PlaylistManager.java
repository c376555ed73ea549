package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import pro.holy.bible.king.james.Playlist.PlaylistExpander;
import pro.holy.bible.king.james.Playlist.PlaylistLoader;

/**
 * Service that manages playlists.
 */
public class Audio177948_PlaylistManager extends IntentService {

	// Prefix of actions and broadcast messages
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177948.PlaylistManager.";

	// Actions:
	
	// Load a playlist
	private static final String
			ACTION_LOAD = "pro.holy.bible.king.james.Audio177948.PlaylistManager.action.LOAD";
	// Expand a playlist (using resources)
	private static final String
	ACTION_EXPAND = "pro.holy.bible.king.james.Audio177948.PlaylistManager.action.EXPAND";
	// Save a playlist
	private static final String
			ACTION_SAVE = "pro.holy.bible.king.james.Audio177948.PlaylistManager.action.SAVE";
	// Cancel an in-progress playlist operation
	private static final String
			ACTION_CANCEL = "pro.holy.bible.king.james.Audio177948.PlaylistManager.action.CANCEL";

	// Extra parameter keys:
	
	// Filename of either source or target file
	private static final String
			EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	// Maximum age of playlist (file); older playlists are treated as stale (0 ignores age)
	private static final String
		EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// If true, save playlist after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	"pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Id of playlist being modified as part of an asynchronous operation
	private static final String
			EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	// Identifies the current playlist status (see PlaylistStatus enum)
	private static final String
			EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	
	// Resource id of array with item files
	private static final String EXTRA_FILES_RES_ID =
			"pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	// Resource id of array with item titles
	private static final String EXTRA_TITLES_RES_ID =
			"pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	// Resource id of array with item descriptions
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Resource id of array with audio item track types
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Default maximum playlist age (one day)
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	// Playlist-related broadcast messages:
	
	// Sent after playlist loaded
	public static final String
			BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Sent after playlist failed to load
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Sent after playlist expanded
	public static final String
			BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Sent after playlist saved
	public static final String
			BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Sent after error
    public static final String BROADCAST_PLAYLIST_ERROR =
            "pro.holy.bible.king.james.Audio177948.PlaylistManager.broadcast.ERROR";

	// Used with SharedPreferences
	private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177948.PlaylistManager";
	/**
	 * Status is kept in SharedPreferences as the enum name, so the static getStatus readers see it
	 * from any context; renaming a PlaylistStatus constant makes stored values fail in valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	// Loads and saves playlist files
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand cancels these from the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile PlaylistExpander playlistExpander;

	// Current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Indicates loading/expanding/saving status has been externally cancelled
	private volatile boolean cancelled;
	
	// Sends local broadcast messages
	private LocalBroadcastManager broadcaster;

	// Current playlist object; static to persist across service lifecycle
	private static Playlist currentPlaylist;

	/**
	 * Creates instance.
	 */
	public Audio177948_PlaylistManager() {
		// The name labels the single worker thread; intents are handled one at a time in arrival
		// order.
		super("Audio177948_PlaylistManager");
	}

	/**
	 * Gets intent used to load a playlist from internal storage.
	 * 
	 * @param context context used to create intent
	 * @param filename filename of playlist to load
	 * @return intent used to load a playlist from internal storage
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio177948_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so an explicit load never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Ignore age
		return intent;
	}

	/**
	 * Indicates action prefix for particular app & package.
	 * 
	 * @return action prefix for particular app & package
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Loads playlist from internal storage (blocking call)
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader per call, so a cancel only reaches the load in progress.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before open so the age is measured against the moment the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age (file timestamp in the future) is also treated as stale; for
					// example with a limit of 86400000 an age of 90000000 or of -5 both mark
					// STALE, and no playlist is returned.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// Playlist expired
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						// Update status
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors so callers can tell NOT_FOUND
				// from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Notifies listeners that an error has occurred
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is sent as a string; receivers must map it back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	// Updates current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves playlist (blocking call)
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
					// SAVED is stored before the broadcast so receivers that query getStatus see
					// the final state.
					setStatus(PlaylistStatus.SAVED);
					// Send update notification
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Updates status and saves in preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit is synchronous, so the status is on disk before the next step runs on
				// this worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Indicates whether current playlist is being expanded.
	 * 
	 * @param contextWrapper a context wrapper
	 * @return true if current playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets current playlist.
	 * 
	 * @return current playlist; may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether current playlist is being loaded or expanded.
	 * 
	 * @param contextWrapper a context wrapper
	 * @return true it playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether current playlist is being saved or expanded.
	 * 
	 * @param contextWrapper a context wrapper
	 * @return true it playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Indicates current playlist status
	// NB - may differ from current service instance status
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// With no stored value, UNKNOWN is returned.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any in-progress load/expand
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; newLoadIntent always passes zero.
				final long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_PLAYLIST_AGE_MILLISECS);

				// Load playlist and send playlist-loaded message (if successful)
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel paths counts, including an expander cancelled by an
					// earlier request.
					if ((cancelled // Cancelled outside loadPlaylist method call
							|| (playlistLoader != null && playlistLoader
							.isCancelled())) // Or cancelled in loadPlaylist method call
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								loadIntent
										.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(loadIntent);
							}
						} else {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING as set inside
							// loadPlaylist.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(loadIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

					// A missing resource id is read as 0, which getStringArray will not resolve.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than the empty string; a null
					// filename still passes this check and is rejected in savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {

						// Get expanded current playlist
						if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// A new expander per request, so onStartCommand cancels only the
								// one in progress.
								playlistExpander = new PlaylistExpander(
										oldPlaylist.id,
										oldPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] types = resources
											.getStringArray(trackTypesResId);
									PlaylistExpander expander = playlistExpander;
									expander.title = oldPlaylist.title;
									expander.author = oldPlaylist.author;
									expander.description = oldPlaylist.description;
									expander.artwork = oldPlaylist.artwork;
									playlist = expander
											.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Checked after building, so a cancel during expansion discards the result
					// instead of installing it.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// Update service status
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which currentPlaylist
							// is also set to below.
							AudioService.onPlaylistExpanded(playlist);
							// Send update notification
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before listeners
								// are told.
								currentPlaylist = playlist;
								loadIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(loadIntent);
							}
							// Save expanded play list
							if (saveAfterExpanding) {
								// The save runs on this same worker thread, after the EXPANDED
								// broadcast.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expansion needs a current playlist loaded first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Save current playlist
				setStatus(PlaylistStatus.SAVING);
				// SAVING is stored again inside savePlaylist; a null current playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Do cancel below (does not need to be handled in service queue)
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is acted on here, on the main thread, because onHandleIntent runs queued intents
		// in order and would reach a cancel only after the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Tell other threads to finish up
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is marked cancelled even while saving, unlike onDestroy.
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service once queued work ends; the cancelled flag stays set for the rest
			// of this instance.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
