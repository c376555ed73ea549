/*
 * Runs playlist loading, expanding and saving as a queued background service, handling one start
 * intent at a time on a worker thread. Callers send action intents (createLoadIntent builds the
 * load one), and onHandleIntent dispatches by action to loadPlaylist, to savePlaylist, or to an
 * expander fed from string-array resources. Results go out as local broadcasts. The static
 * currentPlaylist holds the last loaded or expanded playlist, and expand and save read it. Every
 * status change is written both to a field and to shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it from any context.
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
public class Audio177995_PlaylistManager extends IntentService {

	// Codes to prefix intent actions and extras with
	private static final String PREF_PREFIX = "pro.holy.bible.king.james.";

	// the general codes
	private static final String ACTION_PREFIX = PREF_PREFIX + "Audio177995.PlaylistManager.";

	private static final String EXTRA_PREFIX = PREF_PREFIX + "PlaylistManager.";

	private static final String PREFS_NAME = PREF_PREFIX + "Audio177995.PlaylistManager";

	/**
	 * Shared by all instances of the service. It is replaced on a successful load or expand, or
	 * through setCurrentPlaylist, and it is the input for the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread. setStatus mirrors
	 * every write into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here. Once set, later load and expand intents
	 * handled by the same service instance report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio177995_PlaylistManager() {
		super(Audio177995_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 tells loadPlaylist to accept a file of any age. This overrides the 24-hour
	 * default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The action to taken when starting the service is to load the playlist
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * The action to taken when starting the service is to expand the playlist
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * The action to taken when starting the service is to save the playlist
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * The action to taken when starting the service is to cancel loading and expanding the playlist
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// broadcast codes
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * A broadcast to say that a playlist has been loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * A broadcast to say that a playlist has been expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * A broadcast to say that a playlist has been saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * A broadcast to say an error has occured while working with a playlist
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * A broadcast to say that a playlist has not been loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Load a playlist from a file
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment before loading starts, not after the file has
				// been read.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null without changing status, so the status stays LOADING. The caller
				// decides between cancelled and not loaded by checking the loader again.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					// check if it is stale
					long ageMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (24 h) and a timestamp 25 h old,
					// ageMillis is 90,000,000, so the playlist counts as STALE and null is
					// returned. A timestamp in the future gives a negative age, which is also
					// stale. A maxAgeMillis of 0 or less skips the age check.
					if (maxAgeMillis <= 0 || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						// FRESH is stored before AudioService is notified, so a status query made
						// during that callback already sees the load as finished.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException fnfEx) {
				// A missing file only sets NOT_FOUND. The caller then sends a NOT_LOADED broadcast
				// that carries this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell cancellation apart from the different error kinds.
		// The file name and playlist id are added only when they are known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null or empty file name is rejected before any loader is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel intent targets this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(i);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}

		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another context right
				// after this sees the new value.
				editor.commit();
			}
		}

	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand can be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			// The stored string always comes from setStatus via name(), so valueOf maps it back to
			// the same constant.
			rc = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rc;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created before any intent is handled, so every send in onHandleIntent
		// has it ready.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is left alone so the save can finish. A pending or
		// running load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so the flags reach work that
		// is already running. The cancel intent is still passed on and queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				final String fileName;
				final long maxAgeMillisecs;
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// maxAge defaults to 24 hrs
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				// A null or empty file name is reported as ERROR_LOADING, without calling
				// loadPlaylist.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING whatever loadPlaylist returned.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can
							// fetch it through getCurrentPlaylist.
							Audio177995_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Carries whatever status loadPlaylist left behind: NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only on the current playlist, so a load or setCurrentPlaylist
				// must come first.
				playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist outPlaylist = null;
					final int filesId, titlesId, descriptionsId, trackTypesId;
					// All four resource ids must be supplied. A missing extra leaves 0, which
					// getStringArray cannot resolve.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// The expander copies the source playlist's metadata, so the built
								// playlist keeps its id, title, author, description, artwork and
								// category.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (outPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(outPlaylist);

						if (outPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							// Saving runs afterwards, so receivers see EXPANDED before SAVED.
							Audio177995_PlaylistManager.currentPlaylist = outPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
							broadcaster.sendBroadcast(i);
						}

						// now save the playlist
						if (saveAfterExpanding) {
							savePlaylist(outPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String fileName;
				// SAVING is set here and again inside savePlaylist. For a missing name,
				// savePlaylist changes it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
