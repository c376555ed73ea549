/*
 * Runs playlist load, expand and save jobs as queued intents on the service's worker thread and
 * reports each result to the app through local broadcasts. Each job records its progress in a
 * PlaylistStatus that is held in a field and also committed to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. A loaded or
 * expanded playlist is kept in a static field, and later expand and save jobs read it from there.
 * A cancel intent is handled at once in onStartCommand, so it reaches the loader or expander while
 * a job is still running.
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

import pro.holy.bible.king.james.Playlist.PlaylistExpander;
import pro.holy.bible.king.james.Playlist.PlaylistLoader;
import pro.holy.bible.king.james.Playlist.PlaylistLoader.LoaderState;

public class Audio177992_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names; the extras use a different prefix.
	 */
	private static final String SAVED_STATE = "pro.holy.bible.king.james.Audio177992.PlaylistManager.";
	
	private static final String ACTION_EXPAND = SAVED_STATE + "action.EXPAND";
	public static final String ACTION_LOAD = SAVED_STATE + "action.LOAD";
	private static final String ACTION_SAVE = SAVED_STATE + "action.SAVE";
	private static final String ACTION_CANCEL = SAVED_STATE + "action.CANCEL";
	
	public static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum accepted age of a stored playlist, in milliseconds; zero or less turns the age check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_ERROR = SAVED_STATE + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = SAVED_STATE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = SAVED_STATE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = SAVED_STATE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = SAVED_STATE + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Once set, it stays true for the rest of this instance, because no shown code clears it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it is shared by every instance of the service; load and expand store into it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio177992_PlaylistManager() {
		super("Audio177992_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so loadPlaylist skips the staleness check and accepts a stored
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return SAVED_STATE;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or hits an IOException; the status
	 * shows which, except that on cancel or failure it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long requiredTime) {
		Playlist loadedPlaylist = null;
		playlistStorage = new PlaylistLoader();
		if (playlistStorage != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) return loadedPlaylist;
				// The playlist is stale if its timestamp lies in the future or if it is older than
				// requiredTime. Example: with requiredTime 86,400,000 and a timestamp 90,000,000
				// ms before startTime, loaded is 90,000,000, so the result is STALE.
				if (requiredTime > 0) {
					long loaded = startTime - playlistStorage.timestamp;
					boolean isOld = loaded < 0 || loaded > requiredTime;
					if (isOld) {
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
				}
				// AudioService is told about the playlist only after it passes the checks and the
				// status is FRESH.
				loadedPlaylist = playlistStorage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Every error broadcast carries the current status name, so setStatus must run before this
	 * call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio177992_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty target sets ERROR_SAVING and broadcasts an error, so each call ends with
	 * exactly one SAVED or ERROR broadcast.
	 */
	private void savePlaylist(Playlist thisPlaylist, String toFilename) {
		if (thisPlaylist == null || toFilename == null || "".equals(toFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new PlaylistLoader(thisPlaylist);
		if (playlistStorage == null) return;
		try {
			playlistStorage.save(this, toFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Audio177992_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, toFilename);
			this.localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is already stored when this returns and
	 * other components that call readStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences state = getSharedPreferences("pro.holy.bible.king.james.Audio177992.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor stateEdit = state.edit();
			if (stateEdit != null) {
				stateEdit.putString("STATUS", status.name());
				stateEdit.commit();
			}
		}
	}
	
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.EXPANDING;
    }
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
    /**
     * EXPANDING counts as loading, so callers see a busy state for the whole expand job.
     */
    static boolean isLoading(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING also counts as saving, because an expand job may end with a save.
	 */
	static boolean isSaving(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences state = c.getSharedPreferences("pro.holy.bible.king.james.Audio177992.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			if (state.contains("STATUS")) status = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled on destroy, unless the
		// last recorded status is SAVING.
		if (status != PlaylistStatus.SAVING) { // a save in progress is not cancelled
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
				playlistStorage.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier job is still inside onHandleIntent. The cancel intent is still passed to super and
	 * queued afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) playlistStorage.state = LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Intents are handled one at a time on the worker thread, so a save that is queued after a
	 * load or expand sees the currentPlaylist that the earlier job stored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist thisPlaylist;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long requiredTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) { // (requires String filename)
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				thisPlaylist = loadPlaylist(filename, requiredTime);
				// Cancellation is checked before the null result, so a cancelled load broadcasts
				// ERROR with CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (thisPlaylist != null) {
					if (thisPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(Audio177992_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = thisPlaylist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// The status extra tells receivers why the load failed: for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent resultIntent = new Intent();
					resultIntent.setAction(Audio177992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand job works from whatever the most recent load or expand stored in the
				// static field.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalPlaylist.id;
				// A missing extra falls back to 0, and 0 is then passed straight to
				// getStringArray, so callers must supply all four array resource ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); //(requires int filesResId|filesArray)
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check when the flag is true; savePlaylist then
				// rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist thisExpandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (playlistExpander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.artwork = originalPlaylist.artwork;
							playlistExpander.category = originalPlaylist.category;
							thisExpandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// A cancel that arrives during expand() takes priority over a built playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (thisExpandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(thisExpandedPlaylist);
					Intent resultIntent = new Intent();
					resultIntent.setAction(Audio177992_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one before the broadcast, so
					// receivers that query getCurrentPlaylist get the new one.
					currentPlaylist = thisExpandedPlaylist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, thisExpandedPlaylist.id);
					localBroadcastManager.sendBroadcast(resultIntent);
					// The save runs after the EXPANDED broadcast, so receivers get that broadcast
					// first and then a separate SAVED or ERROR broadcast.
					if (savePlaylist) {
						savePlaylist(thisExpandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist from the most recent load or expand; if there is none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String toFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, toFilename);
			}
		}
	}

}
