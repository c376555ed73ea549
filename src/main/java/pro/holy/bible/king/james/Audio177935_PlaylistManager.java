/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Loading reads a named file through a
 * PlaylistLoader, rejects it as stale when it is older than a maximum age, and stores the result
 * in the static currentPlaylist. Expanding uses that playlist's metadata plus four string-array
 * resources to build a fuller playlist, which replaces it and may then be saved. Each step records
 * a PlaylistStatus both in a field and in private shared preferences, so static helpers can query
 * progress from any context. CANCEL requests skip the queue in onStartCommand and flag the running
 * loader or expander.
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

public class 
Audio177935_PlaylistManager
extends IntentService {
	
	public 
	Audio177935_PlaylistManager()
	{
		super("Audio177935_PlaylistManager");
	}
	
	public static String 
	getActionPrefix()
	{
		// Shared prefix for the action and broadcast strings; the extras below use a different
		// prefix.
		return "pro.holy.bible.king.james.Audio177935.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance: set by a successful load or expand and by
	 * setCurrentPlaylist, read by EXPAND as the template and by SAVE as the playlist to write.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster; 
	/**
	 * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent), hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set by CANCEL it stays true for this service instance, so every later LOAD or EXPAND it
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	static 
	Intent 
	createLoadIntent( 
			Context context, 
			String filename 
		)
	{
		Intent intent = new Intent( 
				ACTION_LOAD,
				null, 
				context,
				Audio177935_PlaylistManager.class
			);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// saved playlist of any age; without the extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist 
	loadPlaylist( 
			String filename, 
			long maxAgeMilliSecs 
		)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if ( storage != null )
		{
			try 
			{
				// The time is sampled before loading, so the age is measured from the start of the
				// request.
				long curTimeMilliSecs = System.currentTimeMillis(); 
				storage.load(this, filename);
				if ( ! storage.isCancelled() && ! storage.hasFailed() )
				{
					long age = curTimeMilliSecs - storage.timestamp;
					// Example: maxAge 86400000 with a file stamped two days ago gives age
					// 172800000, over the limit, so STALE and null are returned; a timestamp in
					// the future gives a negative age and is also stale.
					if ( maxAgeMilliSecs > 0 
							&& 
							( age < 0 || age > maxAgeMilliSecs ) 
						)
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}
					playlist = storage.getPlaylist(this);
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( playlist );
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, so the not-loaded broadcast can tell it
				// apart from other read errors.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		// Null when the loader was cancelled or failed, the data was stale, or an exception
		// occurred; a cancelled or failed load leaves status at LOADING.
		return playlist;
	}
	
	private void
	broadcastError( 
			String filename, 
			String playlistId
		)
	{
		Intent intent = new Intent(); 
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status name, so setStatus must record the
		// failure before this is called; filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcaster.sendBroadcast( intent );
	}
	
	static void 
	setCurrentPlaylist(
			Playlist playlist
		)
	{
		currentPlaylist = playlist;
	}
	
	private void
	savePlaylist( 
			Playlist playlist,
			String filename
		)
	{
		if ( playlist == null 
				|| 
				filename == null || "".equals(filename) 
			)
		{
			//missing parameters...
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		// Keeping the saver in the storage field lets onDestroy see it and skip cancelling while
		// status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		if ( storage != null )
		{
			try {
				storage.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent(); 
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra( EXTRA_FILENAME, filename );
				broadcaster.sendBroadcast( intent );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}
	
	private void
	setStatus( 
			PlaylistStatus status
		)
	{
		this.status = status;
		// The preference file name and key must match readStatus; commit writes synchronously, so
		// other components see the new status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences( "pro.holy.bible.king.james.Audio177935.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	static private PlaylistStatus
	readStatus( ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences( "pro.holy.bible.king.james.Audio177935.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains("STATUS") ) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last step of whichever instance
	 * ran, even after the service has stopped.
	 */
	static boolean isExpanding( ContextWrapper cw ) {
		return ( readStatus(cw) == PlaylistStatus.EXPANDING );
	};
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus(cw);
		return (    ( status == PlaylistStatus.LOADING )
				 || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus(cw);
		return (    ( status == PlaylistStatus.SAVING )
				 || ( status == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because broadcasts are sent only from onHandleIntent, which runs after
		// onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void 
	onDestroy()
	{
		// A save in progress is left to finish, while an active load is cancelled by setting its
		// state directly; the expander is cancelled in either case.
		if ( status != PlaylistStatus.SAVING ) 
		{
			if ( storage != null && ( storage.isPending() || storage.isRunning() ) ) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel
			}
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel(); //cancel
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) 
			{
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ( filename != null && ! "".equals(filename) ) 
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
					// Checked before the null result, since a cancelled load also returns null;
					// any one of the three flags turns the outcome into CANCELLED_LOADING.
					if ( cancelled 
							|| 
							( storage != null && storage.isCancelled() )
							||
							( expander != null && expander.isCancelled() )
						)
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist == null ) {
						// Status here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING if the loader
						// failed without an exception.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else {
						if ( playlist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers can fetch the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals(action) ) 
			{
				setStatus( PlaylistStatus.EXPANDING );
				// EXPAND needs a prior load or setCurrentPlaylist: the current playlist supplies
				// the id, title and metadata for the expander.
				Playlist builder = currentPlaylist;
				if ( builder == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
					return;
				}
				final String playlistId = builder.id;
				// Each ID defaults to 0 when absent; all four must name string-array resources for
				// getStringArray to succeed.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one passes this test, and savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = 
						( 
								! "".equals(filename)
								&&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
						);
				
				Playlist playlist = null;
				if ( cancelled ) 
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, builder.id);
					return;
				}
				else if ( builder != null )
				{
					Resources resources = this.getResources();
					if ( resources != null )
					{
						// Assigned to the field before expanding, so a CANCEL arriving on the main
						// thread can call cancel on it mid-run.
						expander = new Playlist.PlaylistExpander( builder.id, builder.title );
						if ( expander != null ) 
						{
							String files[] = resources.getStringArray( filesResId );
							String titles[] = resources.getStringArray( titlesResId );
							String descriptions[] = resources.getStringArray( descriptionsResId );
							String trackTypes[] = resources.getStringArray( trackTypesResId );
							expander.description = builder.description;
							expander.artwork = builder.artwork;
							expander.author = builder.author;
							expander.category = builder.category;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expansion is never reported as
				// EXPANDED even if it returned a playlist.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, playlistId);
				}
				else if ( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService is given the expanded playlist, which also replaces
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded( playlist );
					if ( playlist != null ) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
						broadcaster.sendBroadcast(expandedIntent);
					}
					if ( saveAfterExpanding ) {
						// Runs in the same worker call after the EXPANDED broadcast, so the status
						// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist( playlist, filename );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, playlistId);
				}
			}
			else if ( ACTION_SAVE.equals(action) ) 
			{
				// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( 
					currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if ( ACTION_CANCEL.equals(action) ) 
			{
				; //handled in onStartCommand()
			}
		} //intent != null
	}

	//Handles CANCEL right away instead of queueing it
	@Override
	public int onStartCommand 
	(
		Intent intent, 
		int flags, 
		int startId 
	) 
	{
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) 
		{
			(this).cancelled = true;
			if ( storage != null ) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand( intent, flags, startId );
	}

};
