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
 * Services are Context objects, so it is (sort of) possible to use 'this' as a
 * reference to the service from inside the service methods.
 */
public class Audio177963_PlaylistManager extends IntentService {
	/**
	 * Mirrored into SharedPreferences by setStatus() so static queries from other components can
	 * read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand() on the main thread while onHandleIntent() runs on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so activities and AudioService can read the last loaded or expanded Playlist;
	 * replaced on each successful load or expand.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist(), so any saved Playlist is
	 * accepted regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent loadIntent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, c, Audio177963_PlaylistManager.class);
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return loadIntent;
	}

	/**
	 * @return The action prefix String used for playlist Intents and Broadcasts
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts use this "Audio177963" prefix, but extras use the plain
		// "PlaylistManager.extra." keys; receivers must match both exactly.
		return "pro.holy.bible.king.james." + "Audio177963" + ".PlaylistManager.";
	}
	
	/**
	 * Loads a Playlist from from the given filename
	 * 
	 * @param filename The filename storing the serialized Playlist
	 * @param maxAgeMilliSecs The longest the Playlist is considered 'fresh'
	 * @return The loaded Playlist, or null if there was an error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was canceled or failed
					return playlist;
				} else {
					// Age is measured from when loading started, not when it finished. A negative
					// age means the saved timestamp is in the future, so it is treated as stale.
					long ageMilliSecs = currentTimeMilliSecs -
							loader.timestamp;
					// Example: with the default 86,400,000 ms (24 h), a file saved 25 h ago is
					// STALE and null is returned; maxAgeMilliSecs <= 0 skips the check.
					if (maxAgeMilliSecs > 0 &&
							(ageMilliSecs < 0 ||
									ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
	 * Broadcasts a Playlist error Intent
	 * @param filename Filename related to the error. May be null
	 * @param playlistId PlaylistId related to the error. May be null
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The STATUS extra carries whatever status was last set, so callers must set it before
    	// broadcasting.
    	errorIntent.putExtra(
    			"pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		errorIntent.putExtra(
    				"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		errorIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
    				playlistId);
    	broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Sets the shared Playlist object
	 *
	 * @param loadedPlaylist Playlist to make available to other objects. May be
	 * set to null
	 */
	static void setSharedPlaylist(Playlist loadedPlaylist) {
		sharedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves a Playlist to the given filename
	 *
	 * @param playlist The Playlist to save
	 * @param filename The filename to store the serialized Playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename all fall through to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) &&
				(! filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast Playlist saved Intent
					Intent fileSaveIntent = new Intent();
					fileSaveIntent.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_SAVED");
					fileSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					fileSaveIntent.putExtra(
							"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(fileSaveIntent);
					// Returns so the success path skips the ERROR_SAVING status and error
					// broadcast below; an IOException falls through to them.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the status persisted by setStatus(), so it also reflects a service instance that has
	 * since been destroyed.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(
				"pro.holy.bible.king.james.Audio177963.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			String statusName = 
			sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"pro.holy.bible.king.james.Audio177963.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously so the status is readable through readStatus()
				// before the next step runs or broadcasts.
				editor.commit();
			}
		}
	}
	
