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
 * IntentService handling load, expand and save actions one at a time on a worker thread. Status is
 * kept both in memory and in shared preferences, so other components can read it through
 * readStatus without binding to the service.
 */
public class Audio177979_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces and uses the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread. It is never reset,
	 * so it lasts for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and other classes can reach it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    public Audio177979_PlaylistManager() {
        super("Audio177979_PlaylistManager");
    }
    
    // intent actions
    private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177979.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177979.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177979.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio177979.PlaylistManager.action.CANCEL";
    
    // broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177979.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "pro.holy.bible.king.james.Audio177979.PlaylistManager.broadcast.ERROR";
    
    /**
     * The trailing dot lets other classes build names from this prefix. PREF_NAME is the same text
     * with the dot removed.
     */
    private static final String PREFIX = "pro.holy.bible.king.james.Audio177979.PlaylistManager.";
    
    // extras
    private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    // preferences
	private static final String PREF_NAME = PREFIX.substring(0, PREFIX.length() - 1); // strip trailing "."
	private static final String PREF_STATUS = "STATUS";
	
	// default content validity timeout
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted. A load intent without this extra falls back to the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio177979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * EXTRA_STATUS carries whatever status was set just before this call, so receivers can tell a
     * cancel from a failure. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
    	// create the intent
    	final Intent intent = new Intent();
    	
    	// set the action and category
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // add extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        
        // send the intent
        broadcaster.sendBroadcast(intent);
    }
    
	/**
	 * The preference write happens synchronously through commit, so a readStatus call on another
	 * thread sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus _status) {
		// store the status in the object
		status = _status;

		// store the status in preferences
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, _status.name());
				editor.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These readers check preferences rather than the volatile field, so they work from any
	 * context, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading, and also as saving in isSaving, because an expand may end
		// in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * If the preferences hold a name that is not a PlaylistStatus constant, valueOf throws
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get the preferences
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		// read the status
		if (settings != null && settings.contains(PREF_STATUS)) {
			// read the status from the SharedPreferences
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel is handled here, on the main thread, rather than waiting in the intent queue behind
	 * the running job. The CANCEL branch in onHandleIntent has nothing left to do.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// signal the worker thread to cancel loading
			cancelled = true;
			if (loader != null) {        			
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// signal the worker thread to cancel expanding
			if (expander != null) {        			
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// if we started a PlaylistLoader and it's loading or waiting, cancel it
		// (unless we are saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// if we started a PlaylistExpander and it's working or waiting, cancel it
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		
    		// process the intent based on its action
    		final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {    		
            	// loading a saved playlist

            	setStatus(PlaylistStatus.LOADING);
            	
            	// get the filename and max age
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means one day. An explicit 0 from createLoadIntent means no age
            	// limit.
            	final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            	Playlist loaded_playlist = null;
            	
            	// if the filename is empty or null
            	if (filename == null || "".equals(filename)) {
            		// set the status
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		// broadcast
            		broadcastError(filename, null);
            	}
            	
            	// else the filename is not empty or null
            	else {
            		// load from file
            		loaded_playlist = loadPlaylist(filename, max_age_millisecs);

	            	// if we were cancelled or the loader or expander was cancelled, cancel
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			// set the status
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			
	            		// broadcast
	            		broadcastError(filename, null);
	            	}
	            	
	        		// otherwise if we loaded a playlist
	            	else if (loaded_playlist != null) {
	               		// currentPlaylist is replaced only on success. On any failure the previous
	               		// playlist stays current.
	               		if (loaded_playlist != null) {
		           			// broadcast the loaded playlist pointer
		           			Intent broadcast = new Intent();
		                	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		                	// set the currentPlaylist
		                	currentPlaylist = loaded_playlist;

		                	broadcast.putExtra(EXTRA_FILENAME, filename);
		                	broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);  // use id of loaded playlist
							broadcaster.sendBroadcast(broadcast);
	               		}
	        		}
	        		
	        		// else the loader failed to load
	        		else { // playlist == null
	        			// broadcast that we did not load the playlist
	        			Intent broadcast = new Intent();
	                	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status here is whatever loadPlaylist set: STALE, NOT_FOUND,
	                	// ERROR_LOADING, or LOADING if the loader was cancelled or failed quietly.
	                	broadcast.putExtra(EXTRA_STATUS, status.name());
	                	broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
	        		}
            	}
        	}

            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		
        		// get the current playlist
        		Playlist playlist = currentPlaylist;
        		if (playlist != null) {
	        		String playlist_id = playlist.id;
	        		
	        		// get the intent extras
	            	final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test. savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // if there is no filename then don't save
	        		
	            	Playlist expanded_playlist = null;
	            	
	        		// if we were cancelled
	        		if (cancelled) {
	            		// set the status
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		// broadcast
	            		broadcastError(null, playlist_id);
	            		return;
	            	}
	        		
	        		// else if the playlist is not blank
	            	else if (playlist != null) {
	            		final Resources resources = getResources();
	            		if (resources != null) {
		            		// create the expander  
		                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                	if (expander != null) {
		                		// convert the expansion resources to arrays
		                		final String[] files = resources.getStringArray(files_res_id);
		                		final String[] titles = resources.getStringArray(titles_res_id);
		                		final String[] descriptions = resources.getStringArray(descriptions_res_id);
		                		final String[] track_types = resources.getStringArray(track_types_res_id);

		                		// copy the playlist's properties into the expander
			                	expander.description = playlist.description;
			                	expander.category = playlist.category;
			                	expander.author = playlist.author;
			                	expander.artwork = playlist.artwork;
		                		
		                		// expand the playlist and then get the Playlist object
		                		expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
		                	}
	            		}
	            	}
	            	
	            	// if we cancelled the expander, cancel
	            	if (expander != null && expander.isCancelled()) {
	        			// set the status
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			
	            		// broadcast
	            		broadcastError(null, playlist_id);
	            	}
	            	
	        		// otherwise if we expanded the playlist
	            	else if (expanded_playlist != null) {
	            		// set the status
	            		setStatus(PlaylistStatus.EXPANDED);

	            		// AudioService is given the expanded playlist.
	            		AudioService.onPlaylistExpanded(expanded_playlist);

	            		// broadcast the expanded playlist pointer
	           			if (expanded_playlist != null) {
		           			Intent broadcast = new Intent();
		                	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                    	// set the currentPlaylist
	                    	currentPlaylist = expanded_playlist;
	    					
	    					// add the extra
	    					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcaster.sendBroadcast(broadcast);
	           			}
	           			
	           			// if we should save the playlist now
	           			if (save_after_expanding) {
	           				// save the playlist
	           				savePlaylist(expanded_playlist, filename);
	           			}
	            	}
	                
	            	else {
	                	// set the status
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	
	                	// broadcast
	                	broadcastError(null, playlist_id);
	            	}
        		}
        		
        		// else there is no playlist to expand
        		else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
        		}
        	}
        	
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
        		// get the current playlist
        		Playlist playlist = currentPlaylist;
        		
            	// get the intent extras
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// A null current playlist or an empty filename leads to ERROR_SAVING and an error
            	// broadcast.
            	savePlaylist(playlist, filename);
        	}
            
            else if (ACTION_CANCEL.equals(action)) {
            	// nothing to do here
        	}
		}    		
	}
	
    /**
     * Returns a playlist only when it is fresh. Every other outcome returns null and records the
     * reason in the status.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// create the loader
    	loader = new Playlist.PlaylistLoader();
    	Playlist loaded_playlist = null;
    	
    	// if we created the PlaylistLoader
    	if (loader != null) {
			try {
				// track the start time
				final long start_millisecs = System.currentTimeMillis();

				// load the playlist
				loader.load(this, filename);
				
				// if the loader was not cancelled and did not fail
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// calculate the age in milliseconds
					long age_millisecs = start_millisecs - loader.timestamp;
					
					// if we have a valid max age threshold and the playlist appears to be stale, discard it
					if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					
					// otherwise the playlist is fresh
					else {
						// create a regular Playlist object from the PlaylistLoader
						loaded_playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loaded_playlist);
					}
				}
			}
			
			catch (FileNotFoundException e) {
				// set the status
				setStatus(PlaylistStatus.NOT_FOUND);
			}		
			
			catch (IOException e) {
				e.printStackTrace();
            	
				// set the status
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return loaded_playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// if there is a playlist to save and a non-empty filename
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// This replaces the loader field, so a later cancel or onDestroy acts on this save
        	// loader. onDestroy leaves it alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	
        	// if we created the PlaylistLoader
        	if (loader != null) {
    			try {
					loader.save(this, filename);
					
					// set the status
	            	setStatus(PlaylistStatus.SAVED);
    			
	            	// broadcast
	    			Intent broadcast = new Intent();
	            	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					
					// Returning here skips the shared failure path below. Every exit that does not
					// return ends in ERROR_SAVING.
					return;
    			}
    			
    			catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
		}
		
		// set the status
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// broadcast
		broadcastError(filename, null);
	}
}
