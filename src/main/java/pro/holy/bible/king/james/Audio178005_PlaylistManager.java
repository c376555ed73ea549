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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio178005_PlaylistManager extends IntentService {
	private static final String actionPrefix = "pro.holy.bible.king.james.";
	/**
	 * Preferences file name that carries the persisted status; readStatus rebuilds the same
	 * string, so both must change together.
	 */
	private String prefsName = actionPrefix +"Audio178005.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	// Actions this service supports.
	public static final String ACTION_LOAD = actionPrefix + "Audio178005.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =  actionPrefix + "Audio178005.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =  actionPrefix + "Audio178005.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =  actionPrefix + "Audio178005.PlaylistManager.action.CANCEL";
	// Extra parameters for intents.
	public static final String EXTRA_MAX_AGE_MILLISECS =  actionPrefix + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =  actionPrefix + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =  actionPrefix + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =  actionPrefix + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =  actionPrefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  actionPrefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  actionPrefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =  actionPrefix + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =  actionPrefix + "PlaylistManager.extra.STATUS";
	// Defines broadcasts this service may send.
	public static final String BROADCAST_ERROR =  actionPrefix + "Audio178005.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =  actionPrefix + "Audio178005.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =  actionPrefix + "Audio178005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =  actionPrefix + "Audio178005.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =  actionPrefix + "Audio178005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Default maximum age of cached playlists.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day in milliseconds
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the last loaded or expanded playlist outlives each service instance; the expand
	 * and save actions read it from here.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;

	/**
	 * Creates an intent for loading a playlist from a file.
	 * @param context The application context.
	 * @param fileName The name of a file containing a playlist. If not empty, then it will be used to
	 * find the playlist.
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio178005_PlaylistManager.ACTION_LOAD, null, context, Audio178005_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never rejected as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * @return the prefix of this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Ends with a dot, so appending "action.LOAD" gives exactly ACTION_LOAD, and likewise for
		// the broadcast constants.
		return actionPrefix + "Audio178005.PlaylistManager.";
	}


	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio178005_PlaylistManager() {
		super("Audio178005_PlaylistManager");
	}


	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled; the status
	 * stored by setStatus tells these cases apart.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// Try to load the playlist.
				long loadStartMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The playlist was loaded successfully. Check if it's fresh or stale.
					long ageMillisecs = loadStartMillisecs - playlistLoader.timestamp;
					// A negative age means the file's timestamp is later than the load start, and
					// it is treated as stale too. For example, with a one-day limit of 86400000
					// ms, a file last modified 90000000 ms ago is stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// The playlist is cached and too old to be used; write to status and return null.
						setStatus(PlaylistStatus.STALE);
						return playlist; // null at this point
					}
					// The playlist is new enough to be used.
					playlist = playlistLoader.getPlaylist(this);
					// Freshly loaded playlist.
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast goes out in onHandleIntent.
					AudioService.onPlaylistLoaded((playlist));
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported with its own status and without a stack trace, since
				// FileNotFoundException is caught before the general IOException.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	
	
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio178005_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure reason from the status name, so setStatus must run before
		// this is called.
		errorIntent.putExtra(Audio178005_PlaylistManager.EXTRA_STATUS, status.name());
		// Include the filename in the intent in case the receiving component wants to handle the error differently.
		if (playlistFileName != null) {
			errorIntent.putExtra(Audio178005_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		}
		// Include the playlist ID in the intent in case the receiving component wants to handle the error differently.
		if (playlistId != null) {
			errorIntent.putExtra(Audio178005_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
		return;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio178005_PlaylistManager.loadedPlaylist = playlist;
	}

	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio178005_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio178005_PlaylistManager.EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Didn't save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	/**
	 * The status is mirrored into shared preferences so that other components can poll it through
	 * readStatus without binding to the service.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		// Store the status so that client activities can reach out and get it whenever they want.
		SharedPreferences prefs = getSharedPreferences(Audio178005_PlaylistManager.this.prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name());
				// commit() writes synchronously on the calling thread, so a status read right
				// after this call sees the new value.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * Finds out whether Audio178005_PlaylistManager is still loading a playlist.
	 * @param contextWrapper A ContextWrapper, most likely an Activity or Service, in order to get shared preferences.
	 * @return true if still waiting for a playlist to load, false if not.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status that Audio178005_PlaylistManager saved in shared preferences.
	 * @param contextWrapper A ContextWrapper, most likely an Activity or Service, in order to get shared preferences.
	 * @return the status value read from shared preferences, or UNKNOWN if none was saved.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = actionPrefix + "Audio178005.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Found the preference value.
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, for example after an enum constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}


	@Override
	public void onCreate(){
		super.onCreate();
		// Get access to the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Never cancel saving; cancel loading and expanding only while they're in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// Must cancel a playlist loader so it will stop generating broadcasts.
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// Must cancel a playlist expander so it will stop generating broadcasts.
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than one day are treated as stale;
			// createLoadIntent always passes 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (playlistFileName != null && !"".equals(playlistFileName)) {
				Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
				// Any of the three cancel flags makes the result be discarded, even if a playlist
				// was built.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// We're supposed to get lost.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				} else if (loadedPlaylist != null) {
					// There was a playlist in the file. Broadcast the playlist.
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio178005_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static copy is stored before broadcasting, so receivers can fetch it
						// through getLoadedPlaylist.
						Audio178005_PlaylistManager.loadedPlaylist = loadedPlaylist;
						// Include the filename in the intent just in case the receiving object wants to handle the kind of playlist differently,
						// i.e., differentiate between a playlist that was loaded from a file vs. one that was entirely expanded from a simple description.
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						// Include the playlist ID in the intent just in case the receiving object wants to handle the different kinds with different code.
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// No playlist was loaded, possibly because it was stale.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Audio178005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(notLoadedIntent);					
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			}
		} else  if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			Playlist loadedPlaylist = Audio178005_PlaylistManager.loadedPlaylist;
			if (loadedPlaylist == null) {
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = loadedPlaylist.id;
			// Default 0 is not a valid resource id, so getStringArray throws
			// Resources.NotFoundException when an extra is missing.
			int filesResId = intent.getIntExtra(Audio178005_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Audio178005_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Audio178005_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Audio178005_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(Audio178005_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				// We've been asked to leave. Obey.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// Resources are needed to read the string arrays.
					playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (playlistExpander != null) {
						// Successfully instantiated a PlaylistExpander, so we can actually load the playlist description.
						String[] filesStrings = resources.getStringArray(filesResId);
						String[] titleStrings = resources.getStringArray(titlesResId);
						String[] descriptionStrings = resources.getStringArray(descriptionsResId);
						String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.artwork = loadedPlaylist.artwork;
						playlistExpander.category = loadedPlaylist.category;
						playlist = playlistExpander.expand(filesStrings, titleStrings, descriptionStrings, trackTypesStrings).build();
					}
				}
			}
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// The expander was cancelled while expanding.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast the expanded playlist.
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(Audio178005_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the cached one before receivers are notified.
					Audio178005_PlaylistManager.loadedPlaylist = playlist;
					// Include the playlist ID in the intent just in case the receiving object wants to handle the different kinds with different code.
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					// The save runs after the expanded broadcast, so a save failure does not undo
					// the expansion result.
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else  if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio178005_PlaylistManager.loadedPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set here on the main thread because intents queued for
				// onHandleIntent are only handled after the running one finishes.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander as well.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
