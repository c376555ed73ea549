/*
 * Runs playlist work on the single worker thread of an IntentService: it loads a playlist file,
 * expands the current playlist from string-array resources, or saves it to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. A loaded or expanded playlist is kept in a static field shared with other classes.
 * A cancel intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander, which onHandleIntent checks once the load or expand returns.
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
public class Audio177998_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with this prefix, while extra keys use EXTRA_PREFIX, which
	 * lacks the Audio177998 part.
	 */
	private static final String PREFIX = "pro.holy.bible.king.james.Audio177998.PlaylistManager.";
	private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcaster;

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * This is PREFIX without its trailing dot; getStatus and setStatus must use this same name, or
	 * status reads fall back to UNKNOWN.
	 */
	public static final String SETTINGS_PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	public static final String STATUS_PREF_KEY = "STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and is readable through getCurrentPlaylist;
	 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; they reach the active loader or expander through these fields to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio177998_PlaylistManager() {
		super("Audio177998_PlaylistManager");
	}

	/**
	 * Sends the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null on a stale, missing, unreadable, cancelled or failed load; for cancelled or
	 * failed loads no status is set here, so it stays LOADING. Example: with maxAgeMillis
	 * 86,400,000 and a timestamp 90,000,000 ms old, the result is STALE, while a maxAgeMillis of 0
	 * skips the age check entirely.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}

		try {
			// Taken before load, so the time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long playlistAge = now - playlistLoader.timestamp;

				// A negative age means the stored timestamp lies in the future, and that is
				// treated as stale too.
				if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				p = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Builds an intent that makes this service load the given playlist file.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177998_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the prefix used for actions by this service.
	 */
	public static String getActionPrefix() {
		// Cutting the trailing "action.LOAD" off ACTION_LOAD yields PREFIX itself, trailing dot
		// included.
		return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file; on success the status becomes SAVED and the broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before the write so that onDestroy leaves this loader alone while saving.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is in preferences before the following step
	 * or broadcast runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = this.getSharedPreferences(Audio177998_PlaylistManager.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(Audio177998_PlaylistManager.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

		if ((settings != null) && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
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
		// A loader that is saving is left alone so that destroying the service does not cut off a
		// write; pending or running loads and expands are marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age is 1000·60·60·24 = 86,400,000 ms, one day; buildLoadIntent
			// passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation takes priority: the flag or a cancelled loader or expander yields
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) { // Broadcast load was successful
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers calling getCurrentPlaylist see the new
					// playlist.
					Audio177998_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else { // Broadcast load error
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist p = null;
			// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
			// stored; with none, it fails at once with ERROR_EXPANDING.
			final Playlist unexpandedPlaylist = currentPlaylist;

			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = unexpandedPlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename still passes this
			// test and is then rejected by savePlaylist as ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				Resources r = getResources();

				if (r != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

					if (this.playlistExpander != null) {
						// Each resource id comes from the intent with 0 as its default, and the
						// four arrays are passed to expand in the order URLs, titles,
						// descriptions, track types.
						String[] audioUrls = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypeStrings = r.getStringArray(trackTypesResId);

						// The expander gets id and title through its constructor, and the
						// remaining metadata of the unexpanded playlist is copied onto it before
						// expanding.
						Playlist.PlaylistExpander expander = this.playlistExpander;
						expander.description = unexpandedPlaylist.description;
						expander.artwork = unexpandedPlaylist.artwork;
						expander.author = unexpandedPlaylist.author;
						expander.category = unexpandedPlaylist.category;
						p = expander.expand(audioUrls, titles, descriptions, trackTypeStrings).build();
					}
				}
			}

			// As with loading, a cancelled expander yields CANCELLED_EXPANDING even when p was
			// built.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// The listener is passed the expanded playlist, which also goes out in the
				// broadcast.
				AudioService.onPlaylistExpanded(p);

				final Playlist expandedPlaylist = p;

				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the unexpanded playlist before the broadcast, so receivers read the
					// expanded one.
					Audio177998_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving runs after the EXPANDED broadcast, so receivers may see EXPANDED followed
				// by SAVED or an error for the same playlist.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Reached when no expanded playlist was produced.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and takes the static currentPlaylist as input; if
			// that is null, the result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service also drops intents still waiting in the IntentService queue,
			// and onDestroy then runs its own cancellation checks.
			stopSelf();
		}

		// super still queues the cancel intent, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
