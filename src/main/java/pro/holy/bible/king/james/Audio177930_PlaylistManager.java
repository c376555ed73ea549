/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding queries can answer without an instance. Results go out as local
 * broadcasts. The static currentPlaylist is the playlist that EXPAND and SAVE read, and successful
 * loads and expansions replace it. CANCEL is acted on in onStartCommand, before it reaches the
 * queue.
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

public class Audio177930_PlaylistManager extends IntentService {
	/**
	 * Latest status; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its name, so it
	 * must be set before sending.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader for the current load or save; onDestroy and a CANCEL request mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread;
	 * volatile makes the write visible across the two.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance in the process and outlives the service, which
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast this class sends goes through it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio177930_PlaylistManager() {
		super("Audio177930_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that will load the specified playlist.
	 * 
	 * @param context	an application context.
	 * @param filename	playlist file name. 
	 * @return an Intent that can be passed as a parameter to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.LOAD", null, context, Audio177930_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns the age check off, so this intent loads the file however old it
		// is; without this extra, onHandleIntent would use its one-day default.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//-------------------------------------------------------------------------
	/**
	 * Loads a playlist from the specified file. If a maximum age is given and
	 * the playlist in the file is older, no playlist will be loaded.
	 * 
	 * @param filename		name of playlist file.
	 * @param maxAgeMS	maximum age at which the playlist should be used;
	 * 					0 or less means no maximum.
	 * @return			the loaded Playlist object, or null if an error occurred,
	 * 					loading was cancelled, or the playlist was too old.
     */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader failed without throwing or was cancelled, no status is set here,
				// so it stays LOADING and null is returned.
				if (!playlistStore.hasFailed() && !playlistStore.isCancelled()) {
					final long age = now - playlistStore.timestamp;
					// Example: with maxAgeMS 86400000 (one day), a file stamped one hour ago gives
					// age 3600000 and is used; one stamped two days ago, or with a timestamp in
					// the future (negative age), is STALE. A maxAgeMS of 0 or less accepts any
					// timestamp.
					if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS))) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about a fresh load before onHandleIntent
						// broadcasts it.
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

	//-------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
				// Returning here keeps success away from the error status below; an IOException
				// falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The error broadcast carries the filename when it isn't null, and no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//-------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String statusFileName = "pro.holy.bible.king.james.Audio177930.PlaylistManager";
		// Status is persisted so the static queries can read it from any context; commit writes it
		// synchronously, so a query made right after sees the new value.
		final SharedPreferences prefs = getSharedPreferences(statusFileName, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Specifies whether the playlist manager is expanding a playlist, as
	 * persisted in shared preferences.
	 * 
	 * @return	true if the playlist manager is expanding a playlist, false
	 * 			if it is not expanding one or status is not available.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Allows client to read the current playlist.
	 * 
	 * @return current playlist or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//-------------------------------------------------------------------------
	/**
	 * Allows client to replace the current playlist.
	 * 
	 * @param playlist	new current playlist, or null for none.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//-------------------------------------------------------------------------
	/**
	 * Specifies whether the playlist manager is loading a playlist, as
	 * persisted in shared preferences.
	 * 
	 * @return	true if the playlist manager is loading or expanding a playlist,
	 * 			false if it is not loading or expanding a playlist or status
	 * 			is not available.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Specifies whether the playlist manager is saving a playlist, as
	 * persisted in shared preferences.
	 * 
	 * @return	true if the playlist manager is saving or expanding a playlist,
	 * 			false if it is not saving a playlist or status is not available.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an EXPAND request can end with a save.
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	//-------------------------------------------------------------------------
	public static String getActionPrefix() {
		// Every action and broadcast string here starts with this prefix; the extra keys use a
		// different one without Audio177930.
		return "pro.holy.bible.king.james.Audio177930.PlaylistManager.";
	}

	//-------------------------------------------------------------------------
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String statusFileName = "pro.holy.bible.king.james.Audio177930.PlaylistManager";
		final SharedPreferences prefs = context.getSharedPreferences(statusFileName, MODE_PRIVATE);
		if (prefs != null) {
			// With no STATUS key stored yet, the result stays UNKNOWN.
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// ---------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since all broadcasts go through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	//-------------------------------------------------------------------------
	@Override
	public void onDestroy() {
	    // A save in progress is left to finish; only a load is marked cancelled when the service
	    // is destroyed.
	    if (status != PlaylistStatus.SAVING) {
	    	if (playlistStore != null) {
	    		if (playlistStore.isPending() || playlistStore.isRunning()) {
	    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
	    }
	    if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
	    		expander.cancel();
	    	}
	    }
		super.onDestroy();
	}

	// ---------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		// 86400000 ms is 24 hours; LOAD intents without a max-age extra use it.
		final long DEFAULT_MAX_AGE = 86400000L;
		
		if (intent != null) {
	        final String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
				// An empty or absent filename gives an immediate ERROR_LOADING with an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation, by the flag, the loader or the expander, wins over any
					// playlist loaded and is reported as an error.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the current one, which later EXPAND and
							// SAVE requests read.
							currentPlaylist = playlist;
							broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Reached for a stale, missing or unreadable file; the status extra tells
						// which (e.g. STALE or NOT_FOUND) and stays LOADING when the loader failed
						// without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded or set; without one it ends in
				// ERROR_EXPANDING.
				final Playlist baseList = currentPlaylist;
				if (baseList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					final String playlistId = baseList.id;
					// These ids name string arrays of audio paths, titles, descriptions and track
					// types, passed to expand in that order.
					final int filesId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int downloadedTypesId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING extra and a non-empty filename; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveUponCompletion = !"".equals(filename) && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point stops the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
							if (expander != null) {
								final String[] audioPaths = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] types = resources.getStringArray(downloadedTypesId);
								// The expanded playlist keeps the base list's id, title,
								// description, author, artwork and category.
								expander.description = baseList.description;
								expander.author = baseList.author;
								expander.artwork = baseList.artwork;
								expander.category = baseList.category;
								playlist = expander.expand(audioPaths, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expand() is reported as CANCELLED_EXPANDING with the base
					// list's id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, not the base list.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base list as current before the
							// broadcast, so the save below or a later SAVE uses it.
							currentPlaylist = playlist;
							broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so listeners hear EXPANDED
						// before SAVED or a save error.
						if (saveUponCompletion)
							savePlaylist(playlist, filename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}

	//-------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
		// while the worker is still busy with an earlier intent.
		if (intent != null) {
	        final String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//-------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, since the broadcast copies it from the field.
		broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
}
