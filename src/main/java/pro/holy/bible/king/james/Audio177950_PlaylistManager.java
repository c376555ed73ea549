/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, expanding the
 * loaded one from string-array resources, and saving it, with each outcome sent as a local
 * broadcast. onStartCommand runs on the main thread before an intent is queued, so a cancel intent
 * sets cancelRequested and cancels the current loader or expander while the worker is busy, then
 * calls stopSelf. onHandleIntent dispatches on the action: load stores its result in the static
 * loadedPlaylist, expand reads and replaces it, and save writes it out. Every status change goes
 * through updateStatus, which mirrors it into shared preferences so the static isLoading, isSaving
 * and isExpanding helpers can read it from any context.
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

public class Audio177950_PlaylistManager extends IntentService
{
	/**
	 * Preferences file whose only key is STATUS; updateStatus writes it and readStatus reads it.
	 */
	private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177950.PlaylistManager";
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177950.PlaylistManager.action.";
	private static final String IDENTIFIER_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "pro.holy.bible.king.james.Audio177950.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = IDENTIFIER_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = IDENTIFIER_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = IDENTIFIER_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = IDENTIFIER_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = IDENTIFIER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = IDENTIFIER_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = IDENTIFIER_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = IDENTIFIER_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = IDENTIFIER_PREFIX + "extra.PLAYLIST_ID";

	private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by every load and save; volatile so onStartCommand and onDestroy on the main thread
	 * see the current loader to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Static, so it outlives a single service instance; expand takes its input from here, and load
	 * and expand both replace it.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand on the main thread and polled by the worker between steps.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio177950_PlaylistManager()
	{
		super("Audio177950_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check, so a stored file
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the common start of the action and broadcast prefixes.
	 */
	static public String getPrefix()
	{
		return "pro.holy.bible.king.james.Audio177950.PlaylistManager.";
	}

	/**
	 * Loads a playlist from a stored file
	 * 
	 * @param fileName The file name of the saved playlist
	 * @param maxAge The maximum age (in milliseconds) allowed for the playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
			return null;

		Playlist playlist = null;

		try
		{
			// Captured before the load, so the age is measured from when the request began.
			long now = System.currentTimeMillis();

			playlistStore.load(this, fileName);

			// A cancelled or failed load returns null without changing the status; onHandleIntent
			// then decides whether to report a cancellation.
			if (playlistStore.isCancelled() || playlistStore.hasFailed())
				return null;

			// Example: with timestamp 1000 and now 5000 the age is 4000, so a maxAge of 3000 gives
			// STALE. A future timestamp gives a negative age and is also stale. A maxAge of 0 or
			// less disables the check.
			long playlistAge = now - playlistStore.timestamp;
			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
			// The stored playlist is older than allowed
			{
				updateStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistStore.getPlaylist(this);

			updateStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught ahead of IOException because it is a subclass; both
			// paths return null.
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * The status attached is whatever updateStatus set last, so callers set the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Do not send the optional fields if they are null
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty target reports ERROR_SAVING instead of attempting a write.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Stored in playlistStore so that onDestroy can see it; onDestroy leaves it running while
		// the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;

		try
		{
			playlistStore.save(this, filename);

			updateStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Sets the field and the preference together; commit writes synchronously, so the static
	 * readers see the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;

		// Save the status in the shared preferences to be accessed by other parts of the application
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS)))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Does not cancel the loader during a save, so a write in progress can finish; a pending
		// or running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename == null) || ("".equals(filename)))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// If any cancel signal is seen, CANCELLED_LOADING is reported even when a playlist was
			// read successfully.
			if (cancelRequested || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLoadedPlaylist get
					// this playlist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whichever status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);

			// Expansion needs an earlier successful load or a call to setLoadedPlaylist; otherwise
			// it reports ERROR_EXPANDING.
			Playlist p = loadedPlaylist;
			Playlist expandedP = null;

			if (p == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = p.id;

			// Each resource id defaults to 0 and is passed straight to getStringArray, so callers
			// must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// Saving is honored only for a non-empty name; a null name gets past this check, and
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelRequested)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			else if (p != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
					if (playlistExpander != null)
					{
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);

						playlistExpander.title = p.title;
						playlistExpander.description = p.description;
						playlistExpander.author = p.author;
						playlistExpander.artwork = p.artwork;

						// The expander carries the id and title of the source playlist plus its
						// description, author and artwork, and build returns the expanded
						// playlist.
						expandedP = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel can arrive while expand runs, so it is checked again once expand has
			// returned.
			if ((playlistExpander != null) && (playlistExpander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedP != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist first, then loadedPlaylist is
				// replaced before the broadcast.
				AudioService.onPlaylistExpanded(expandedP);

				if (expandedP != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedP;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedP.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED.
				if (saveAfterExpanding)
					savePlaylist(expandedP, filename);
			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is set here and again inside savePlaylist.
			updateStatus(PlaylistStatus.SAVING);

			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// This runs on the main thread, ahead of the worker queue, so the flag and the
				// cancel calls reach work that is already running; the cancel intent is still
				// queued and onHandleIntent ignores it.
				cancelRequested = true;

				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
