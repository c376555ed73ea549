/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with the shared action
 * prefix. A load reads a playlist file and, if it is recent enough, makes it the static current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources
 * and can then save it. A save writes the current playlist to a file, so expand and save need a
 * playlist set first by a load or by setCurrentPlaylist. Every status change goes to a volatile
 * field and to private shared preferences, which the static is-methods read without binding to the
 * service; cancel requests act on the main thread in onStartCommand.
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

public class Audio178011_PlaylistManager extends IntentService {

	// ------- Playlist manager actions and parameters (communicated via intents) -------
	private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio178011.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio178011.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio178011.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL  = "pro.holy.bible.king.james.Audio178011.PlaylistManager.action.CANCEL";
	
	private static final String PARAM_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	
	private static final String PARAM_PLAYLIST_MAX_AGE = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PARAM_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String PARAM_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String PARAM_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String PARAM_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String PARAM_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// ------- Playlist manager parameters (to broadcast back) -------

	static final String PARAM_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	
	/**
	 * Key for the playlist id, sent in the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts and in
	 * error broadcasts when an id is known.
	 */
	public static final String PARAM_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

	// ------- Variables -------
	
	private volatile Playlist.PlaylistLoader playlistLoader; // to keep track of current loader
	
	/**
	 * The loader, expander, status and cancelled fields are volatile because the worker thread
	 * writes them while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander; // to keep track of current expander
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager; // for internal service broadcasts
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // for signalling back status of playlist manager
	
	private volatile boolean cancelled; // for cancelling
	
	/**
	 * Static, so it is shared by every instance of the service and outlives a stopped service
	 * while the process lives. LOAD, EXPAND and setCurrentPlaylist write it; EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist; // reference to the currently loaded (or initiallized) playlist
	
	// ------- Constants -------

	// default maximum playlist age in milliseconds (86,400,000 milliseconds = 24 hours)
	
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000;
	
	// ------- Constructor -------
	
	public Audio178011_PlaylistManager() {
		super("Audio178011_PlaylistManager");
	}
	
	// ------- Static helpers -------

	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
        // successfully is accepted. A LOAD intent with no max-age extra gets the 24-hour default
        // instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio178011_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_PLAYLIST_MAX_AGE, 0L);
        return intent;
	}
	
	/**
	 * Apart from broadcast actions such as prefix + "broadcast.ERROR", this prefix minus its
	 * trailing dot also names the shared-preferences file that holds the status.
	 */
	public static String getActionPrefix() {
		return "pro.holy.bible.king.james.Audio178011.PlaylistManager.";
	}
	
	// ------- Action and helper methods called from service thread -------

