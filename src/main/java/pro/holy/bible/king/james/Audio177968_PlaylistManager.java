/*
 * Runs playlist work on a background worker thread: loading a playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each request arrives as
 * an Intent that onHandleIntent dispatches by action, recording progress in a status field
 * mirrored to private shared preferences so static helpers such as isLoading can read it from
 * other components. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. The latest loaded or expanded playlist sits in a static field that expand and save
 * read. Cancel intents are handled in onStartCommand on the main thread, before queuing, and flag
 * the running loader or expander.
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

public class Audio177968_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names; the extras below use a different prefix.
	 */
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177968.PlaylistManager.";

	/**
	 * Preferences file whose "STATUS" key holds the last status name written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "pro.holy.bible.king.james.Audio177968.PlaylistManager";

	// Action constants
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extra data identifiers
	protected static final String EXTRA_FILES_RESOURCE_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RESOURCE_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";

	// Broadcast types
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives a single service instance; replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every later load or expand handled by the same instance takes its
	 * cancelled branch.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177968_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No refresh.
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; in that last case the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Measured from the time captured before loading, so load time does not add to
					// the age. Example: max age 86,400,000 and a timestamp 90,000,000 ms old gives
					// STALE; a timestamp in the future gives a negative age, also STALE.
					long ageMillisecs = startTimeMillisecs - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sends whatever status was set last, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Lets other code in the package replace the shared playlist without a load.
	 */
	static void setCurrentPlaylist(Playlist tmpPlaylist)
	{
		currentPlaylist = tmpPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy sees it; onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);

				// SAVED and its broadcast only follow a save that threw no IOException.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus tmpStatus)
	{
		status = tmpStatus;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", tmpStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, not the instance field, so it works without a reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gives UNKNOWN when the key is absent; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks the loader cancelled by setting its state directly, except while a save is in
		// progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The name passed up is used for the worker thread.
	 */
	public Audio177968_PlaylistManager()
	{
		super("Audio177968_PlaylistManager");
	}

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
				// Default is 24*60*60*1000 = 86,400,000 ms; createLoadIntent always supplies 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals, including one raised on the main thread
					// during loading, leads to CANCELLED_LOADING.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist changes only on a successful load.
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// if the loader failed without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist;
				// otherwise ERROR_EXPANDING goes out with no filename or id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					String playlistId = originalPlaylist.id;

					// An absent extra gives 0, which names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save may be requested with it;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						// Expand original into new playlist
						if (originalPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander gets the original id and title; the remaining
								// metadata is copied below.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = originalPlaylist.description;
									expander.category = originalPlaylist.category;
									expander.author = originalPlaylist.author;
									expander.artwork = originalPlaylist.artwork;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expansion so a cancel that arrives mid-expand is reported as
					// cancelled rather than as an error.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before sending so receivers reading getCurrentPlaylist see
								// the expanded playlist.
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// Saving follows the EXPANDED broadcast, so listeners hear of the
							// expansion before the save result.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches an intent the
		// worker is still handling.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}

		// The cancel intent still goes to the queue and reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