	/**
	 * @param cw A Context (ContextWrapper)
	 * @return True if an Audio177963_PlaylistManager is expanding a Playlist
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return The current shared Playlist, or null if none created
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * @param cw A Context (ContextWrapper)
	 * @return True if an Audio177963_PlaylistManager is loading or expanding a
	 * Playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param cw A Context (ContextWrapper)
	 * @return True if an Audio177963_PlaylistManager is saving or expanding a
	 * Playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	public Audio177963_PlaylistManager() {
		super("Audio177963_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// A running save is left alone so a partially written file is not produced.
    	if ((status != PlaylistStatus.SAVING) &&
    			(loader != null) && (loader.isPending() || loader.isRunning()))
    		// Cancel Playlist loading (SAVING can't be canceled)
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		// Cancel Playlist expanding
    		expander.cancel();
		super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Actions are handled one at a time on the IntentService worker thread, in the order
			// they were started.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Playlist loading
				String filename = intent.getStringExtra(
						"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = intent.getLongExtra(
						"pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if ((filename != null) && (! filename.equals(""))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Check for loading canceled
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast Playlist canceled Intent
						broadcastError(filename, null);
				    	return;
					}
					if (playlist != null) {
						// Playlist loaded

						// Broadcast Playlist loaded Intent
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers that call
							// getSharedPlaylist() see the new Playlist.
							sharedPlaylist = playlist;
							playlistLoadedIntent.putExtra(
									"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
									filename);
							playlistLoadedIntent.putExtra(
									"pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Playlist not loaded

						// Broadcast Playlist not loaded Intent
				    	Intent playlistNotLoadedIntent = new Intent();
				    	playlistNotLoadedIntent.setAction(getActionPrefix() +
				    		"broadcast.PLAYLIST_NOT_LOADED");
				    	playlistNotLoadedIntent.addCategory(
				    			Intent.CATEGORY_DEFAULT);
				    	playlistNotLoadedIntent.putExtra(
				    			"pro.holy.bible.king.james.PlaylistManager.extra.STATUS",
				    			status.name());
				    	playlistNotLoadedIntent.putExtra(
				    			"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
				    	broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				    	return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast Playlist bad filename Intent
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Playlist expanding
				Playlist playlist = null;
	            // Expansion reads the shared Playlist, so a LOAD must have succeeded earlier;
	            // otherwise ERROR_EXPANDING is broadcast with no id.
	            Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist != null) {
		            String playlistId = originalPlaylist.id;
		            // Resource ids default to 0 when missing; getStringArray(0) then throws
		            // Resources.NotFoundException.
		            int filesResId = intent.getIntExtra(
		            		"pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra(
		            		"pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra(
		            		"pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra(
		            		"pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra(
		            		"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
		            boolean saveAfterExpanding = false;
		            // A null filename passes this check, so saving can be requested with no
		            // filename; savePlaylist() then reports ERROR_SAVING.
		            if (! "".equals(filename)) {
		            	saveAfterExpanding = intent.getBooleanExtra(
		            		"pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		            		false);
		            }
		            if (cancelled) {
					    // Broadcast Playlist canceled Intent
		            	playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
		            } else if (originalPlaylist != null) {
		            	Resources r = this.getResources();
		            	if (r != null) {
		    				expander = new Playlist.PlaylistExpander(
		    						originalPlaylist.id,
		    						originalPlaylist.title);
			                if (expander != null) {
			                	String[] mediaPathnames =
			                	r.getStringArray(filesResId); 
			                	String[] titles = 
			                		r.getStringArray(titlesResId);
							    String[] descriptions = 
							    	r.getStringArray(
							    			descriptionsResId);
							    String[] trackTypes = 
							    		r.getStringArray(
							    				trackTypesResId);
							    // Carries the user's selection, options, mode and position over to
							    // the expanded Playlist.
							    expander.description = originalPlaylist.description;
							    expander.author = originalPlaylist.author;
							    expander.artwork = originalPlaylist.artwork;
							    expander.category = originalPlaylist.category;
							    playlist = expander.expand(
							    		mediaPathnames, titles, descriptions,
							    		trackTypes).build();
			                } else {
			                	playlist = null;
			                }
		            	} else {
		            		playlist = null;
		            	}
		            } else {
		            	playlist = null;
		            }
					if ((expander != null) && expander.isCancelled()) {
						// Expansion canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast Playlist canceled Intent
						broadcastError(null, playlistId);
						playlist = null;
					} else if (playlist != null) {
						// Playlist expanded
						setStatus( PlaylistStatus.EXPANDED);

						// Notified with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
				        
						// Broadcast Playlist expanded Intent
						if (playlist != null) {
							Intent playlistChangedIntent = new Intent();
							playlistChangedIntent.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_EXPANDED");
							playlistChangedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
		    				// Replaces the shared Playlist before broadcasting so receivers read
		    				// the expanded version.
		    				sharedPlaylist = playlist;
		    				playlistChangedIntent.putExtra(
		    						"pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
		    						playlist.id);
		    				broadcastManager.sendBroadcast(playlistChangedIntent);
						}
	    		        // Runs after EXPANDED is set, so savePlaylist() then moves the status to
	    		        // SAVING and SAVED or ERROR_SAVING.
	    		        if (saveAfterExpanding) {
	    		        	savePlaylist(playlist, filename);
	    		        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
    					// Broadcast Playlist null expanded Intent
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast Playlist null expanded Intent
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Playlist saving
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(
						"pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if ((intent != null) && (intent.getAction() != null)) {
    		action = intent.getAction();
		}
        // CANCEL must be handled here on the main thread because onHandleIntent() would only see
        // it after the current work finishes.
        if ((action != null) &&
        		(getActionPrefix() + "action.CANCEL").equals(action)) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null)
        		expander.cancel();
        	// stopSelf() triggers onDestroy(), which also cancels any pending loader or expander.
        	stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