	private Playlist loadPlaylist(String filename, long max_age) {
		// Returns null when the file is missing, unreadable, stale, cancelled or reported as
		// failed. In that last case no exception is thrown, so the status stays at LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long loadTime = playlistLoader.timestamp;
					// Example: with a start time of 90,000,000, a file timestamp of 1,000 and a
					// max age of 86,400,000, the age is 89,999,000 and the playlist is STALE. A
					// timestamp later than the start time gives a negative age and is also STALE.
					final long age = (startTime - loadTime);
					if (max_age > 0 && (age < 0 || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the loaded playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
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
	
	private void broadcastError(String filename, String playlist_id) {
        // The broadcast carries the current status name so receivers can tell which step failed.
        // Filename and id are added only when they are non-null.
        Intent playlist_intent = new Intent();
        playlist_intent.setAction(Audio178011_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        playlist_intent.addCategory(Intent.CATEGORY_DEFAULT);
        playlist_intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null)
        	playlist_intent.putExtra(PARAM_FILENAME, filename);
        if (playlist_id != null)
        	playlist_intent.putExtra(PARAM_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(playlist_intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
	    // A null playlist, a null or empty filename, or an IOException from save all lead to
	    // ERROR_SAVING and an error broadcast. Only a completed save sets SAVED and broadcasts
	    // PLAYLIST_SAVED with the filename.
	    boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader == null)
	        	return;
	        try {
	        	playlistLoader.save(this, filename);
	        	success = true;
	        	setStatus(PlaylistStatus.SAVED);
		        Intent playlist_intent = new Intent();
		        playlist_intent.setAction(Audio178011_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		        playlist_intent.addCategory(Intent.CATEGORY_DEFAULT);
				playlist_intent.putExtra(PARAM_FILENAME, filename);
		        broadcastManager.sendBroadcast(playlist_intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The file name is computed the same way in getStatus, so the two must stay in step.
		// commit writes synchronously, so the new status can be read as soon as setStatus returns.
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name of PlaylistStatus.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String testStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(testStatus);
		}
		return status;
	}
	
	// ------- IntentService lifecycle methods -------

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is created in onCreate, which runs before any onHandleIntent call, so every
		// broadcast path has it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so
		// shutdown does not stop a save by this path. A live expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // load playlist action
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // The default is the 24-hour maximum, so a caller that omits the extra gets the
                // staleness check.
                final long max_playlist_age = intent.getLongExtra(PARAM_PLAYLIST_MAX_AGE, Audio178011_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
                Playlist new_playlist = null;
                if (filename != null && !"".equals(filename)) 
                	new_playlist = loadPlaylist(filename, max_playlist_age);
                else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
					return;
                }
                // Checked after the load returns, so a cancel that arrives during the load is
                // reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                		  (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                    return;
                }
                if (new_playlist != null) { // playlist loaded, broadcast back that it has been loaded
                	if (new_playlist != null) {
				        Intent playlist_intent = new Intent();
				        playlist_intent.setAction(Audio178011_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				        playlist_intent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The current playlist is replaced only when a load succeeds; failed loads
				        // leave the previous one in place.
				        currentPlaylist = new_playlist;
	            		playlist_intent.putExtra(PARAM_FILENAME, filename);
				        playlist_intent.putExtra(PARAM_PLAYLIST_ID, new_playlist.id);
				        broadcastManager.sendBroadcast(playlist_intent);
                	}
            		return;
                } else { // playlist not loaded, broadcast back the status
		            Intent playlist_intent = new Intent();
		            playlist_intent.setAction(Audio178011_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		            playlist_intent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
	            	// loader failed without an exception.
	            	playlist_intent.putExtra(PARAM_STATUS, status.name());
            		playlist_intent.putExtra(PARAM_FILENAME, filename);
		            broadcastManager.sendBroadcast(playlist_intent);
	                return;
                }
            } else if (ACTION_EXPAND.equals(action)) { // expand action
	            setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot, so a setCurrentPlaylist call during the expand does not change
                // the source playlist.
                final Playlist master_list = currentPlaylist;
                Playlist new_playlist = null;
                if (master_list != null) {
	                final String playlist_id = master_list.id;
	                // get parameters
	                final int files_res_id = intent.getIntExtra(PARAM_FILES_RES_ID, 0); 
	                final int titles_res_id = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
	                final int descriptions_res_id = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
	                final int track_type_res = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(PARAM_FILENAME);
	                // A null filename passes this test, and savePlaylist then reports
	                // ERROR_SAVING.
	                final boolean isSaveAfterExpanding = (!"".equals(filename) && 
	                		intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
	                // Runs once; each break jumps to the checks below with new_playlist still
	                // null, which ends in ERROR_EXPANDING.
	                do {
		                // The cancelled flag is set by a CANCEL intent in onStartCommand and stays
		                // set for this service instance.
		                if (cancelled) {
		        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    				broadcastError(null, master_list.id);
		                    return;
		                }
	                	if (master_list == null)
	                		break;
	    				final Resources resources = getResources();
	    				if (resources == null)
	    					break;
	                    playlistExpander = new Playlist.PlaylistExpander(master_list.id, master_list.title);
	    	            if (playlistExpander == null)
	    	            	break;
						final String[] these_files = resources.getStringArray(files_res_id);
						final String[] these_titles = resources.getStringArray(titles_res_id);
						final String[] these_descriptions = resources.getStringArray(descriptions_res_id);
						final String[] these_track_types = resources.getStringArray(track_type_res);
						final Playlist.PlaylistExpander expander = playlistExpander;
						// The expanded playlist keeps the master list's id and title through the
						// constructor, and takes its description, author, category and artwork
						// from these fields.
						expander.description = master_list.description;
						expander.author = master_list.author;
						expander.category = master_list.category;
						expander.artwork = master_list.artwork;
						new_playlist = expander.expand(these_files, these_titles, these_descriptions, these_track_types).build();
	                } while (false);
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist_id);
	                    return;
	                }
	                if (new_playlist != null) {
	                	// AudioService is notified before the PLAYLIST_EXPANDED broadcast. A save
	                	// that follows then moves the status on to SAVED or ERROR_SAVING.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(new_playlist);
	                	if (new_playlist != null) {
					        Intent playlist_intent = new Intent();
					        playlist_intent.setAction(Audio178011_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					        playlist_intent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = new_playlist;
					        playlist_intent.putExtra(PARAM_PLAYLIST_ID, new_playlist.id);
					        broadcastManager.sendBroadcast(playlist_intent);
	                	}
	                	if (isSaveAfterExpanding) { // set up playlist saver...
		                	savePlaylist(new_playlist, filename);
		                }
	                } else {
	        	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	        broadcastError(null, playlist_id);
	                }
	                return;
                }
    	        // Reached only when no current playlist existed, so the error broadcast carries
    	        // neither filename nor id.
    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) { // save action
				// Saves whatever playlist is current when this intent is handled; if there is
				// none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final Playlist playlist = currentPlaylist; // get previously set current playlist
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) { // cancel action
            	// The cancel work was already done in onStartCommand; the queued intent has
            	// nothing left to do.
            	return;
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader or expander while the worker is
        // still busy with an earlier intent. The intent is still passed to super, which queues it
        // for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (playlistLoader != null)
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
