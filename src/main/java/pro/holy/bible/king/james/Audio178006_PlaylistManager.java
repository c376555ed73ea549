/*
 * Runs playlist loading, expanding and saving as background jobs and reports each outcome through
 * local broadcasts. Each request intent reaches onHandleIntent on the service's worker thread, one
 * at a time: load reads a playlist file and checks its age, expand rebuilds the current playlist
 * from four string-array resources, and save writes a playlist to a file. The loaded or expanded
 * result is kept in a static field that the static accessors also read. Every status change is
 * also written to private SharedPreferences so that other components can poll it. A cancel request
 * is handled in onStartCommand on the calling thread, where it flags the running loader or
 * expander before the queue reaches the request.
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

public class Audio178006_PlaylistManager extends IntentService
{
	// Actions handled by this service
	public static final String ACTION_EXPAND
		= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD
		= getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL
		= getActionPrefix() + "action.CANCEL";
	
	/**
	 * Shared by every instance and the static accessors. It is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist, so a failed job leaves the previous playlist
	 * in place.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can reach the job running on the worker
	 * thread; savePlaylist reuses this field for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status. setStatus also persists it, and onDestroy reads this copy so
	 * that it does not cancel a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio178006_PlaylistManager()
	{
        super("Audio178006_PlaylistManager");
    }
    
    /**
     * Builds an explicit load request for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, while an intent without that extra gets the default of 86400000 ms.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, c, Audio178006_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public static String getActionPrefix()
    {
		return "pro.holy.bible.king.james.Audio178006.PlaylistManager.";
	}
    
	/**
	 * Returns null on stale, missing, unreadable or cancelled files; status is already set for
	 * every failure except cancellation, which leaves it as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedList = null;
		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) return loadedList;
    	
		// Check that playlist file is not too old. We don't want to load stale data.
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
	    try
	    {
			// Taken before load, so the time spent reading the file does not count toward the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// Both cancelled and failed loads return null here, before the age check;
			// onHandleIntent tells cancellation apart by asking the loader.
			if (playlistLoader.isCancelled()) return loadedList;
			if (playlistLoader.hasFailed()) return loadedList;
			
			long age = now - playlistLoader.timestamp;
			// A timestamp in the future, giving a negative age, also counts as stale. Example:
			// with maxAge 86400000 and a file stamped 90000000 ms before now, age is 90000000,
			// which is greater than maxAge, so the status is STALE. A maxAge of 0 skips the check.
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			loadedList = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(loadedList);
		}
	    catch (FileNotFoundException e)
	    {
	    	errorStatus = PlaylistStatus.NOT_FOUND;
	    }
	    catch (IOException e)
	    {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// errorStatus stays UNKNOWN on the success path, so status is written here only after a
		// caught exception.
		if (errorStatus != PlaylistStatus.UNKNOWN)
		{
			setStatus(errorStatus);
		}
		return loadedList;
	}
	
	/**
	 * Sends broadcast.ERROR within this app through LocalBroadcastManager, carrying the current
	 * status name. The filename and playlist id extras are added only when non-null, so receivers
	 * must allow them to be absent. This depends on onCreate having set broadcastManager.
	 */
	private void broadcastError(String filename, String playlistTitle)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistTitle != null)
		{
			intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistTitle);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null or empty name, or a null playlist, fails before any file access and is reported
		// as ERROR_SAVING.
		if (playlistToSave == null 
			|| filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field; while status is SAVING, onDestroy leaves this write alone.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    	if (playlistLoader == null) return;
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value. The stored value outlives the service, so after it stops, readers see the last
	 * status it reached.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences("pro.holy.bible.king.james.Audio178006.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		
		prefsEditor.putString("STATUS", newStatus.name());
		prefsEditor.commit();
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Retrieve the currently loaded playlist, or null if no playlist loaded.
	 * @return	the currently loaded Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException on a
	 * stored name that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("pro.holy.bible.king.james.Audio178006.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return status;
		if (!prefs.contains("STATUS")) return status;
		
		String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(str);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every outcome is broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks a pending or running loader CANCELLED by setting its state directly, unless a save is
	 * in progress, and cancels an unfinished expander.
	 */
	@Override
	public void onDestroy()
	{
		// Do not interrupt save operation
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(
				"pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// Status is already LOADING, so a missing name is reported as ERROR_LOADING with no
			// filename extra.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedList = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over any result: a playlist loaded just before the flag was set is
			// dropped and not stored.
			if (cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (loadedList == null)
			{
				// The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING, which lets receivers tell the cause.
				Intent loadErrorIntent = new Intent();
				loadErrorIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadErrorIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
				loadErrorIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(loadErrorIntent);
			}
			else if (loadedList != null)
			{
				Intent loadIntent = new Intent();
				loadIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				currentPlaylist = loadedList;
				
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", loadedList.id);
				broadcastManager.sendBroadcast(loadIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding needs a playlist already held in currentPlaylist, normally from an earlier
			// load.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistTitle = playlistToExpand.id;
			// Callers must supply all four array ids. Each defaults to 0, which is not a valid
			// resource id, and getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId
				= intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId
				= intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String saveToFileName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// Only an empty name turns saving off. A null name still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(saveToFileName))
			{
				saveAfterExpanding = intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			Playlist expandedList = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTitle);
				return;
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander is given the current playlist's id, title, author, description,
					// artwork and category before it expands with the resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null)
					{
						String[] files = 		res.getStringArray(filesResId);
						String[] titles = 		res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = 	res.getStringArray(trackTypesResId);
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.artwork = playlistToExpand.artwork;
						playlistExpander.category = playlistToExpand.category;
						expandedList = playlistExpander.expand(
							files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// Checked after expand returns, so a cancel that arrived mid-expand is reported as
			// CANCELLED_EXPANDING even if a list was built.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTitle);
				return;
			}
			else if (expandedList == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistTitle);
				return;
			}
			
			// Expanded list loaded successfully.
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService is notified before currentPlaylist is replaced and PLAYLIST_EXPANDED is
			// sent.
			AudioService.onPlaylistExpanded(expandedList);
			
			if (expandedList != null)
			{
				Intent expandIntent = new Intent();
				expandIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
				expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				currentPlaylist = expandedList;
				
				expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
				broadcastManager.sendBroadcast(expandIntent);
			}
			
			// Saves the expanded list rather than the old playlist; the save result arrives as a
			// separate PLAYLIST_SAVED or error broadcast.
			if (saveAfterExpanding)
			{
				savePlaylist(expandedList, saveToFileName);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			String savedFileName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, savedFileName);
		}
	}
	
	private static final String ACTION_SAVE
		= getActionPrefix() + "action.SAVE";
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// 	We have to barfaroo around here, in order to make sure that
    	//	if there is an ACTION_CANCEL pending, we check it first,
    	//	before any ACTION_LOAD intents can enter the queue.
    	//	Otherwise, we'll lock ourselves into a pickle.
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if (playlistLoader != null)
    			{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
    			if (playlistExpander != null)
    			{
					playlistExpander.cancel();
				}
				stopSelf();
    		}
    	}
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
