/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. A LOAD reads a saved playlist into the
 * static loadedPlaylist. An EXPAND builds a full playlist from that stored one plus string-array
 * resources and can save it afterward, while a SAVE writes the stored playlist out. Every status
 * change goes through setStatus, which also writes it to private SharedPreferences so other
 * components can poll progress through the static isLoading, isSaving and isExpanding helpers.
 * CANCEL is acted on early in onStartCommand by flagging the running loader and expander.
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

public class Audio177906_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and survives the service; EXPAND and SAVE read it,
	 * so a LOAD or setLoadedPlaylist must come first or they end in ERROR_EXPANDING or
	 * ERROR_SAVING.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread by onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by CANCEL and never cleared for this instance.
	 */
	private volatile boolean cancelled;

	public Audio177906_PlaylistManager() {
		super("Audio177906_PlaylistManager");
	}

	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a saved
	 * playlist of any age; an intent without the extra gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177906.PlaylistManager.action.LOAD", null, context, Audio177906_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() { return "pro.holy.bible.king.james.Audio177906.PlaylistManager."; }
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled or failed, and passed the age
	 * test; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Load the saved playlist
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;
					// With maxAgeMillis 1000 and a timestamp 1500 ms before now, age is 1500 and
					// the result is STALE; a timestamp in the future gives a negative age and is
					// also STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sends the current status, adding the filename and playlist id only when non-null, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("pro.holy.bible.king.james.Audio177906.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Any failure, whether a null playlist, a null or empty filename or an IOException, ends in
	 * ERROR_SAVING plus an error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loadTask, so onDestroy and CANCEL afterward see this saving loader rather
			// than the one used for loading.
			this.loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					Intent broadcast = new Intent();
					broadcast.setAction("pro.holy.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a static query from another component sees the new status
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("pro.holy.bible.king.james.Audio177906.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusInPrefs = readStatus(context);
		return statusInPrefs == PlaylistStatus.EXPANDING;
	}
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * EXPANDING counts as loading here, and isSaving below treats it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus statusInPrefs = readStatus(context);
		return (statusInPrefs == PlaylistStatus.LOADING) || (statusInPrefs == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus statusInPrefs = readStatus(context);
		return (statusInPrefs == PlaylistStatus.SAVING) || (statusInPrefs == PlaylistStatus.EXPANDING);
	}
	/**
	 * Yields UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusInPrefs = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("pro.holy.bible.king.james.Audio177906.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				statusInPrefs = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusInPrefs;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this manager reach only receivers inside the same process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While a save is in progress its loader is left running rather than marked cancelled; the
		// expander is cancelled regardless.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loadTask != null) && (this.loadTask.isPending() || this.loadTask.isRunning())) {
				this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expandTask != null) && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio177906.PlaylistManager.action.LOAD".equals(action)) {
				// Load the saved playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is missing; createLoadIntent always
				// supplies 0.
				long maxAgeMillis = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist was loaded, so the result is
					// discarded and reported as CANCELLED_LOADING.
					if (this.cancelled || ((this.loadTask != null) && this.loadTask.isCancelled()) || ((this.expandTask != null) && this.expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the loaded playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("pro.holy.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader reported failure without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction("pro.holy.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("pro.holy.bible.king.james.Audio177906.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the playlist and optionally save it.
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a later setLoadedPlaylist does not change
				// what this expansion works on.
				final Playlist playlist = loadedPlaylist;
				Playlist resultPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Get Intent extras
					int descriptionsId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int filesId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
					int typesId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
					// A null filename counts as non-empty here, so with the flag set savePlaylist
					// runs and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// First check for a cancellation
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Extract the playlist
						Resources resources = this.getResources();
						if (resources != null) {
							// Get the string lists from resources
							this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expandTask != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descs = resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(typesId);

								// Transfer the paths required to make full tracks and expand the playlist
								this.expandTask.description = playlist.description;
								this.expandTask.author = playlist.author;
								this.expandTask.artwork = playlist.artwork;
								this.expandTask.category = playlist.category;

								// Transfer the newly-loaded and extracted track info into a playlist
								resultPlaylist = this.expandTask.expand(files, titles, descs, types).build();
							}
						}
					}
					
					// If the process was cancelled, do nothing except broadcast the cancellation.
					if ((this.expandTask != null) && this.expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (resultPlaylist != null) {
						// Hand the expanded playlist to the audio service
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded result, which then also replaces
						// the static field.
						AudioService.onPlaylistExpanded(resultPlaylist);
						
						// Broadcast the expanded playlist
						if (resultPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("pro.holy.bible.king.james.Audio177906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							loadedPlaylist = resultPlaylist;
							broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Save the playlist to the saved path, if requested
						if (save) {
							savePlaylist(resultPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No loaded playlist, so neither a filename nor an id is available for the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("pro.holy.bible.king.james.Audio177906.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playlist to the saved path
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently in loadedPlaylist; if nothing was loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("pro.holy.bible.king.james.Audio177906.PlaylistManager.action.CANCEL".equals(action)) {
				// NOP
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent may still be busy; the intent still goes to super and is later handled as a
	 * no-op.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio177906.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null) {
					this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// Asks the service to stop; its onDestroy again cancels any expander still pending
				// or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
