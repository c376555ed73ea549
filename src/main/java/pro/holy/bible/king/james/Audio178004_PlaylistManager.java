/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a saved playlist through a PlaylistLoader and rejects it when it is too
 * old. Expanding builds a larger playlist from the current one plus string-array resources. Saving
 * writes a playlist back out. The static currentPlaylist is shared by all service instances, and
 * each status change is also committed to shared preferences so the static helpers can read it
 * from any context.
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

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a single thread.
 */
public class Audio178004_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by handleActionCancel and never cleared here; a fresh service instance starts with it
	 * false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives the service instance that loaded or expanded it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test only applies
	 * when the age limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio178004_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. It is used when a load intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 /* secs */ * 1000; // 24 hours
	
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Key for the status name inside the preferences file named by CLASS_NAME.
	 */
	private static final String STATUS = "STATUS";
	
	public static String getPrefix() {
		return "pro.holy.bible.king.james.Audio178004.PlaylistManager.";
	}
	
    private static final String CLASS_NAME = "pro.holy.bible.king.james.Audio178004.PlaylistManager";

    public Audio178004_PlaylistManager() {
        super("Audio178004_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast methods use this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the calling thread, because onHandleIntent takes queued intents one
            // by one, so there a cancel would only run after the work it should stop. The intent
            // is still queued afterwards, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
            	handleActionCancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// During SAVING the loader holds the playlist being written, so it is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means the 24-hour default.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            setStatus(PlaylistStatus.LOADING);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            // Leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
            // the loader was cancelled or failed.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Any of the three cancel signals wins over a loaded result, so currentPlaylist is not
            // replaced after a cancel.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
            }
            else if (playlist != null) {
            	broadcastPlaylistLoaded(filename, playlist);
            }
            else {
            	// The broadcast carries the status name, so receivers can tell STALE from
            	// NOT_FOUND or ERROR_LOADING.
            	broadcastPlaylistNotLoaded(filename, playlist);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so later changes to currentPlaylist do not affect this
            // expansion.
            Playlist original = currentPlaylist;
            if (original != null) {
            	String originalPlaylistId = original.id;
	            // Missing extras default to 0, so callers must supply all four resource ids for
	            // the getStringArray calls below.
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this test. savePlaylist then refuses it and broadcasts
	            // ERROR_SAVING.
	            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist playlist = null;
            	
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, original.id);
        			return;
            	}
            	else {
	            	if (original != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
	                		expander = new Playlist.PlaylistExpander(original.id, original.title);
	                		if (expander != null) {
	                    		String files[] = resources.getStringArray(filesResId);
	                    		String titles[] = resources.getStringArray(titlesResId);
	                    		String descriptions[] = resources.getStringArray(descriptionsResId);
	                    		String trackTypes[] = resources.getStringArray(trackTypesResId);
	                    		// The expander receives only id and title in its constructor, so
	                    		// the remaining metadata is copied over here.
	                    		expander.description = original.description;
	                    		expander.author = original.author;
	                    		expander.artwork = original.artwork;
	                    		expander.category = original.category;
	                    		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	            	}
            	}
            	// Checked after expand because onStartCommand can cancel the expander while expand
            	// is running.
            	if (expander != null && expander.isCancelled()) {
	            	playlist = null;
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, originalPlaylistId);
            	}
            	else if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is told about the expanded playlist, and only after that does
	            	// the expanded playlist become current in broadcastPlaylistExpanded.
	            	AudioService.onPlaylistExpanded(playlist);
	            	broadcastPlaylistExpanded(playlist);
	            	if (saveAfterExpanding) {
	            		// Runs after broadcastPlaylistExpanded, so currentPlaylist is already the
	            		// expanded one. The status then moves through SAVING to SAVED or
	            		// ERROR_SAVING.
	            		savePlaylist(playlist, filename);
	            	}
            	}
            	else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
            	}
            }
            else {
            	// No current playlist exists to expand.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is current, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Writes through a PlaylistLoader that wraps the playlist. Only a successful write returns
	 * early with a saved broadcast. A null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING plus an error broadcast. The loader is kept in the field so
	 * cancel and onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	        	try {
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and passes the age
	 * test. Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
	 * status becomes STALE and null is returned. A negative age, meaning a timestamp in the
	 * future, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
				// Taken before the load so that time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
		    			setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e1) {
    			// Listed before IOException, which it extends, so a missing file gets its own
    			// status.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Marks the instance cancelled, signals both workers, then asks the service to stop, which
	 * leads to onDestroy.
	 */
	private void handleActionCancel() {
        cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
        stopSelf();
    }

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// currentPlaylist is replaced before the broadcast is sent, so a receiver calling
        	// getCurrentPlaylist already gets this playlist.
        	currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read at send time, so callers set it before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
        	currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are left out when null, so receivers can test for their presence.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
		        editor.putString(STATUS, newStatus.name());
		        editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expand request may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
	        ret = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
