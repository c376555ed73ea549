/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a file through Playlist.PlaylistLoader and checks its age, expand builds a
 * new playlist from string-array resources with Playlist.PlaylistExpander, and save writes the
 * last playlist to a file. The static lastPlaylist links these steps: a successful load or expand
 * stores it, and expand and save read it, so a load has to succeed before either can work. Every
 * status change is also written to private shared preferences, which the static isLoading,
 * isSaving and isExpanding queries read back.
 */
package pro.holy.bible.king.james;

import static pro.holy.bible.king.james.PlaylistStatus.*;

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
 * An {@link IntentService} subclass for managing playlists locally on a background thread.
 */
public class Audio177940_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives, and a later expand
	 * or save intent finds the playlist an earlier intent stored.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy on the
	 * main thread read it and flag it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set in onStartCommand when a cancel intent arrives and read by the load and expand branches;
	 * this class never sets it back to false.
	 */
	private volatile boolean cancelled;

	public Audio177940_PlaylistManager() {
		super("Audio177940_PlaylistManager");
	}

	// Actions
	private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177940.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177940.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177940.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio177940.PlaylistManager.action.CANCEL";

	// Results
	private static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "pro.holy.bible.king.james.Audio177940.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86400000. This applies only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // One day

	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Every action and broadcast name below begins with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "pro.holy.bible.king.james.Audio177940.PlaylistManager.";
	}

	/**
	 * Creates an Intent to load the given playlist file, without an age limit.
	 *
	 * @param context the Context in which the Intent is being used
	 * @param filename name of the playlist file to be loaded
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Explicit intent naming this class, so startService delivers it here whatever the action
		// string.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177940_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 fails the maxAgeMillis > 0 test in loadPlaylist, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException.
	 * Cancellation and loader failure leave the status at LOADING; the other three set STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The clock is read before load, so the age is measured from when loading began
				// rather than when it finished.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// With a one-day limit, a file stamped 90000000 ms ago gives 90000000 > 86400000
				// and is STALE. A timestamp in the future gives a negative age and is also treated
				// as stale.
				final long ageOfPlaylist = now - loader.timestamp;
				if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis)) {
					setStatus(STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(FRESH);
				// AudioService receives the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Receivers learn which step failed from EXTRA_STATUS. The filename and playlist id extras are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The last playlist that was loaded, expanded or saved
	 *
	 * @param playlist the last playlist that was loaded, expanded or saved
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during save all end in
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached either by skipping the guarded block or by falling out of the catch.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and shared preferences, because the static status queries have no
	 * service instance and read only the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Update status in preferences
		final SharedPreferences prefs = getSharedPreferences("pro.holy.bible.king.james.Audio177940.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(PREFS_STATUS_KEY, status.name());
		// commit writes synchronously, so a status query made right after this call sees the new
		// value.
		editor.commit();
	}

	/**
	 * Check whether the PlaylistManager is (still) expanding a playlist
	 *
	 * @return Whether the PlaylistManager is (still) expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Like the other queries, this reflects only the last status written; it stays EXPANDING
		// if the process died mid-expand.
		return getStatus(context) == EXPANDING;
	}

	/**
	 * Returns the last playlist that was loaded, expanded or saved
	 *
	 * @return The last playlist that was loaded, expanded or saved
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Check whether the PlaylistManager is (still) loading or expanding a playlist
	 *
	 * @return Whether the PlaylistManager is (still) loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too, so callers waiting on a load also wait out an expand.
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * Check whether the PlaylistManager is (still) saving or expanding a playlist
	 *
	 * @return Whether the PlaylistManager is (still) saving or expanding a playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = UNKNOWN;

		// Get status saved in preferences
		final SharedPreferences prefs = context.getSharedPreferences("pro.holy.bible.king.james.Audio177940.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String statusString = prefs.getString(PREFS_STATUS_KEY, UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	@Override public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast below finds
		// broadcastManager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A save in progress is left running. A pending or running load, or an expand, is flagged
		// cancelled so the worker thread can stop early.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread
	 */
	@Override protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the one-day limit; createLoadIntent always sends 0
			// instead.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// If the loading was cancelled,
			// then broadcast an error.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If we were unable to load a playlist,
			// then broadcast the failure.
			if (playlist == null) {
				// The status extra here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// when the loader cancelled or failed by itself.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so a receiver that calls getLastPlaylist gets this
				// playlist.
				Audio177940_PlaylistManager.setLastPlaylist(playlist);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			// Expansion works on whatever the last load or expand stored, not on anything in the
			// intent.
			final Playlist lastPlaylist =  Audio177940_PlaylistManager.getLastPlaylist();
			if (lastPlaylist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = lastPlaylist.id;
			// Callers must send all four array ids. An absent extra reads as 0, which names no
			// resource, and getStringArray then throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off. A null filename with the flag set still
			// saves, and savePlaylist then rejects it as ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylist.id);
				return;
			} else if ( lastPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and title, and the following lines copy over the
					// rest of the old playlist's metadata.
					expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = lastPlaylist.description;
						expander.artwork = lastPlaylist.artwork;
						expander.author = lastPlaylist.author;
						expander.category = lastPlaylist.category;
						// The four arrays are handed to expand together, in the order files,
						// titles, descriptions, track types.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// If the expanding was cancelled,
			// then broadcast an error.
			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// If the playlist was expanded, broadcast it
			// and save it if that was asked for;
			// else broadcast an error.
			if (playlist != null) {
				// AudioService is given the expanded playlist before the broadcast goes out.
				setStatus(EXPANDED);
				// AudioService is passed the newly built playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces lastPlaylist, so a later save intent writes
					// this version.
					Audio177940_PlaylistManager.setLastPlaylist(playlist);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs on the same thread straight away, so the status moves from
				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
			// Saves the playlist from the last successful load or expand; if none exists,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(Audio177940_PlaylistManager.getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelation is handled in onStartCommand()
		}
	}

	/**
	 * Handles cancellation of a load or expand operation
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so it can flag a load or expand that the worker
		// thread is still running. super still queues the cancel intent, and onHandleIntent then
		// ignores it.
		final String action = (intent == null ? "" : intent.getAction());
		if (action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
