/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it from any ContextWrapper without a service instance. A successful load or expand
 * replaces the static currentPlaylist. Expand starts from that playlist and save writes it out, so
 * both depend on an earlier load or setCurrentPlaylist. Cancel requests are handled in
 * onStartCommand, which runs on the main thread while the worker may be busy, by flagging the
 * loader and expander the worker later checks.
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

public class Audio177953_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives a destroyed service instance and is shared with every
	 * caller of getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError also copies its name into the error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so later requests handled
	 * by the same instance also see it as true.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	public Audio177953_PlaylistManager() {
		super("Audio177953_PlaylistManager");
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist, whereas an intent without this extra
	 * falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio177953_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long)0);
		return intent;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
    /**
     * Returns the playlist only when loading succeeds and the data is fresh enough, otherwise
     * null; a failed or cancelled load that throws nothing leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so age is measured from when this request
    			// began.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.hasFailed() && !loader.isCancelled()) {
	    			long age = now - loader.timestamp;
	    	    	// Example: now 10000 and timestamp 4000 give age 6000; with a max of 5000 the
	    	    	// data is STALE and null is returned. A negative age, meaning a timestamp
	    	    	// later than now, is also treated as stale.
	    	    	if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
	    	    		playlist = loader.getPlaylist(this);
	    	        	setStatus(PlaylistStatus.FRESH);
	    	        	AudioService.onPlaylistLoaded(playlist);
	    	    	} else {
	    	    		setStatus(PlaylistStatus.STALE);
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
	 * Callers set the status first, because the broadcast carries the current value of the status
	 * field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Any failure path, whether a null playlist, a null or empty filename or an IOException, ends
     * in ERROR_SAVING and an error broadcast, because saved stays false.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	        	try {
	    			loader.save(this, filename);
	    			saved = true;
	    	    	setStatus(PlaylistStatus.SAVED);
	    	    	Intent intent = new Intent();
	    	    	intent.setAction(INTENT_PLAYLIST_SAVED);
	    	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	intent.putExtra(EXTRA_FILENAME, filename);
	    	    	broadcastManager.sendBroadcast(intent);
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	    	}    		
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows and the static getStatus readers see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREFERENCES_STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;    	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Falls back to UNKNOWN when no status has been stored yet; valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
        	if (settings.contains(PREFERENCES_STATUS_KEY)) {
        		status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        	}
        }
    	return status;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A loader that is saving is left running; only a pending or running load is marked
		// cancelled, so its result is dropped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms default applies only when the extra is absent, while
				// createLoadIntent always sends 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked after loading, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);					
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent intentResult = new Intent();
						intentResult.setAction(INTENT_PLAYLIST_LOADED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before sending, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						intentResult.putExtra(EXTRA_FILENAME, filename);
						intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentResult);
					}
				} else {
					Intent intentResult = new Intent();
					intentResult.setAction(INTENT_PLAYLIST_NOT_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					intentResult.putExtra(EXTRA_STATUS, status.name());
					intentResult.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentResult);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;					
					// Each resource id defaults to 0 when missing, so senders must supply all
					// four; getStringArray throws Resources.NotFoundException for an id it cannot
					// find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test, so save can
					// still be requested; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_MODIFIED_PLAYLIST, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, original.id);					
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.folder);
							if (expander != null) {						
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = original.description;		
								expander.author = original.author;
								expander.artwork = original.artwork;
								expander.category = original.category;
								// The four string arrays are passed in this order, with metadata
								// copied from the original playlist before expansion.
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence, so a cancelled expand is never announced as
					// EXPANDED even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
					} else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// The service is told about the expanded playlist before currentPlaylist
				    	// is replaced by it.
				    	AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(INTENT_PLAYLIST_EXPANDED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentResult);
						}
						// Saving comes after the EXPANDED broadcast, so receivers learn of the new
						// playlist before the save finishes or fails.
						if (save) {
					    	savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {	
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker handles intents one at
			// a time and would reach a queued cancel only after the running request ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a running load or expansion a second
				// time unless a save is under way.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Actions and broadcasts use PREFIX while extra keys use EXTRA_PREFIX; senders and receivers
	 * must use these exact strings.
	 */
	private static final String PREFIX = "pro.holy.bible.king.james.Audio177953.PlaylistManager.";
	private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
	private static final String PREFERENCES_NAME = "pro.holy.bible.king.james.Audio177953.PlaylistManager";
	private static final String PREFERENCES_STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String INTENT_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_MODIFIED_PLAYLIST = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

}
