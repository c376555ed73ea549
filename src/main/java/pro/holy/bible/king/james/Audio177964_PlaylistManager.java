/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a status both in a
 * volatile field and in a private SharedPreferences file, so the static helpers such as isLoading
 * can read it from any ContextWrapper. A loaded or expanded playlist is kept in a static field
 * that the expand and save actions read, so they only succeed once a playlist has been loaded or
 * passed to setCurrentPlaylist. Cancel requests are caught in onStartCommand, which flags the
 * loader and expander and stops the service; onDestroy also cancels a loader or expander that is
 * still pending or running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio177964_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions; onStartCommand handles
	 * CANCEL before the request is queued.
	 */
	public static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177964.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177964.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177964.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio177964.PlaylistManager.action.CANCEL";
	
	/**
	 * These are broadcast rather than handled: the error intent carries the status name and, when
	 * known, the filename or playlist id.
	 */
	public static final String ACTION_ERROR = "pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	/**
	 * The four resource ids must name string arrays, because the expand action reads each with
	 * getStringArray and passes them in this order.
	 */
	public static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_FILE = "pro.holy.bible.king.james.Audio177964.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Set in onCreate, so a broadcast can only be sent after the service has been created.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader
	 * or expander while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request and checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio177964_PlaylistManager() {
		super("Audio177964_PlaylistManager");
	}

	/**
	 * Utility method to create an Intent to load a playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177964_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // Max age ZERO means "unlimited"
		return intent;
	}
	
	/**
	 * Prefix used by the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "pro.holy.bible.king.james.Audio177964.PlaylistManager.";
	}
	
	/**
	 * Loads a playlist from a file synchronously.
	 * 
	 * @return a fresh, fully-loaded playlist or <tt>null</tt> if unable
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new loader replaces the old one on each call, so a cancel request reaches the load in
		// progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so time spent inside load is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A file is stale if its timestamp is in the future or older than maxAge. For
					// example, with maxAge 86400000 and a timestamp 90000000 ms before now, age is
					// 90000000, so the file is stale and null is returned.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The status sent is the current field value, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader also wraps the playlist for saving, which is why onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	// The status is also stored in the preferences so that other components can read it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		// EXPANDING counts as both loading and saving.
		return PlaylistStatus.LOADING == st || PlaylistStatus.EXPANDING == st;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		return PlaylistStatus.SAVING == st || PlaylistStatus.EXPANDING == st;
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFERENCES_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored string that is not a constant
			// name; this class only stores values from name().
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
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
		// Cancel any loading or expanding still in progress when the service is shut down.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			// The state is set directly, and the worker sees it through isCancelled once load
			// returns.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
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
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback applies only when the extra is absent; createLoadIntent always sets
				// 0, which disables the staleness check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was returned.
					if ( cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (null != p) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							Audio177964_PlaylistManager.currentPlaylist = p;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING;
						// it is still LOADING when the loader failed without throwing.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = Audio177964_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (null != p) {
					playlistId = p.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra gives resource id 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows saving: "".equals(null) is false, so with the flag
				// true saveAfter is true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = ( ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					if (null != p) {
						Resources resources = getResources();
						if (null != resources) {
							String[] filenames = null;
							String[] titles = null;
							String[] descs = null;
							String[] ttypes = null;
							// The expander starts from the current playlist's id and title, takes
							// its description, author, artwork and category, and builds a new
							// playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descs = resources.getStringArray(descsResId);
								ttypes = resources.getStringArray(ttypesResId);
								expander.description = p.description;
								expander.author = p.author;
								expander.artwork = p.artwork;
								expander.category = p.category;
								expandedPlaylist = expander.expand(filenames, titles, descs, ttypes).build();
							}
						}
					}
				}
				// Cancellation is checked first, so a cancelled expansion is not published even if
				// a playlist was built.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, and expandedPlaylist only
					// becomes current afterward.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (null != expandedPlaylist) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio177964_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// The save runs on the same worker thread after the expanded broadcast and
					// moves the status from SAVING to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, whether loaded, expanded or set through
				// setCurrentPlaylist.
				Playlist p = Audio177964_PlaylistManager.currentPlaylist;
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Handles cancel requests right away, before they reach the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a long load or expand is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are queued too, but onHandleIntent matches no branch for them and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
