/*
 * Background service that loads, saves and expands a playlist, one request at a time on a worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a file and keeps the
 * result only if it is fresh enough. EXPAND builds a larger playlist from the last loaded one plus
 * string-array resources. SAVE writes the last playlist to a file. The last playlist lives in a
 * static field shared with other components, and progress is kept both in a volatile field and in
 * shared preferences, so static queries can read it without an instance. CANCEL takes effect in
 * onStartCommand by flagging the running loader or expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio177971_PlaylistManager extends IntentService {
	// Action which can be sent from the outside
	private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177971.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177971.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177971.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio177971.PlaylistManager.action.CANCEL";

	// Extras which can be sent from the outside
	private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts which are sent to the outside
	private static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177971.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Extras which are sent to the to the outside
	static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 86,400,000 ms. It is used only when a LOAD intent carries no max-age extra, since
	 * createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; //ms * sec * min  * hr   =  24 hours

	/**
	 * Preferences file holding the persisted status under the key STATUS, which the static
	 * isLoadingOrExpanding-style queries read.
	 */
	private static final String SHARED_PREFS_NAME = "pro.holy.bible.king.james.Audio177971.PlaylistManager";

	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// Last loaded or expanded playlist
	private static Playlist currentPlaylist;

	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
	 * mark the running load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND after their work finishes.
	 */
	private volatile boolean cancelled;

	public Audio177971_PlaylistManager() {
		super("Audio177971_PlaylistManager");
	}

	// Used by activities to send this service a message
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio177971_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
		return intent;
	}

	public static String getPrefix() {
		return "pro.holy.bible.king.james.Audio177971.PlaylistManager.";
	}

    /*
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before loading starts so a CANCEL arriving mid-load can flag it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from when loading began. A file
				// stamped one hour earlier gives 3,600,000 ms, under the 24-hour default, and is
				// FRESH; one stamped two days earlier is STALE, and null is returned.
				final long currentTimestamp = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// a maxAge <= 0 skips the age check
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageInMillisecs = currentTimestamp - loader.timestamp;

					// A negative age means the stored timestamp is later than now; it counts as
					// stale unless maxAge disables the check.
					if (maxAge <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);

					}
				}

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; in the
				// other order a missing file would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return playlist;
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling. Null
	 * filename or id extras are simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio177971_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * Handle action SAVE in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast; only a completed save returns early.
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader built around the playlist does the writing and is kept in the field,
			// where onDestroy sees status SAVING and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field and the preferences. Commit is synchronous, so a static query made
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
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

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet. valueOf expects the stored text to
	 * be an enum name, as written by setStatus.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because broadcasts are sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is not cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, an expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

				Playlist playlist = null;
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Checked after loading because cancellation can arrive from the main thread at
				// any point. Any cancel flag wins, and a loaded playlist is then discarded with
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// Send broadcast
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getCurrentPlaylist gets this
						// playlist.
						Audio177971_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					// playlist not loaded: send failure broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// current playlist must have already been loaded, otherwise this doesn't make sense
				String id = null;
				Playlist expandedPlaylist = null;
				// Read once into a local, so a later setCurrentPlaylist from elsewhere does not
				// change the base partway through expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					id = basePlaylist.id;

					// Each resource id is 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test and then
					// makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the base playlist so the expanded one
								// keeps its description, artwork, author and category.
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expander.author = basePlaylist.author;
								expander.category = basePlaylist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expanding because cancel() can be called from onStartCommand
					// while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (expandedPlaylist != null) { // expansion happened!
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcastIntent;
						if (expandedPlaylist != null) {
							// Send broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so receivers and
							// later SAVE requests see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so listeners hear of the expansion
						// even if the save then fails.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment. With none loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		} // end if intent isn't null
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a request that is already being handled. The queued CANCEL itself later does
			// nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
