/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a local broadcast carrying the filename, the playlist id or a
 * status name. onHandleIntent dispatches on the intent action: a load reads a file through a
 * PlaylistLoader and stores the result as the static current playlist, an expand builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and a save
 * writes a playlist to a file. Each step records its PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static status helpers.
 * Cancel requests are caught in onStartCommand on the main thread, so they can flag work that is
 * already running.
 */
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio177929_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177929.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio177929.PlaylistManager.action.CANCEL";

	private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177929.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177929.PlaylistManager.action.EXPAND";

	/**
	 * These extra keys are package-visible so callers can fill request intents and receivers can
	 * read broadcasts; unlike the actions, they do not start with PRE_NAME.
	 */
	static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177929.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "pro.holy.bible.king.james.Audio177929.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Serves both as the SharedPreferences file name for the status and as the stem of every
	 * action and broadcast name, which is what getActionPrefix exposes.
	 */
	private static final String PRE_NAME = "pro.holy.bible.king.james.Audio177929.PlaylistManager";

	/**
	 * Static so it outlives a single service instance; a load or an expand replaces it, and expand
	 * and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file. If the service is already performing a task this action will be
	 * queued.
	 * 
	 * @see IntentService
	 * @param context
	 *            The parent.
	 * @param filename
	 *            The filename to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio177929_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, whose test requires a positive
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // Load always
		return intent;
	}

	/**
	 * Gets the action prefix constant for receiving broadcasts.
	 */
	public static String getActionPrefix() {
		// The trailing dot lets a receiver match all of this service's broadcast actions with a
		// plain prefix test.
		return PRE_NAME + ".";
	}

	public Audio177929_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio177929_PlaylistManager");
	}

	/**
	 * Loads a playlist file.
	 * 
	 * @param filename
	 *            The filename to load.
	 * @param maxAgeInMillisecs
	 *            The maximum age of the file to load.
	 * @return The loaded playlist or null if the file was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Stays null on every path except a successful, fresh load.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The clock is read before loading, so the age is measured from when the request
			// started; for example now 10,000 and a file timestamp of 4,000 give an age of 6,000,
			// which is STALE under a 5,000 limit.
			long nowMillis = System.currentTimeMillis();

			loader.load(this, filename);
			// Returns without touching the status, so it stays LOADING as onHandleIntent set it;
			// the caller then decides between CANCELLED_LOADING and a not-loaded broadcast.
			if (loader.isCancelled() || loader.hasFailed()) {
				// Cancelled or failed.
				return playlist;
			}

			long fileMillis = nowMillis - loader.timestamp;
			if ((maxAgeInMillisecs > 0)
					&& ((fileMillis < 0) || (fileMillis > maxAgeInMillisecs))) {
				// The file's timestamp lies in the future or is older than
				// maxAgeInMillisecs.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// The audio service gets the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Sends the current status name, so callers set the failing status before calling this; the
	 * filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio177929_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filenameToEdit) {
		// A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING
		// and no file access.
		if ((playlist == null) || (filenameToEdit == null)
				|| "".equals(filenameToEdit)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToEdit, null);
		} else {
			// Save Playlist As.
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the shared field lets onDestroy see it, and onDestroy
			// leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filenameToEdit);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filenameToEdit);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenameToEdit, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PRE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value must be a PlaylistStatus
	 * name, as setStatus writes it, for valueOf to succeed.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus loadingStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PRE_NAME,
				MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			loadingStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return loadingStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted by the service stopping, but a running expansion
		// is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null){
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default of 86,400,000 ms applies only when the extra is absent;
			// createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000); // default: one day
			Playlist pl = null;
			if ((filename != null) && !"".equals(filename)) {
				pl = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after the load so that a cancel arriving mid-load is reported as
			// CANCELLED_LOADING, whatever status the load itself set.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl == null) {
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (pl != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the new one.
					setCurrentPlaylist(pl);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (loadedPlaylist != null) {
				playlistId = loadedPlaylist.id;
				// Each of the four resource ids must name a string array; a missing extra yields
				// 0, which getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameToEdit = intent
						.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename blocks the save; a null one with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filenameToEdit) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// The expander is built with only the id and title, so the remaining
							// metadata is copied from the loaded playlist by hand.
							expander.description = loadedPlaylist.description;
							expander.author = loadedPlaylist.author;
							expander.artwork = loadedPlaylist.artwork;
							expander.category = loadedPlaylist.category;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked first, so a cancelled expansion is never published even
				// if it produced a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is given the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Playlist has been expanded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the current one before receivers hear of
						// it.
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Save Playlist As.
					if (saveAfterExpanding) {
						// The save runs on the same worker thread after the expanded broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filenameToEdit);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			final String filenameToEdit = intent
					.getStringExtra(EXTRA_FILENAME);
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current, which may be null if nothing was loaded or
			// expanded; savePlaylist then reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filenameToEdit);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach a load or
		// expansion that onHandleIntent is still running; the cancel intent is still passed on and
		// later ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
