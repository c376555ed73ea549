/*
 * Loads, expands and saves playlists on this IntentService's worker thread, saving each step's
 * status in shared preferences and reporting outcomes as local broadcasts. Callers send LOAD,
 * EXPAND, SAVE or CANCEL action intents, and onHandleIntent routes them to loadPlaylist, a
 * PlaylistExpander or savePlaylist. The loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE act on whatever was last stored there. CANCEL is caught in onStartCommand on the
 * main thread, where it sets volatile flags and cancels running tasks. The static isLoading,
 * isSaving and isExpanding methods read the saved status, so they need no running instance.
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

public class Audio178009_PlaylistManager extends IntentService {


	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio178009.PlaylistManager.";


	private static final String LOAD = ACTION_PREFIX + "action.LOAD";


	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent would fall back to its one-day default.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent (LOAD, null, context, Audio178009_PlaylistManager.class);
		intent.putExtra (FILENAME, filename);
		intent.putExtra (MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public static String getActionPrefix() {
	    return ACTION_PREFIX;
    }


	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extras
    private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Shared preferences holding the last status
    private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio178009.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    // For broadcasts
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";


	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this instance, which the IntentService stops once its queue is empty.
	 * Later EXPAND and SAVE intents read it.
	 */
	private static Playlist currentPlaylist;


	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Returns null unless the load finishes and the file is fresh enough. For example, with
	 * expireMillis 86400000 and a file timestamp two days old, the age is 172800000, which is
	 * greater than the limit, so the status becomes STALE. A timestamp in the future gives a
	 * negative age, which is also STALE unless expireMillis is 0 or less. A cancelled or failed
	 * load with no exception leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long expireMillis) {
		this.loadTask = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (null != this.loadTask) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				this.loadTask.load (this, filename);
				if (!(this.loadTask.isCancelled() || this.loadTask.hasFailed ())) {
					long fileMillisecondsAgo = now - this.loadTask.timestamp;
					if (expireMillis <= 0 || (fileMillisecondsAgo >= 0 && fileMillisecondsAgo <= expireMillis)) {
						loadedPlaylist = this.loadTask.getPlaylist (this);
						this.setStatus (PlaylistStatus.FRESH);
						// AudioService hears only about fresh loads, not stale ones.
						AudioService.onPlaylistLoaded (loadedPlaylist);
					} else {
						this.setStatus (PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				this.setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

    /**
     * The current status name goes into the broadcast so receivers can tell which failure
     * happened. Filename and id are added only when they are not null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction (PLAYLIST_ERROR);
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra (STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra (FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra (PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast (errorIntent);
    }

	static void setCurrentPlaylist (Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}


	/**
	 * The playlist is wrapped in a PlaylistLoader to reuse its save. A null playlist or a null or
	 * empty filename fails at once with ERROR_SAVING. On success the status is SAVED and
	 * PLAYLIST_SAVED is sent. An IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals (filename)) {
			this.setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError (filename, null);
			return;
		}
		this.setStatus (PlaylistStatus.SAVING);
		boolean success = true;
		// The saving loader is stored in loadTask. While the status is SAVING, onDestroy skips
		// cancelling it, so a save in progress is not cut off.
		this.loadTask = new Playlist.PlaylistLoader (playlist);
		if (this.loadTask == null) {
			return;
		}
		try {
			this.loadTask.save (this, filename);
			this.setStatus (PlaylistStatus.SAVED);
			Intent indicatorIntent = new Intent();
			indicatorIntent.setAction (PLAYLIST_SAVED);
			indicatorIntent.addCategory (Intent.CATEGORY_DEFAULT);
			indicatorIntent.putExtra (FILENAME, filename);
			this.broadcaster.sendBroadcast (indicatorIntent);
		} catch (IOException e) {
            e.printStackTrace();
            success = false;
		}
		if (!success) {
			this.setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError (filename, null);
		}
	}


    /**
     * The status is kept in memory and in preferences. commit() writes synchronously, so the
     * static readers see the new value as soon as this returns.
     */
    private void setStatus (PlaylistStatus aStatus) {
		this.status = aStatus;
		SharedPreferences prefs = this.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString (PREF_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Returns UNKNOWN when no status has ever been stored. The stored string must be the name of a
	 * PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains (PREF_STATUS)) {
			returnStatus = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}


	static boolean isExpanding (ContextWrapper context) {
		return (readStatus (context) == PlaylistStatus.EXPANDING);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * EXPANDING counts as loading here and in isSaving, because an EXPAND request can end in
	 * savePlaylist.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus (context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus (context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	public Audio178009_PlaylistManager() {
		super ("Audio178009_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance (this);
	}


	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly. This is skipped while SAVING so
		// the same loadTask can finish writing.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
				this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != this.expandTask && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent (Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (LOAD.equals (action)) {
				this.setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (FILENAME);
				// Default maximum age is one day
				long expireMillis = intent.getLongExtra (MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && ! "".equals (filename)) {
					Playlist loadedPlaylist = this.loadPlaylist (filename, expireMillis);
					// The result is reported only if no CANCEL arrived and neither task says it
					// was cancelled. Otherwise the status becomes CANCELLED_LOADING and an error
					// is broadcast.
					if (! this.cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled())) {
						if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent indicatorIntent = new Intent();
                                indicatorIntent.setAction (PLAYLIST_LOADED);
                                indicatorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist (loadedPlaylist);
                                indicatorIntent.putExtra (FILENAME, filename);
                                indicatorIntent.putExtra (PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcaster.sendBroadcast (indicatorIntent);
                            }
						} else {
							// STATUS tells the cause: STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader failed or was cancelled without throwing.
							Intent indicatorIntent = new Intent();
							indicatorIntent.setAction (PLAYLIST_NOT_LOADED);
							indicatorIntent.addCategory (Intent.CATEGORY_DEFAULT);
							indicatorIntent.putExtra (STATUS, this.status.name());
							indicatorIntent.putExtra (FILENAME, filename);
							this.broadcaster.sendBroadcast (indicatorIntent);
						}
					} else {
						this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError (filename, null);
					}
				} else {
					this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (filename, null);
				}
			} else if (EXPAND.equals (action)) {
				this.setStatus (PlaylistStatus.EXPANDING);
				// EXPAND needs a current playlist. If there is none, ERROR_EXPANDING is broadcast
				// with no filename and no id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// All four array ids must be supplied. A missing extra gives 0, which is not a
					// valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra (FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (FILENAME);
					// An empty filename turns off saving. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveWhenDone = (! "".equals (filename)) && intent.getBooleanExtra (SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError (null, playlistToExpand.id);
	                    return;
					} else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander gets only the id and title. The other metadata is
							// copied in by hand so the built playlist keeps it.
							this.expandTask = new Playlist.PlaylistExpander (playlistToExpand.id, playlistToExpand.title);
							if (this.expandTask != null) {
								String[] urls = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
								this.expandTask.description = playlistToExpand.description;
								this.expandTask.artwork = playlistToExpand.artwork;
								this.expandTask.author = playlistToExpand.author;
								this.expandTask.category = playlistToExpand.category;
								expandedPlaylist = this.expandTask.expand (urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is never reported as
					// EXPANDED even if build() returned a playlist.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError (null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus (PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes current.
						AudioService.onPlaylistExpanded (expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent indicatorIntent = new Intent();
							indicatorIntent.setAction (PLAYLIST_EXPANDED);
							indicatorIntent.addCategory (Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist (expandedPlaylist);
							indicatorIntent.putExtra (PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast (indicatorIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers hear
						// about the expansion before the status moves on to SAVING and then SAVED
						// or ERROR_SAVING.
						if (saveWhenDone) {
							this.savePlaylist (expandedPlaylist, filename);
						}
					} else {
						this.setStatus (PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError (null, playlistId);
					}
				} else {
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null);
				}
			} else if (SAVE.equals (action)) {
				// savePlaylist sets SAVING again itself. A null current playlist or filename ends
				// in ERROR_SAVING.
				this.setStatus (PlaylistStatus.SAVING);
				String filename = intent.getStringExtra (FILENAME);
				this.savePlaylist (currentPlaylist, filename);
			} else if (CANCEL.equals (action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a load or
		// expansion that is still running on the worker thread. super.onStartCommand still queues
		// the CANCEL intent, and onHandleIntent ignores it.
		if (intent != null && CANCEL.equals (intent.getAction())) {
			this.cancelled = true;
			if (null != this.loadTask) {
				this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != this.expandTask) {
				this.expandTask.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand (intent, flags, startId);
	}


}
