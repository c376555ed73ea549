/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action. A load reads a file through Playlist.PlaylistLoader and keeps the result in the
 * static currentPlaylist. An expand rebuilds that playlist from four string-array resources with
 * Playlist.PlaylistExpander and may then save it, and a save writes currentPlaylist to a file.
 * Each status change goes through setStatus, which mirrors it into shared preferences so the
 * static is...Expanding helpers can read it from any context. Cancel intents are acted on in
 * onStartCommand on the main thread, so they reach a job that is already running.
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

public class Audio178015_PlaylistManager
		extends IntentService {
	// Intent actions :
	private static final String ACTION_PREFIX =
		"pro.holy.bible.king.james.Audio178015.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private static final String BROADCAST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extras :
	private static final String EXTRA_FILENAME =
		"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	
	/**
	 * Passed as the max age by createLoadIntent; loadPlaylist checks age only when the limit is
	 * above 0, so 0 accepts a file of any age.
	 */
	private static final long NO_CACHING = 0;
	
	/**
	 * Used only when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		1000L * 60 * 60 * 24;  // 1 day
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent sets them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent; this class never clears it, so later loads and expands handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status; the preferences copy is the one the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The action prefix without its trailing dot, used as the preferences file name.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.length() - 1);
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Static so that a playlist loaded by one intent is still there for later expand and save
	 * intents, even on a new service instance, while the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio178015_PlaylistManager() {
		super("Audio178015_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load intent with caching off, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio178015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_CACHING);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Loads synchronously on the worker thread and returns null when the loader was cancelled or
	 * failed, the file is stale or missing, or reading throws. Stale, missing and read errors set
	 * their own status; a cancelled or failed loader leaves the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Fetch data on a background thread :
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so the age measures the stored timestamp against
				// the moment loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// If too old, or future date (clock changed?), then set status
					// and exit with null :
					long ageMillisecs = now - playlistLoader.timestamp;
					// With a limit of 86,400,000 and a timestamp 90,000,000 ms before now, the age
					// exceeds the limit and the result is STALE. A timestamp after now gives a
					// negative age, also STALE.
					if (
					maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before the LOADED broadcast is sent by
					// onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; callers
	 * therefore set status first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader to write it. A null playlist or an empty filename
	 * fails at once with ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts
	 * SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (
		playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before this returns, and any
	 * context calling readStatus right after sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save status value in preferences :
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCE_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads preferences rather than the field, so callers need no service instance; a status left
	 * by an earlier run stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read saved status value in preferences :
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status =
				PlaylistStatus.valueOf(prefs.getString(
					PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * onCreate runs before any onHandleIntent call, so broadcastManager is set before every use.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Cache an instance of LocalBroadcastManager for use below :
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While a save is under way, the loader is left alone so the write is not marked cancelled; a
	 * pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel thread reading input :
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel thread(s) expanding :
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Parse intent extras :
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day, while createLoadIntent always passes 0.
			long maxAgeMilliSec =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Fetch data on a background thread :
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
			// Checked after loading because a cancel arriving on the main thread can set these
			// flags mid-load; cancellation wins even over a loaded playlist.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null here means stale, not found, a read error or a failed loader; the status extra
			// names which, and NOT_LOADED is sent instead of ERROR.
			if (playlist == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
			if (playlist == null) {
				return;
			}
			// Broadcast to interested activities/receivers that the data has 
			// been loaded :
			Intent resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_LOADED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Save for use in savePlaylist :
			currentPlaylist = playlist;
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			// Receivers get only the filename and id; the playlist itself is read through
			// getCurrentPlaylist.
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			// Expanding needs a playlist left by an earlier load or expand in this process.
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			Playlist newPlaylist = null;
			// Parse intent extras : resource ids, from which to extract the 
			// track file names, titles, and descriptions.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the filename is not empty.
			boolean saveAfterExpand = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Expand the tracks using the resource id's extracted above :
					playlistExpander =
						new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null) {
						// getStringArray throws Resources.NotFoundException for an unknown id,
						// including the default 0 used when an extra is missing.
						String files[] = resources.getStringArray(filesResourceId);
						String titles[] = resources.getStringArray(titlesResourceId);
						String descriptions[] =
							resources.getStringArray(descriptionsResourceId);
						String trackTypes[] =
							resources.getStringArray(trackTypesResourceId);
						// Metadata is copied from the original, so the expanded playlist keeps its
						// id, title, description, author, category and artwork, and only its
						// tracks change.
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.category = playlistToExpand.category;
						playlistExpander.artwork = playlistToExpand.artwork;
						newPlaylist =
							playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
					}
				}
			}
			// A cancel during expansion discards the result even if newPlaylist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The playlist passed on is the expanded one, matching the broadcast below.
				AudioService.onPlaylistExpanded(newPlaylist);
				// Broadcast to interested activities/receivers that other tracks 
				// have been expanded :
				if (newPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save for use in savePlaylist :
					setCurrentPlaylist(newPlaylist);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				// The save runs after the EXPANDED broadcast, so the final status becomes SAVED or
				// ERROR_SAVING, each with its own broadcast.
				if (saveAfterExpand) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				// Reached when getResources returned null or the expander built nothing.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
			;
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * can flag the loader and expander while onHandleIntent is still busy. The cancel intent is
	 * still handed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set cancel flag for thread reading input :
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel thread expanding :
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
