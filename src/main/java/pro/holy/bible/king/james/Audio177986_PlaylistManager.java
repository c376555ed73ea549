package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles the loading, expanding and saving of a Playlist object. 
 * 
 * If another intent is handed to this service while it has work 
 * in progress, the work will be enqueued to execute after the current work is 
 * complete.
 * 
 * This service broadcasts an Intent when a Playlist is loaded, expanded or saved.
 * 
 */
public class Audio177986_PlaylistManager extends IntentService {
	// Defines custom Intent actions for the broadcaster
	private static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "pro.holy.bible.king.james.Audio177986.PlaylistManager.broadcast.ERROR";

	// Defines Intent actions
	private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177986.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177986.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177986.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_LOADING = "pro.holy.bible.king.james.Audio177986.PlaylistManager.action.CANCEL";
	
	// intent extra keys
	private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// maximum age of a cached playlist
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 1 day
	
	// status preferences
	private static final String PREF_FILE_NAME					= "pro.holy.bible.king.james.Audio177986.PlaylistManager";
	private static final String PREF_KEY_STATUS 				= "STATUS";
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; every later EXPAND
	 * and SAVE intent reads it from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread when a cancel intent arrives; it is never reset, so it holds until
	 * the service instance is destroyed.
	 */
	private volatile boolean cancelRequested;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * Kept in memory for this instance; other components read the copy persisted by setStatus
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio177986_PlaylistManager() {
		super("Audio177986_PlaylistManager"); // used to name the worker thread, important only for debugging.
	}
	
	static Intent createLoadIntent(Context c, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio177986_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 skips the staleness check in loadPlaylist, so this intent always accepts
		// the stored file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public static String getActionPrefix() {
		return "pro.holy.bible.king.james.Audio177986.PlaylistManager.";
	}

	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param fileName
	 * @param maxAgeMillisecs
	 * @return the loaded Playlist, or null if it was stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist mPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Read before loading, so the load time itself is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or aborted load returns null without changing the status, leaving it
				// at LOADING for onHandleIntent to replace.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// we were asked to quit loading!
					return mPlaylist;
				}
				// For example, a file modified 25 hours ago gives an age of 90,000,000 ms, above
				// the one-day default of 86,400,000, so it is STALE.
				long age = (now - playlistLoader.timestamp);
				if (maxAgeMillisecs > 0) {
					// If max age is 0 then never refresh the file. 
					if (age < 0 || age > maxAgeMillisecs) {
						// the cached file is too old, so mark it as stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}						
				}
		        mPlaylist = playlistLoader.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
		        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
		        AudioService.onPlaylistLoaded(mPlaylist);

			} catch (FileNotFoundException e1) {
				// A missing file is kept apart from other IO failures so listeners can tell
				// NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return mPlaylist;
	}
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Listeners learn which operation failed only from this status name, since one error
		// action serves load, expand and save.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	private void savePlaylist(Playlist p, String fileName) {
		// Null and empty file names are rejected before any file access and reported as
		// ERROR_SAVING.
		if (null == p || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} 
	}
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preference write, so this instance sees the new status even
		// if the write fails.
		status = newStatus;
		// Get a SharedPreferences editor instance. Among other
		// things, SharedPreferences ensures that updates are atomic
		// and non-concurrent
		SharedPreferences preferences =
		        getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so static readers such as isLoading see the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus mStatus = readStatus(context);
		return PlaylistStatus.EXPANDING == mStatus;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus mStatus = readStatus(context);
		// Expanding counts as loading here and also as saving in isSaving, so both checks report
		// busy during an expand.
		return PlaylistStatus.LOADING == mStatus || PlaylistStatus.EXPANDING == mStatus;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus mStatus = readStatus(context);
		return PlaylistStatus.SAVING == mStatus || PlaylistStatus.EXPANDING == mStatus;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Without a stored status this returns UNKNOWN; valueOf throws if the stored name is not a
		// PlaylistStatus constant.
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			mStatus = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return mStatus;
	}
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	 // Gets the local broadcast manager
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Cancels any loading or expanding that is still pending or running.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled, so a partly written file is not left behind.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
	    super.onDestroy();  // Always call the superclass
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
		    String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so readers see the service
				// as busy right away.
				setStatus(PlaylistStatus.LOADING);
			    String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    // Without the extra, a stored playlist older than one day is reported as stale.
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			    Playlist playlist = null;
			    // validate input
			    if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
			    }
			    playlist = loadPlaylist(fileName, maxAgeMillisecs);
			    // The cancel check comes first, so a cancelled load reports CANCELLED_LOADING even
			    // when a playlist was returned.
			    if (cancelRequested 
			    		|| (playlistLoader != null && playlistLoader.isCancelled()) 
			    		|| (playlistExpander != null && playlistExpander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(fileName, null);
			    } else if (playlist != null) {
			    	if (playlist != null) {
						// Report back to the UI that loading was completed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add the file name and playlist id to the broadcasted Intent
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the Intent to all observers in the
						// localBroadcaster framework
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
			    } else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING or LOADING for an aborted load.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					// Broadcast the Intent to all observers in the
					// localBroadcaster framework
					localBroadcaster.sendBroadcast(broadcastIntent);
			    }
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist
				Playlist prevPlaylist = currentPlaylist;
				Playlist playlist = null;
				String prevPlaylistId = null;
				
				if (null != prevPlaylist) {
					prevPlaylistId = prevPlaylist.id;
					
					// The four resource ids default to 0 when an extra is missing; getStringArray
					// then fails with a resources exception.
					int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String reportedFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					// A null file name also passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(reportedFileName)) {
						// validate input
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
				    if (cancelRequested) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, prevPlaylist.id);
				    	return;
				    } else if (prevPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
						    playlistExpander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.title);
						    if (playlistExpander != null) {
								String[] arrayFiles = res.getStringArray(resFiles);
								String[] arrayTitles = res.getStringArray(resTitles);
								String[] arrayDescriptions = res.getStringArray(resDescriptions);
								String[] arrayTrackTypes = res.getStringArray(resTrackTypes);
								
								playlistExpander.description = prevPlaylist.description;
								playlistExpander.author = prevPlaylist.author;
								playlistExpander.artwork = prevPlaylist.artwork;
								playlistExpander.category = prevPlaylist.category;
								playlist = playlistExpander.expand(arrayFiles, arrayTitles, arrayDescriptions, arrayTrackTypes).build();
						    }
						}
				    }
					// An expander cancelled during addTracks or build ends here, so no EXPANDED
					// broadcast or save follows.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylistId);
						return;
					}
					if (playlist != null) {
						// Report back to the UI that expanding was completed.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist
						// is replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add the playlist id to the broadcasted Intent
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast the Intent to all observers in the
							// localBroadcaster framework
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so listeners may act before
						// the file is written.
						if (saveAfterExpanding) {
							// Save the expanded playlist
							savePlaylist(playlist, reportedFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, prevPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// SAVING is set here so onDestroy does not cancel the loader while the save runs.
				setStatus(PlaylistStatus.SAVING);
				// get the current playlist
				Playlist playlist = currentPlaylist; 
			    String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, fileName);
			} else
			if (ACTION_CANCEL_LOADING.equals(action)) {
				// Nothing to do, as it's set in onStartCommand

			} 
		}
	}
	/** 
	 * Handles the cancel intent as soon as it arrives, before it is queued
	 * behind the work that is running.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
			if (ACTION_CANCEL_LOADING.equals(action)) {
				// This runs on the main thread before the intent is queued, so cancellation
				// reaches work already running.
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			} 
		}		
	    return super.onStartCommand(intent, flags, startId);
	} 
}
