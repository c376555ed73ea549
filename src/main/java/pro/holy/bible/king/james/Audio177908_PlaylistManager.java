/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a larger playlist from the loaded one plus four
 * string-array resources and can then save it, and a SAVE intent writes the shared current
 * playlist to a file. Each outcome is announced as a local broadcast carrying the file name,
 * playlist ID or status. The status is kept both in an instance field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. The static currentPlaylist links the steps, so EXPAND and SAVE act on whatever the last
 * successful LOAD or EXPAND stored. CANCEL is intercepted in onStartCommand so it can reach work
 * that is already running.
 */
package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists in the background.
 */
public class Audio177908_PlaylistManager extends IntentService
{
	// Intent "Actions" to which we can respond:
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Intent "Actions" that we may broadcast:
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
		"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
		"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
		"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
		"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Extra constants
	public static final String EXTRA_STATUS =
		"pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
		"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		"pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Drops the prefix's trailing period, so the preferences file is named
	 * "pro.holy.bible.king.james.Audio177908.PlaylistManager"; setStatus and readStatus must use
	 * this same name to share the status.
	 */
	private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance and by static callers; set after a successful load or expansion and
	 * read by EXPAND and SAVE, which end with an error status while it is null.
	 */
	private static Playlist currentPlaylist = null;

	public Audio177908_PlaylistManager()
	{
		super("Audio177908_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String path)
	{
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio177908_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getPrefix()
	{
		return "pro.holy.bible.king.james.Audio177908.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the loader finishes without cancel or failure and the age check
	 * passes; otherwise it returns null, recording STALE, NOT_FOUND or ERROR_LOADING for those
	 * outcomes. The loader is kept in playlistFile so onDestroy and onStartCommand can cancel it
	 * mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistFile != null)
		{
			try
			{
				// Taken before reading, so the age is measured from when the request started, not
				// from when the read finished.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// A positive maximum turns the check on, and a timestamp in the future
					// (negative age) also counts as stale. Example: maximum 86,400,000 ms and a
					// file stamped 90,000,000 ms before now gives STALE and a null result.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                                                // Only fresh playlists reach AudioService; stale
                                                // ones are never passed on.
                                                AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException x)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 *  Broadcasts an error with the current playlist status and,
	 *  if present, the filename and/or playlist ID.
	 *
	 *  @param filename The name of the playlist file, or null.
	 *  @param playlistId The ID of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller has just set, such as ERROR_SAVING or CANCELLED_LOADING.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// LocalBroadcastManager delivers only to receivers in this process; broadcaster is set in
		// onCreate, which must have run first.
		broadcaster.sendBroadcast(message);
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in playlistFile during the write; onDestroy sees SAVING and leaves this
			// writer's state alone.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_SAVED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(message);
				}
				catch (IOException x)
				{
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field used by this instance's broadcasts and the shared copy; commit() writes
	 * synchronously on the worker thread, so the stored value is current before the next step
	 * runs.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Also write this status into the shared preferences, where
		// readStatus() can find it from any context.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		// "Loading" includes loading from disk and/or expanding.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		// A playlist counts as being saved if it's explicitly being saved, or if
		// it's "expanding," since an expansion may be followed by a save.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise parses the enum name that
	 * setStatus stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Fetch the state from the shared preferences, where setStatus()
		// writes it.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled when the service is destroyed, only a load.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			// Cancel any loading that is still in progress.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// Cancel any expansion that is still in progress.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (24 hours) applies only when the extra is missing;
				// createLoadIntent always puts 0.
				long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000
				);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The cancelled flag is set by onStartCommand on another thread; the loader
					// and expander checks also catch a cancel that reached them directly, as from
					// onDestroy.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status carried is the last one set during the load, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(message);
					}
					else if (playlist != null)
					{
						
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						message.putExtra(EXTRA_FILENAME, filename);
						message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(message);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion needs a playlist from an earlier LOAD or EXPAND; without one it ends
				// at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// The four array IDs default to 0 when absent and are passed to expand in this
				// order: file names, titles, descriptions, track types.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off the follow-up save; a null one leaves the flag as
				// sent, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in playlistExpander so onStartCommand and onDestroy can cancel it
						// while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(
							playlist.id, playlist.title
						);
						if (playlistExpander != null)
						{
							String[] fileNames =
								resources.getStringArray(filesResourceId);
							String[] titles =
								resources.getStringArray(titlesResourceId);
							String[] descriptions =
								resources.getStringArray(descriptionsResourceId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResourceId);

							// Copy the playlist's prefixes into
							// playlistExpander:
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.artwork =
								playlist.artwork;
							playlistExpander.category =
								playlist.category;

							expandedPlaylist =
								playlistExpander.expand(fileNames, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				
				// Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING even
				// if a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// Order: status, AudioService, shared playlist and broadcast, then the
					// optional save, which moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
                                        AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(message);
					}

					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					// Reached when no expander ran or expand produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here and again inside savePlaylist, so isSaving reads true from the moment
				// the request is handled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is done in the onStartCommand override below.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread when a request arrives, while onHandleIntent
		// takes intents one at a time on the worker; catching CANCEL here flags a load or
		// expansion in progress instead of queueing behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing in this class clears this flag, so later LOAD or EXPAND requests handled by
			// the same instance report cancellation.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// The superclass still queues the CANCEL intent; onHandleIntent receives it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
}
