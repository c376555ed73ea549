/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale. A successful load is kept in the static
 * loadedPlaylist, which expand and save then work on, so nothing can be expanded or saved until a
 * load has succeeded. Progress is kept as a PlaylistStatus in a volatile field and in private
 * shared preferences, so other components can query it through the static is* helpers. A cancel
 * intent is handled on the main thread in onStartCommand, which flags the running loader or
 * expander.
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

public class Audio178016_PlaylistManager extends IntentService
{	
	// action
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio178016.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// broadcast
	public static String Broadcast_ActionPrefix()
	{
		return ACTION_PREFIX;
	}
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// extras
	private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.extra.";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// preferences holding the current status
	private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio178016.PlaylistManager";
	
	/**
	 * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist skip the age
	 * check. An intent that lacks this extra instead gets the one-day default.
	 */
	static Intent createLoadIntent(Context context,
			String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audio178016_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 disables the staleness check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty;
	 * a later expand or save intent then still finds it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * EXPANDING counts as both loading and saving, because an expand may end with a save; isSaving
	 * behaves the same way.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
    public Audio178016_PlaylistManager()
	{
		super("Audio178016_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent,
		int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// A cancel takes effect here, at once, rather than waiting in the queue behind the job
			// it is meant to stop. The intent is still passed to super below, so it is queued as
			// well, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// cancel if still pending or running, unless saving
		if (status != PlaylistStatus.SAVING)
		{
			// While saving, the loader field holds the loader doing the save, so it is left alone
			// and an in-progress write is not cut short.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// signal status
				setStatus(PlaylistStatus.LOADING);
				
				// get args
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);	// 1 day
				
				// without a filename there is nothing to load
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// perform work
				Playlist playlist = loadPlaylist(filename, max_age);
				
				// if cancelled, stop work immediately
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// if failed, let all receivers know
				if (playlist == null)
				{
					// let all receivers know
					Intent i = new Intent();
					// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing. Receivers can tell these cases apart by the status name.
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					return;
				}
				
				// if successful, let all receivers know
				if (playlist != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// signal status
				setStatus(PlaylistStatus.EXPANDING);

				// the expand action operates on loadedPlaylist
				Playlist playlist = loadedPlaylist;
				
				// if no playlist to expand
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				// The id is kept in a local for the error broadcasts below, since playlist is not
				// used after expanding.
				String playlist_id = playlist.id;
				
				// get args
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				boolean save_after_expanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// if cancelled immediately
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					// get Resources for res ids
					Resources res = getResources();
					if (res != null)
					{
						// get PlayListExpander to expand playlist
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							// get arrays for expand
							String[] files_array = res.getStringArray(files_res_id);
							String[] titles_array = res.getStringArray(titles_res_id);
							String[] descriptions_array = res.getStringArray(descriptions_res_id);
							String[] track_types_array = res.getStringArray(track_types_res_id);
							
							// copy the loaded playlist's settings
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;

							// expand
							expandedPlaylist = expander.expand(files_array, titles_array, descriptions_array, track_types_array).build();
						}
					}
				}
				
				// if cancelled, stop work immediately
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				
				// if successful, let all receivers know
				if (expandedPlaylist != null)
				{
					// AudioService is told about the expanded playlist before receivers get the
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}

					// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (save_after_expanding)
						savePlaylist(expandedPlaylist, filename);
				}
				// else if failed, let all receivers know
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// the save action always saves loadedPlaylist
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, found the file
	 * stale, or hit an I/O error; status records which case happened. Example: with max_age
	 * 86,400,000 and a file timestamp two days old, diff is 172,800,000, which exceeds max_age, so
	 * the result is STALE. A timestamp in the future gives a negative diff and is also treated as
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		
		// The loader is kept in the field so onStartCommand and onDestroy can mark it CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		
		try
		{
			// get current
			long time_now = System.currentTimeMillis();

			// load
			loader.load(this, filename);
			
			// if cancelled or failed, stop work immediately
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
				
			// else if playlist up to date, return successfully loaded playlist
			long diff = time_now - loader.timestamp;
			if (max_age > 0 &&
				(diff < 0 || diff > max_age))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// create in-memory object
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is notified only on the fresh path; stale and failed loads skip it.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnf)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Saves only when there is a playlist and a non-empty filename. It wraps the playlist in a
	 * fresh loader, which replaces the loader field. Every path that does not succeed, invalid
	 * arguments or an IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// if params are valid, attempt save
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// get Loader object from playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
				
			// perform work
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// let all receivers know
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			catch (IOException io)
			{
				io.printStackTrace();
			}
		}
			
		// else send error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra is taken from the current status field, so callers set the error status
	 * before calling this. The filename and playlist id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		// let all receivers know
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Static and read from preferences, so status can be queried without a service instance. It
	 * returns UNKNOWN if no status has ever been written.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * The field is updated for use in this instance's broadcasts. The preference is written with
	 * commit, which is synchronous, so the new status is stored before any broadcast that follows
	 * is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences	prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor	editor = prefs.edit();
            if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
