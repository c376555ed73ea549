/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast whose action begins with getActionPrefix(). onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist, EXPAND rebuilds the shared static
 * currentPlaylist from string-array resources and may pass it on to savePlaylist, and SAVE writes
 * currentPlaylist to a file. Progress is recorded as a PlaylistStatus in a volatile field and in
 * shared preferences, so the static isLoading-style queries can read it from any context. A CANCEL
 * request is handled in onStartCommand before it is queued, marking the active loader or expander
 * cancelled so the request in progress finishes as cancelled.
 */
package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread while onStartCommand and onDestroy
 * run on the main thread; the volatile fields are what those threads share.
 */
public class Audio177978_PlaylistManager extends IntentService
{
	/**
	 * broadcastError copies this field into its STATUS extra, so setStatus must be called before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL arrives this stays true for the rest of this instance, so any later LOAD or
	 * EXPAND handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy can reach the loader
	 * that is currently working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives service instances; EXPAND and SAVE read it, and a successful load or
	 * expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Status is persisted here so it can still be read after the service is destroyed.
	 */
	private static final String PREF_FILE = "pro.holy.bible.king.james.Audio177978.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio177978_PlaylistManager()
	{
		super("Audio177978_PlaylistManager");
	}

	/**
	 * Every request action and broadcast action is this prefix plus a suffix such as "action.LOAD"
	 * or "broadcast.ERROR", so receivers must filter on the full string.
	 */
	public static String getActionPrefix()
	{
		return "pro.holy.bible.king.james.Audio177978.PlaylistManager.";
	}

	static Intent createLoadIntent(Context source, String filename)
	{
		String action = getActionPrefix() + "action.LOAD";

		Intent intent = new Intent(action, null, source, Audio177978_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
		// when maxAgeMillis is positive.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable or the loader is cancelled or done,
	 * having set the matching status first in every case but cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading starts, so the age is measured from when the
				// request began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// Example: with maxAgeMillis 500 and a saved timestamp 1000 ms before now, age
					// is 1000, which is over 500, so the result is STALE and null is returned; a
					// timestamp in the future gives a negative age and is stale too.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Make this the current playlist so that the service knows about it
						// even before we send the broadcast

						AudioService.onPlaylistLoaded(result);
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

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the given playlist and does the actual writing.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
					Intent intent = new Intent();

					intent.setAction(action);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);

					// SAVED is recorded before the broadcast, so a receiver that queries the
					// status sees the save as finished.
					setStatus(PlaylistStatus.SAVED);

					broadcastManager.sendBroadcast(intent);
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

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance is running; the last
	 * recorded status remains until a later request changes it.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

		return result;
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcastError, which reads it, reports the new value.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Each broadcast goes through this LocalBroadcastManager, so it reaches receivers only
		// within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone; in any other state a pending or
		// running loader is marked cancelled, and the same goes for the expander below.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastError(String filename, String expectedPlaylistId)
	{
		String action = getActionPrefix() + "broadcast.ERROR";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());

		// The filename and playlist id extras are added only when they are non-null, so receivers
		// must allow for them to be missing.
		if (filename != null)
		{
			intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}

		if (expectedPlaylistId != null)
		{
			intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expectedPlaylistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Putting the constant string on the left makes a null action simply fail to match.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Load the specified playlist

				String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				// If the intent has no max-age extra, playlists older than one day count as stale.
				long maxAgeMillis = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading, so a cancel that arrives during the
					// load beats a playlist that was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Now let anyone who's interested know what we've got

						if (playlist != null)
						{
							String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make sure anyone asking for the current playlist sees this one

							currentPlaylist = playlist;

							// Add some useful extra info to help filter broadcasts

							broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
							// Receivers can match this id and filename against the request they
							// made.
							broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							// And off it goes...

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The STATUS extra holds whatever loadPlaylist last recorded, such as
						// STALE or NOT_FOUND, or still LOADING if it recorded nothing.
						String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(broadcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Allow a special playlist to be expanded using data from compiled resources

				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null)
				{
					Playlist playlist;
					Playlist expandedPlaylist = null;
					String expectedPlaylistId = playlistToExpand.id;
					// Each of the four ids must name a string-array resource; getStringArray
					// throws Resources.NotFoundException otherwise, and that includes the default
					// 0.
					int filesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePath = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
					// An empty save path turns saving off; a missing (null) path passes this check
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that came in before this request started ends it here, before any
					// resources are read.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(trackTypesResId);

								// The metadata of the original playlist is copied so the expanded
								// playlist keeps it; the id and title were passed to the
								// constructor.
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.artwork = playlistToExpand.artwork;
								expander.category = playlistToExpand.category;

								// The arrays are passed as files, titles, descriptions, track
								// types, and expand's result is built into the new playlist.
								expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}

						playlist = expandedPlaylist;
					}
					else
					{
						playlist = null;
					}

					// Cancellation is checked before success, so a cancelled expansion is reported
					// even if it produced a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expectedPlaylistId);
					}
					else if (playlist != null)
					{
						// Make sure we admit to it no matter whether it gets saved.

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);

						// Now let anyone who's interested know what we've got

						if (playlist != null)
						{
							String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make sure anyone asking for the current playlist sees this one

							currentPlaylist = playlist;

							// Add some useful extra info to help filter broadcasts

							broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							// And off it goes...

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save it if requested.

						if (saveAfterExpanding)
						{
							// Saving runs only after the EXPANDED broadcast, so the status moves
							// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, savePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expectedPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to the specified location

				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for the cancel action here since onHandleIntent isn't called until ready.

		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			// onHandleIntent checks this flag, because requests already queued run after this
			// method returns.
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			// The CANCEL intent is still passed to super and queued, and onHandleIntent does
			// nothing with it when it reaches it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
