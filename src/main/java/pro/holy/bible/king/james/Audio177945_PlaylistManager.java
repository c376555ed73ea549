package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService that loads, expands and saves the shared playlist one request at a time on a
 * worker thread. Results go out as local broadcasts, and the current status is kept in shared
 * preferences so other components can read it.
 */
public class Audio177945_PlaylistManager extends IntentService {
	private static final String PACK = "pro.holy.bible.king.james.Audio177945.";

	private static final String TAG = "PlaylistManager";
	private static final String PREFS_NAME = PACK + TAG;
	private LocalBroadcastManager broadcaster;
	private Playlist.PlaylistLoader loader;
	private Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * Every instance and caller in the process reads the same value.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences by setStatus(). It is volatile because
	 * onDestroy() and onStartCommand() read it on the main thread while onHandleIntent() writes it
	 * on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String ACTION_PREFIX = PACK + TAG + ".";
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * This prefix resolves to the same string as the one for ACTION_LOAD and ACTION_EXPAND, so all
	 * action names share one namespace.
	 */
	public static final String ACTION_PREIFX = ACTION_PREFIX + "action.";
	public static final String ACTION_CANCEL = ACTION_PREIFX + "CANCEL";
	public static final String ACTION_SAVE   = ACTION_PREIFX + "SAVE";
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use a namespace without the Audio177945 part, unlike the actions and preferences.
	 */
	private static final String EXTRA_PREFIX = "pro.holy.bible.king.james." + TAG + ".extra.";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PREF_STATUS = "STATUS";

	
	/**
	 * Invoke to create an Intent to load a playlist 
	 * from a file. Does not set the broadcast
	 * receiver for the Intent. The caller can set the broadcast receiver
	 * if the Activity is to be informed when the playlist is loaded.
	 * 
	 * @param filename name of the playlist file
	 * @return Intent to invoke Audio177945_PlaylistManager to load playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio177945_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(). A plain load intent
		// therefore accepts a stored playlist of any age, unlike the one-day default in
		// onHandleIntent().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	/**
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads from shared preferences rather than the field, so it works from any context
		// without a reference to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return loaded playlist, possibly expanded
	 */
	static Playlist getLoadedPlaylist() {
		return Audio177945_PlaylistManager.loadedPlaylist;
	}

	/**
	 * @return true if loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as loading, and isSaving() also counts it as saving, because an expand
		// may end with a save.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an IntentService with the same name
	 * as the class.
	 */
	public Audio177945_PlaylistManager() {
		super("Audio177945_PlaylistManager");
	}
	
	/**
	 * Creates the LocalBroadcastManager for this service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Called by onHandleIntent to load the playlist in an Intent.
	 * @param filename name of the requested playlist file
	 * @param maxAgeMillis maximum age of the stored playlist, 0 for no limit
	 * @return the playlist that was loaded, null if there was a problem
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				
				// check to see if loader has been disposed or cancelled
				if (loader.isCancelled() || loader.hasFailed())
					return null;

				// Example: the file was stored at 1,000 ms and now is 90,000,000 ms. The age is
				// 89,999,000 ms, which is over a one-day limit of 86,400,000, so the playlist is
				// stale. A negative age means the stored timestamp is in the future, and that is
				// treated as stale too.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// playlist status is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (java.io.FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Called to broadcast an error.  Puts the action and status as Extras in the
	 * Intent and [conditionally] puts the filename and playlistId as Extras in the Intent.
	 * Either the filename or playlistId is optional (indicated by null).
	 * 
	 * @param filename optional (may be null)
	 * @param playlistId optional (may be null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent ire = new Intent();
		ire.setAction(ACTION_BROADCAST_ERROR);
		ire.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra holds the status that was set just before this call, so callers must call
		// setStatus() first.
		ire.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			ire.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			ire.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(ire);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio177945_PlaylistManager.loadedPlaylist = playlist;
	}
	/**
	 * Called by onHandleIntent() to save the playlist.
	 * @param playlist to save
	 * @param filename to give the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// An empty or null filename is rejected before the status changes to SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// notify the activity that the playlist has been saved
				Intent ire = new Intent();
				ire.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				ire.addCategory(Intent.CATEGORY_DEFAULT);
				ire.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(ire);
				return;
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	/**
	 * Set the status and store it for later retrieval by others.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus() in another component sees the new status
		// as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	private static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored key the result stays UNKNOWN. A stored string that is not a
			// PlaylistStatus name makes valueOf throw IllegalArgumentException.
			if (prefs.contains(PREF_STATUS)) {
				String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(str);
			}
		}
		return result;
	}
	/**
	 * Override super.onDestroy() to cleanup resources.
	 */
	@Override
    public void onDestroy() {
		// A loader that is saving is left alone, so a destroy does not abort a save that has
		// already started.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        super.onDestroy();
    }

	/**
	 * Handles the cancel action at once, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Setting the flags
		// here lets a cancel reach work that is already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

		/**
	 * Implements onHandleIntent() to load, expand or save a playlist as requested by the Intent.
	 * Uses a broadcaster to inform the Activity of the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
        	final String action = intent.getAction();
			Playlist playlist;
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMs	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist == null) {
							Intent ire = new Intent();
							ire.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							ire.addCategory(Intent.CATEGORY_DEFAULT);
							ire.putExtra(EXTRA_STATUS, status.name());
							ire.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(ire);
					} else {
						if (playlist != null) {
								Intent ire = new Intent();
								ire.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								ire.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on success, so a failed
								// load keeps the earlier playlist.
								setLoadedPlaylist(playlist);
								ire.putExtra(EXTRA_FILENAME, filename);
								ire.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(ire);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
				final Playlist loaded = getLoadedPlaylist();
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistId = loaded.id;
	    		// A missing resource id defaults to 0. getStringArray(0) throws
	    		// Resources.NotFoundException, which is not caught here.
	    		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename passes this test. In that case savePlaylist() reports
	    		// ERROR_SAVING after the expand has succeeded.
	    		final boolean save = !"".equals(filename)
	    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    		playlist = null;
	    		if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(
								loaded.id,
								loaded.title);
						if (this.expander != null) {
				    		final String[] files  = res.getStringArray(filesId);
				    		final String[] titles = res.getStringArray(titlesId);
				    		final String[] descrs = res.getStringArray(descrsId);
				    		final String[] types  = res.getStringArray(typesId);
							// Carries the loaded playlist's metadata over, so the expanded
							// playlist keeps the same id, title and details.
							expander.description = loaded.description;
							expander.author = loaded.author;
							expander.artwork = loaded.artwork;
							expander.category = loaded.category;
							playlist = expander.expand(files, titles, descrs, types)
									.build();
						}
					}
				}

				if (this.expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist; it only becomes the loaded playlist below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
						Intent ire = new Intent();
						ire.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						ire.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						ire.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(ire);
				}
	    		if (save)
	    			savePlaylist(playlist, filename);
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand()
	        }
		}
	}

}
